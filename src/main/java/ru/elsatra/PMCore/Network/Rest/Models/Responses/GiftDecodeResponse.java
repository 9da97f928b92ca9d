package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/** A gift card's decoded data. */
public class GiftDecodeResponse extends BaseResponse {
    public String decrypted_data;
}

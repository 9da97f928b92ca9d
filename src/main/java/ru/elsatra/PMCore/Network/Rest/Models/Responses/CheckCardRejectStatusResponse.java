package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/** Whether the card was rejected before. */
public class CheckCardRejectStatusResponse extends BaseResponse {
    public boolean rejected;
}

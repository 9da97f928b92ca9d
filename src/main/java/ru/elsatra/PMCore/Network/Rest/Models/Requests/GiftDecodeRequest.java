package ru.elsatra.PMCore.Network.Rest.Models.Requests;

/** A gift card's magnetic stripe to decode. */
public class GiftDecodeRequest {
    public String sn;
    public String ice_data1;
    public int device_model_id;
}

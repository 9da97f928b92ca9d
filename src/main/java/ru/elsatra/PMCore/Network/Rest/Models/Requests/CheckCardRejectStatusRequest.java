package ru.elsatra.PMCore.Network.Rest.Models.Requests;

/** Whether the card (by its ICC data) was rejected before. */
public class CheckCardRejectStatusRequest {
    public String device_serial;
    public String device_ice_data1;
    public String device_ice_data2;
}

package ru.elsatra.PMCore.Network.Rest.Models.Requests;

/** Which cardholder verification the card's data asks for. */
public class CheckCardVerificationRequest {
    public String device_ice_data1;
    public String device_ice_data2;
    public String device_serial;
    public int device_model_id;
}

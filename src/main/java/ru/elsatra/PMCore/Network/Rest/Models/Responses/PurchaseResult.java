package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/** A purchase: response_code 0 is approved; emv_data goes back to the card. */
public class PurchaseResult extends BaseResponse {
    public String trans_id;
    public double amount;
    public int response_code;
    public String response_description;
    public String auth_code;
    public String emv_data;
}

package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/** A reversal of a payment. */
public class ReversalResponse extends BaseResponse {
    public String trans_id;
    public int response_code;
}

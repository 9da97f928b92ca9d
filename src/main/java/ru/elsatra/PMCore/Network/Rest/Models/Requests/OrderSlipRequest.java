package ru.elsatra.PMCore.Network.Rest.Models.Requests;

/** The slip of a payment. */
public class OrderSlipRequest {
    public String trans_id;
}

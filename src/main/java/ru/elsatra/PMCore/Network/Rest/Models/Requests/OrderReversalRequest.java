package ru.elsatra.PMCore.Network.Rest.Models.Requests;

/** Reversal of a payment. */
public class OrderReversalRequest {
    public String trans_id;
}

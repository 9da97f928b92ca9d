package ru.elsatra.PMCore.Network.Rest.Models.Responses;

import java.util.List;

/** The payments of a period. */
public class GetPaymentsResponse extends BaseResponse {
    public List<PurchaseResult> payments;
}

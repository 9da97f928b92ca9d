package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/** Whether the cardholder must sign. */
public class CheckCardVerificationResponse extends BaseResponse {
    public boolean sign_required;
}

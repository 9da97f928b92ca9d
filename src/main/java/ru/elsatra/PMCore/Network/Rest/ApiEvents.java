/*
 * Callback sink for BaseApiManager in which every method has an empty body, so a subclass
 * overrides only the events it needs. BaseApiManager calls them from the worker threads it starts,
 * except OrderReversalStarted, which fires on the caller's thread.
 */
package ru.elsatra.PMCore.Network.Rest;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardVerificationResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GiftDecodeResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SessionResponse;

public class ApiEvents {
    public void loginSuccess(){}
    public void sessionReceived(SessionResponse result){}
    public void paymentSuccess(PurchaseResult result){}
    /**
     * Receives null when no purchase response came back or the signature upload failed.
     */
    public void paymentFailed(PurchaseResult result){}
    public void getPaymentsResult(GetPaymentsResponse result){}
    public void OrderReversalStarted(){}
    public void OrderReversaled(String trans_id, int code){}
    public void CVMCheckResult(CheckCardVerificationResponse isSignRequred){}
    public void GiftDataResult(GiftDecodeResponse giftData){}
    public void checkUpdates(Boolean is_needUpdates) {}
}

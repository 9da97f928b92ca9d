/*
 * Adapts device operation results for the library's caller: every callback first tells the
 * internal executing receiver to stop executing, then forwards the same result to the external
 * receiver when one was supplied. The external receiver may be null and is checked before each
 * forward. The internal receiver is used unchecked, so it must be non-null. Stopping always comes
 * before forwarding, so the operation is already marked finished when the caller's handler runs.
 */
package m4bank.ru.icmplibrary.internal.operation;

import m4bank.ru.icmplibrary.ExternalIcmpCallbackReceiver;
import m4bank.ru.icmplibrary.dto.InformationResultData;
import m4bank.ru.icmplibrary.dto.MerchantIdResultData;
import m4bank.ru.icmplibrary.dto.TransactionResultData;

public class InternalIcmpOperationCallbackReceiverImpl implements InternalIcmpOperationCallbackReceiver {
    /**
     * Optional caller-facing receiver; when it is null, results are dropped once execution has
     * stopped.
     */
    private ExternalIcmpCallbackReceiver mExternalIcmpCallbackReceiver;
    private InternalExecutingCallBackReceiver mInternalExecutingCallBackReceiver;

    public InternalIcmpOperationCallbackReceiverImpl(ExternalIcmpCallbackReceiver anExternalIcmpCallbackReceiver,
                                                     InternalExecutingCallBackReceiver anInternalExecutingCallBackReceiver) {
        mExternalIcmpCallbackReceiver = anExternalIcmpCallbackReceiver;
        mInternalExecutingCallBackReceiver = anInternalExecutingCallBackReceiver;
    }

    @Override
    public void onDeviceInformationReceived(final InformationResultData aData) {
        mInternalExecutingCallBackReceiver.stopExecuting();
        if (mExternalIcmpCallbackReceiver != null) {
            mExternalIcmpCallbackReceiver.onDeviceInformationReceived(aData);
        }
    }

    @Override
    public void onDeviceInformationError() {
        // A device information error only ends execution; nothing is passed on to the external
        // receiver.
        mInternalExecutingCallBackReceiver.stopExecuting();
    }

    @Override
    public void onTransactionCompleted(final TransactionResultData aData) {
        mInternalExecutingCallBackReceiver.stopExecuting();
        if (mExternalIcmpCallbackReceiver != null) {
            mExternalIcmpCallbackReceiver.onTransactionCompleted(aData);
        }
    }

    @Override
    public void onTransactionDecline(final TransactionResultData aData){
        mInternalExecutingCallBackReceiver.stopExecuting();
        if (mExternalIcmpCallbackReceiver != null) {
            mExternalIcmpCallbackReceiver.onTransactionDecline(aData);
        }
    }

    @Override
    public void onMerchantIdGroupCompleted(final MerchantIdResultData aData) {
        mInternalExecutingCallBackReceiver.stopExecuting();
        if (mExternalIcmpCallbackReceiver != null) {
            mExternalIcmpCallbackReceiver.onMerchantIdGroupCompleted(aData);
        }
    }

    @Override
    public void onMerchantIdGroupError() {
        mInternalExecutingCallBackReceiver.stopExecuting();
        if (mExternalIcmpCallbackReceiver != null) {
            mExternalIcmpCallbackReceiver.onMerchantIdGroupError();
        }
    }

    @Override
    public void onTransactionError() {
        mInternalExecutingCallBackReceiver.stopExecuting();
        if (mExternalIcmpCallbackReceiver != null) {
            // The internal error callback carries no data, so the external error callback always
            // receives null as its argument.
            mExternalIcmpCallbackReceiver.onTransactionError(null);
        }
    }
}

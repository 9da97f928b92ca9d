/*
 * Requests the terminal ID group. It builds the 09 request, runs it through doTransactionEx,
 * parses the reply with GetMerhantResultBuilder and reports completed only for a success result
 * code.
 */
package m4bank.ru.icmplibrary.operation.strategy;

import com.ingenico.pclservice.TransactionOut;

import m4bank.ru.icmplibrary.ValidationManager;
import m4bank.ru.icmplibrary.conversion.ConvertExternalToInternalTransaction;
import m4bank.ru.icmplibrary.dto.MerchantIdResultData;
import m4bank.ru.icmplibrary.internal.operation.InternalIcmpOperationCallbackReceiver;
import m4bank.ru.icmplibrary.operation.builder.GetMerhantResultBuilder;
import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpOperationType;
import m4bank.ru.icmplibrary.operation.messages.transaction.MessageBuilder;

/** Группа идентификаторов терминала (TID), настроенных на устройстве. */
class GetMerchantIdGroupCommandTask extends CommandTask {

    GetMerchantIdGroupCommandTask(InternalIcmpOperationCallbackReceiver receiver) {
        super(receiver);
    }

    @Override
    protected void run() {
        byte[] request = new MessageBuilder().getMessageData(IcmpOperationType.REQUEST_TERMINAL_ID_GROUP);
        // The reply buffer holds up to 4096 bytes. outSize is a one-element out parameter that
        // receives the reply's length.
        byte[] out = new byte[4096];
        long[] outSize = new long[1];
        // The TransactionOut object is created and then dropped; only out and outSize are read.
        if (pclService.doTransactionEx(new ConvertExternalToInternalTransaction().convertToGetMerhantIdGroup(), new TransactionOut(),
                1, request, request.length, out, outSize)) {
            MerchantIdResultData data = new GetMerhantResultBuilder().build(out, outSize).build();
            if (ValidationManager.isSuccessResultCode(data.getResultCode())) {
                receiver.onMerchantIdGroupCompleted(data);
                // The return keeps a completed request from also reporting the error. A failed
                // call and a non-success code both end at onMerchantIdGroupError, so each run
                // sends exactly one callback.
                return;
            }
        }
        receiver.onMerchantIdGroupError();
    }
}

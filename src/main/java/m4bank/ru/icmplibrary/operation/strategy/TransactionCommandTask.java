/*
 * Runs a payment-type operation. It builds the TLV request from the input, clears the receipt
 * collector, calls doTransactionEx, then builds the result with the printed receipt. It reports
 * exactly one of completed, declined or error.
 */
package m4bank.ru.icmplibrary.operation.strategy;

import com.ingenico.pclservice.TransactionOut;

import m4bank.ru.icmplibrary.ValidationManager;
import m4bank.ru.icmplibrary.conversion.ConvertExternalToInternalTransaction;
import m4bank.ru.icmplibrary.dto.TransactionResultData;
import m4bank.ru.icmplibrary.internal.operation.InternalIcmpOperationCallbackReceiver;
import m4bank.ru.icmplibrary.operation.builder.TransactionResultBuilder;
import m4bank.ru.icmplibrary.operation.messages.transaction.MessageBuilder;

/** Оплата, возврат, отмена, сверка итогов: запрос TLV, ответ TLV и напечатанный чек. */
class TransactionCommandTask extends CommandTask {

    TransactionCommandTask(InternalIcmpOperationCallbackReceiver receiver) {
        super(receiver);
    }

    @Override
    protected void run() {
        // transactionInputData and the receipt collector must be set before execute. The input's
        // operation type selects both the request and how the reply is read.
        byte[] request = new MessageBuilder(transactionInputData).getMessageData(transactionInputData.getIcmpOperationType());
        byte[] out = new byte[4096];
        long[] outSize = new long[1];
        // Clearing before the call drops any lines left from the previous operation, because the
        // device prints into the collector while doTransactionEx runs.
        pclServiceReceiptCallbacks.clear();
        if (!pclService.doTransactionEx(new ConvertExternalToInternalTransaction().convert(transactionInputData), new TransactionOut(),
                1, request, request.length, out, outSize)) {
            // A failed PCL call reports no data, and the reply buffer is not parsed.
            receiver.onTransactionError();
            return;
        }
        TransactionResultData data = new TransactionResultBuilder()
                .build(transactionInputData.getIcmpOperationType(), out, outSize, pclServiceReceiptCallbacks)
                .receipt(pclServiceReceiptCallbacks.getReceipt()).build();
        if (ValidationManager.isSuccessResultCode(data.getResultCode()))
            receiver.onTransactionCompleted(data);
        else
            receiver.onTransactionDecline(data);
    }
}

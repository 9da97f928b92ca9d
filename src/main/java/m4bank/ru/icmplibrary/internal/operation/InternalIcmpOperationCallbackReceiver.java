/*
 * Internal callbacks that the command tasks call from their worker threads with parsed results.
 */
package m4bank.ru.icmplibrary.internal.operation;

import m4bank.ru.icmplibrary.dto.InformationResultData;
import m4bank.ru.icmplibrary.dto.MerchantIdResultData;
import m4bank.ru.icmplibrary.dto.TransactionResultData;

public interface InternalIcmpOperationCallbackReceiver {
    void onDeviceInformationReceived(InformationResultData aData);

    void onDeviceInformationError();

    void onTransactionCompleted(TransactionResultData aData);

    void onTransactionDecline(TransactionResultData aData);

    void onMerchantIdGroupCompleted(MerchantIdResultData aData);

    void onMerchantIdGroupError();

    /**
     * TransactionCommandTask calls this only when the PCL call itself fails, with no data; a
     * parsed but rejected result goes to onTransactionDecline.
     */
    void onTransactionError();
}

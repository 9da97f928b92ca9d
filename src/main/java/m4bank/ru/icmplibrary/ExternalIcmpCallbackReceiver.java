/*
 * Callbacks the integration uses to report to the app: connection state, paired devices as
 * strings, device information, transaction outcomes and the terminal ID group. A transaction ends
 * completed, declined or in error, and all three pass a TransactionResultData; a failed group
 * request passes nothing.
 */
package m4bank.ru.icmplibrary;

import java.util.List;

import m4bank.ru.icmplibrary.dto.InformationResultData;
import m4bank.ru.icmplibrary.dto.MerchantIdResultData;
import m4bank.ru.icmplibrary.dto.TransactionResultData;

/**
 * Получатель событий SDK интеграции: подключение к устройству и результаты операций.
 */
public interface ExternalIcmpCallbackReceiver {
    void onConnected();

    void onDisconnected();

    void onConnectionError(String messageError);

    void onDeviceList(List<String> devices);

    void onDeviceInformationReceived(InformationResultData data);

    void onTransactionCompleted(TransactionResultData data);

    void onTransactionDecline(TransactionResultData data);

    void onTransactionError(TransactionResultData data);

    void onMerchantIdGroupCompleted(MerchantIdResultData data);

    void onMerchantIdGroupError();
}

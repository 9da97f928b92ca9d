package ru.elsatra.PMCore;

import android.bluetooth.BluetoothDevice;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;

/**
 * Base listener with empty handlers, so a subclass overrides only the events it needs.
 * BaseBluetoothDevice calls deviceListUpdated once per device found during discovery. It calls
 * deviceScanFinished when discovery ends or from stopScanDevices; a stop after the end reports it
 * a second time.
 */
public class PMEngineEvents {
    /* Срабатывает при успешной авторизации */
    public void loginSuccess(LoginResponse userInfo) {
    }

    /* Вызывается при изменении статуса платежа */
    public void paymentStatusUpdated(PMEngine.PMStatus status, Object additionalInfo) {
    }


    /* Срабатывает при получении данных по операции */
    public void paymentDataReceived(PurchaseResult result) {
    }

    /* Срабатывает при получении данных по подарочной операции */
    public void giftDataReceived(String giftData) {
    }

    /* Срабатывает при обновлении данных платежей */
    public void getPaymentsResult(GetPaymentsResponse result) {
    }

    /* Вызывается при возникновении ошибки */
    public void errorOccured(int Code, String ErrorDescription) {
    }

    /* Возвращает результат отмены платежа transaction_id */
    public void reversalPaymentResult(String transaction_id, int code) {
    }

    /* Возникает при обновлении списка устройств */
    public void deviceListUpdated(BluetoothDevice device) {
    }

    /* Возникает по окончании поиска устройств */
    public void deviceScanFinished() {
    }

    /* Возникает при получении результатов проверки обновлений */
    public void checkUpdates(Boolean isNeedUpdate) {
    }

    /* Возникает при получении результатов обновления ридера */
    public void readerUpdated(Boolean success) {
    }

    /* Возникает при необходимости обновления */
    public void updateRequired() {
    }
}

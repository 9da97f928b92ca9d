/*
 * Handles the outcome of a tap-on-phone payment for one route entry. view, client and key must be
 * set before the callback runs. onResult stores the transaction fields as "name:value;" text,
 * decides success from authCode, and shows a message. On success it also stores the amount and
 * refreshes the view when the view implements IContentChanged. onError shows the result code.
 */
package ru.dorridex.osdelivery;

import android.app.Activity;

import com.obmeto.toph.kassa_api.entity.SharedEntities;
import com.obmeto.toph.kassa_lib.TophCallback;

class NewPaymentCallback implements TophCallback<SharedEntities.Transaction> {
    public Activity view;
    public int client;
    public int key;

    @Override
    public void onResult(SharedEntities.Transaction result) {
        try {
            // got result
            String info = String.format("amount:%s;authCode:%s;maskedPan:%s;message:%s;terminalId:%s;timestamp:%s;type:%s;status:%s",
                    result.amount, result.authCode, result.maskedPan, result.message, result.terminalId, result.timestamp, result.type, result.status);
            // Save pay info
            OsLocalService.DataSources.AddTerminalResposes(client, key, info);

            // Success needs an authCode with at least one character other than '0'. So null,
            // empty, or "000000" all count as a failed payment.
            boolean error = true;
            if(result.authCode != null) {
                for (int i = 0; i < result.authCode.length(); i++) {
                    if (result.authCode.charAt(i) != '0') {
                        error = false;
                        break;
                    }
                }
            }
            if(error){
                OsLocalService.MessageBox(view, "Оплата не прошла: " + result.message);
            } else {
                OsLocalService.MessageBox(view, "Оплата прошла успешно.");
                // The amount is divided by 100, e.g. 12550 is stored as "125.5".
                OsLocalService.DataSources.SetAmount(client, key, String.valueOf(result.amount / 100.0));
                if (view instanceof OsLocalService.IContentChanged) {
                    ((OsLocalService.IContentChanged) view).RefreshData();
                }
            }
        }catch(Exception ex){
            // Any exception while handling the result, including null fields in the transaction,
            // is shown as an error instead of being thrown.
            OsLocalService.ShowError(view, "Ошибка обработки результата от приложения Tap on phone: " +  ex.getMessage());
        }
    }

    @Override
    public void onError(SharedEntities.ResultCode errorCode) {
        OsLocalService.ShowError(view, String.format("Оплата завершилась ошибкой. (%s)", errorCode));
    }
}

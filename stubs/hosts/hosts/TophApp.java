/*
 * Stand-in for the Toph tap-on-phone app, a host program reached by intents: it builds its answer
 * from the request intent (payment: a Transaction for the amount asked, with an auth code; void and
 * cut-off: their outcome).
 */
package hosts;

import android.content.Intent;

import com.obmeto.toph.kassa_api.entity.SharedEntities;
import com.obmeto.toph.kassa_lib.TophClientApi;

import java.util.UUID;

public final class TophApp {
    private TophApp() {
    }

    /** The answer intent; resultCode() gives the result code to return with it. */
    public static Intent answer(Intent request, boolean approve) {
        Intent answer = new Intent(request.getAction());
        answer.putExtra(TophClientApi.TOPH_VER_KEY, 43);
        if (TophClientApi.PAYMENT_ACTION.equals(request.getAction())) {
            SharedEntities.Transaction tr = new SharedEntities.Transaction();
            tr.uuid = UUID.randomUUID().toString();
            tr.timestamp = System.currentTimeMillis();
            tr.type = SharedEntities.TransactionType.PAYMENT;
            tr.amount = request.getLongExtra(TophClientApi.AMOUNT_KEY, 0);
            tr.stringifiedAmount = String.format("%.2f", tr.amount / 100.0);
            tr.maskedPan = "220220******1234";
            tr.currencyCode = SharedEntities.ISO_RUB;
            tr.status = approve ? SharedEntities.TransactionStatus.APPROVED : SharedEntities.TransactionStatus.DECLINED;
            tr.responseCode = approve ? "00" : "05";
            tr.message = approve ? "Одобрено" : "Отказано";
            tr.authCode = approve ? String.format("%06d", 1 + Math.abs(tr.uuid.hashCode() % 999999)) : "000000";
            tr.referenceNumber = String.valueOf(Math.abs(tr.uuid.hashCode()));
            tr.externalId = request.getStringExtra(TophClientApi.EXT_ID_KEY);
            tr.terminalId = "10203040";
            answer.putExtra(TophClientApi.TRANSACTION_KEY, tr);
        }
        return answer;
    }

    public static int resultCode(Intent request, boolean approve) {
        if (TophClientApi.PAYMENT_ACTION.equals(request.getAction()))
            return SharedEntities.ResultCode.POS_PROCESS_OK.getValue();
        return approve ? SharedEntities.ResultCode.SUCCESS.getValue() : SharedEntities.ResultCode.CANCELED.getValue();
    }

}

/*
 * Contract for a payment client that talks to the external payment app through intents, plus the
 * shared intent action and extra-key strings that both sides use. Versions at or below
 * LAST_INCOMPATIBLE_VERSION are treated as incompatible. Implementations return results through
 * TophCallback and rely on processActivityResult being called with each activity result.
 */
package com.obmeto.toph.kassa_lib;

import android.content.Intent;

import com.obmeto.toph.kassa_api.entity.SharedEntities;

import java.math.BigDecimal;

public interface TophClientApi {

    public static final String KASSA_API_VER_KEY = "com.obmeto.toph.kassa_api.key.KASSA_API_VERSION";
    public static final String TOPH_VER_KEY = "com.obmeto.toph.kassa_api.key.TOPH_VERSION";
    public static final String TRANSACTION_KEY = "com.obmeto.toph.kassa_api.key.TRX";
    public static final String PAYMENT_ACTION = "com.obmeto.toph.kassa_api.action.PAYMENT";
    public static final String VOID_ACTION = "com.obmeto.toph.kassa_api.action.VOID";
    public static final String CUTOFF_ACTION = "com.obmeto.toph.kassa_api.action.CUTOFF";
    public static final String CUT_KEY = "com.obmeto.toph.kassa_api.key.CUT";
    public static final String AMOUNT_KEY = "com.obmeto.toph.kassa_api.key.AMOUNT";
    public static final String CURRENCY_KEY = "com.obmeto.toph.kassa_api.key.CURRENCY_CODE";
    public static final String CTRL_KEY = "com.obmeto.toph.kassa_api.key.CTRL";
    public static final String REF_KEY = "com.obmeto.toph.kassa_api.key.REFERENCE";
    public static final String EXT_ID_KEY = "com.obmeto.toph.kassa_api.key.EXT_ID_KEY";
    /**
     * Any version must be strictly greater than this, so 30 is the lowest version that passes the
     * check.
     */
    public static final int LAST_INCOMPATIBLE_VERSION = 29;

    public void cancelPayment(BigDecimal amount, String referenceNumber,
                              TophCallback<SharedEntities.ResultCode> callback);

    public void cutOff(TophCallback<SharedEntities.ResultCode> callback);

    public void newPayment(BigDecimal amount, int currencyCode,
                           TophCallback<SharedEntities.Transaction> callback);

    public void newPayment(BigDecimal amount, int currencyCode, String externalId,
                           TophCallback<SharedEntities.Transaction> callback);

    /**
     * Returns true when the result belonged to one of this client's requests and was dispatched to
     * its callback.
     */
    public boolean processActivityResult(int requestCode, int resultCode, Intent data);

}

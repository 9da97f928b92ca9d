/*
 * Drives an external payment application through activity intents. newPayment, cancelPayment and
 * cutOff each build an intent tagged with this library's API version 43, add a PBKDF2-based
 * control hash of the request values and store the caller's callback in a field. Each then starts
 * the activity with request code 200, 300 or 400. The host activity must forward its
 * onActivityResult arguments to processActivityResult, which checks the responder's version,
 * matches the action and request code, and invokes the stored callback. Only one pending callback
 * per operation kind is kept, so a second request of the same kind replaces the first callback.
 */
package com.obmeto.toph.kassa_lib;

import a.a.a.a.a.a_2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.obmeto.toph.kassa_api.entity.SharedEntities.ResultCode;
import com.obmeto.toph.kassa_api.entity.SharedEntities.Transaction;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class TophClient implements TophClientApi {

    public final Activity activity;
    public TophCallback<Transaction> transactionCallback = null;
    public TophCallback<ResultCode> cancelCallback = null;
    public TophCallback<ResultCode> cutOffCallback = null;
    public final Random random = new Random();
    public final a_2 hasher;

    public TophClient(Activity activity) {
        hasher = new a_2();
        this.activity = activity;
    }

    /**
     * Guesses the responder's version when TOPH_VER_KEY is absent: 30 by default, or
     * LAST_INCOMPATIBLE_VERSION when a returned transaction lacks a valid terminal ID. For
     * example, a transaction with terminalId "12345678" yields 30, which passes, while one with
     * null yields 29, which fails.
     */
    private boolean isTophCompatible(Intent intent) {
        if (!intent.hasExtra(TOPH_VER_KEY)) {
            // Without an explicit version, a transaction lacking a TID comes from an incompatible TOPH
            int tophVer = 30;
            if (intent.hasExtra(TRANSACTION_KEY)) {
                Transaction tr = intent.getParcelableExtra(TRANSACTION_KEY);
                tophVer = tr.terminalId != null ? 30 : LAST_INCOMPATIBLE_VERSION;
            }
            return tophVer > LAST_INCOMPATIBLE_VERSION && areVersionsCompatible(tophVer, 43);
        }
        return areVersionsCompatible(intent.getIntExtra(TOPH_VER_KEY, LAST_INCOMPATIBLE_VERSION), 43);
    }

    /**
     * Both sides must be above LAST_INCOMPATIBLE_VERSION (29); there is no upper bound.
     */
    public static boolean areVersionsCompatible(int tophVer, int kassaVer) {
        return tophVer > LAST_INCOMPATIBLE_VERSION && (kassaVer > LAST_INCOMPATIBLE_VERSION);
    }

    /**
     * Checks the other direction: the caller's KASSA_API_VER_KEY is treated as 29, and so
     * incompatible, when missing.
     */
    public static boolean isKassaCompatible(Intent intent) {
        return areVersionsCompatible(43,
                intent.getIntExtra(KASSA_API_VER_KEY, LAST_INCOMPATIBLE_VERSION));
    }

    /**
     * Every outgoing request starts here, so the library version is always sent.
     */
    public final Intent createIntent() {
        Intent intent = new Intent();
        intent.putExtra(KASSA_API_VER_KEY, 43);
        return intent;
    }

    /**
     * Concatenates the chunks' string forms, so null becomes "null" (hash(1234, null) hashes
     * "1234null"). It then derives a 256-bit PBKDF2-HMAC-SHA1 key with a fixed salt and 1000
     * iterations, returning the 32 bytes as 44 Base64 characters without line breaks. The receiver
     * must hash the same values in the same order to match.
     */
    public final String hash(Object... chunks) {
        StringBuilder builder = new StringBuilder();
        for (Object chunk : chunks) builder.append(chunk);
        byte[] encoded;
        try {
            encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(builder.toString().toCharArray(),
                            "FFezMwf69zCTgXsZgVE2".getBytes(StandardCharsets.UTF_8), 1000, 256)).getEncoded();
        } catch (Exception e) {
            Log.e(a_2.a, e.getLocalizedMessage());
            encoded = null;
        }
        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }

    @Override
    public void cancelPayment(BigDecimal amount, String referenceNumber,
                              TophCallback<ResultCode> callback) {
        cancelCallback = callback;
        // Scales to hundredths and truncates, so 12.345 becomes 1234.
        long val = amount.multiply(BigDecimal.valueOf(100)).longValue();
        Intent intent = createIntent();
        intent.setAction(VOID_ACTION);
        intent.putExtra(AMOUNT_KEY, val);
        intent.putExtra(REF_KEY, referenceNumber);
        // The control value covers the amount and the reference number, in that order.
        intent.putExtra(CTRL_KEY, hash(val, referenceNumber));
        try {
            // Request code 300 is what processActivityResult expects together with VOID_ACTION.
            activity.startActivityForResult(intent, 300);
        } catch (ActivityNotFoundException e) {
            callback.onError(ResultCode.APPLICATION_NOT_FOUND);
        }
    }

    @Override
    public void cutOff(TophCallback<ResultCode> callback) {
        cutOffCallback = callback;
        // A fresh random id per cut-off gives each request a distinct control hash.
        String cutId = Integer.toString(random.nextInt());
        Intent intent = createIntent();
        intent.setAction(CUTOFF_ACTION);
        intent.putExtra(CUT_KEY, cutId);
        intent.putExtra(CTRL_KEY, hash(cutId));
        try {
            activity
                    .startActivityForResult(intent, 400);
        } catch (ActivityNotFoundException e) {
            callback.onError(ResultCode.APPLICATION_NOT_FOUND);
        }
    }

    @Override
    public void newPayment(BigDecimal amount, int currencyCode,
                           TophCallback<Transaction> callback) {
        newPayment(amount, currencyCode, null, callback);
    }

    @Override
    public void newPayment(BigDecimal amount, int currencyCode, String externalId,
                           TophCallback<Transaction> callback) {

        // Only 643 (ISO_RUB) is accepted; any other currency throws before a callback is stored or
        // an intent is sent.
        if (currencyCode == 643) {
            transactionCallback = callback;
            long val = amount.multiply(BigDecimal.valueOf(100)).longValue();
            Intent intent = createIntent();
            intent.setAction(PAYMENT_ACTION);
            intent.putExtra(AMOUNT_KEY, val);
            // The hash includes externalId even when it is null, as the text "null", while the
            // extra itself is only added when non-null.
            intent.putExtra(CTRL_KEY, hash(val, externalId));
            if (externalId != null) {
                intent.putExtra(EXT_ID_KEY, externalId);
            }
            try {
                activity.startActivityForResult(intent, 200);
            } catch (ActivityNotFoundException e) {
                callback.onError(ResultCode.APPLICATION_NOT_FOUND);
            }
        } else {
            throw new UnsupportedOperationException(
                    activity.getString(R.string.unsupported_currency));
        }
    }

    @Override
    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false so the host can handle results that carry no intent.
        if (data == null) return false;
        String action = data.getAction();
        ResultCode rc = ResultCode.find(resultCode);

        // Either the responder's own code or a failed version check forces INCOMPATIBLE_VERSION,
        // which then reaches the matching callback's onError.
        if (rc == ResultCode.INCOMPATIBLE_VERSION || !isTophCompatible(data)) {
            Log.d("com.obmeto.toph.kassa_lib.TophClient",
                    "processActivityResult: TOPH is incompatible");
            rc = ResultCode.INCOMPATIBLE_VERSION;
        }
        if (PAYMENT_ACTION.equals(action) && 200 == requestCode) {

            // Payment success is signalled by POS_PROCESS_OK (-1), unlike void and cut-off, which
            // need SUCCESS (200).
            if (rc == ResultCode.POS_PROCESS_OK) {
                Transaction tr = data.getParcelableExtra(TRANSACTION_KEY);
                transactionCallback.onResult(tr);
            } else {
                transactionCallback.onError(rc);
            }
            return true;
        } else if (VOID_ACTION.equals(action) && 300 == requestCode) {
            if (rc == ResultCode.SUCCESS) {
                cancelCallback.onResult(rc);
            } else {
                cancelCallback.onError(rc);
            }
            return true;
        } else if (CUTOFF_ACTION.equals(action) && 400 == requestCode) {
            if (rc == ResultCode.SUCCESS) {
                cutOffCallback.onResult(rc);
            } else {
                cutOffCallback.onError(rc);
            }
            return true;
        }
        // Not a result of this client's requests, so the host keeps handling it.
        return false;
    }
}

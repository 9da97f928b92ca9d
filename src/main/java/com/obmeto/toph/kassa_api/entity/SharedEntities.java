/*
 * Defines the data passed across the payment API boundary: a Parcelable Transaction record, plus
 * enums for transaction type, status and numeric result codes. Each enum keeps a string or int
 * wire value and a read-only lookup map built from all of its constants, so find turns a received
 * value back into a constant. Transaction writes its fields in a fixed order, and its Parcel
 * constructor reads them back in that same order. Type and status travel as the enums' wire
 * strings, so both sides must change together.
 */
package com.obmeto.toph.kassa_api.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.stream.Collectors;

public final class SharedEntities {
    /**
     * ISO 4217 numeric code for the Russian rouble; it is the same value that newPayment in the
     * client accepts.
     */
    public static final int ISO_RUB = 643;

    public static class Transaction implements Parcelable {

        public String uuid;
        /**
         * Null is sent as -1 in the parcel, so any negative value also comes back as null.
         */
        public Long timestamp;
        public Long cancelled;
        public TransactionType type;
        public long amount;
        public String stringifiedAmount;
        public String maskedPan;
        public int currencyCode;
        public TransactionStatus status;
        public long sequenceNumber;
        public String responseCode;
        public String message;
        public String authCode;
        public String referenceNumber;
        public String externalId;
        public String terminalId;

        public Transaction() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift
         * every later field.
         */
        public Transaction(Parcel in) {
            uuid = in.readString();
            long datetime = in.readLong();
            timestamp = datetime < 0 ? null : datetime;
            long can = in.readLong();
            cancelled = can < 0 ? null : can;
            // An unknown or null wire string gives a null type; the same holds for status below.
            type = TransactionType.find(in.readString());
            amount = in.readLong();
            stringifiedAmount = in.readString();
            maskedPan = in.readString();
            currencyCode = in.readInt();
            status = TransactionStatus.find(in.readString());
            sequenceNumber = in.readLong();
            responseCode = in.readString();
            message = in.readString();
            authCode = in.readString();
            referenceNumber = in.readString();
            externalId = in.readString();
            // Remembers the position before terminalId so the parcel can be rewound when no valid
            // TID is present.
            int tmpPos = in.dataPosition();
            terminalId = in.readString();
            // Only exactly eight digits are accepted, for example "12345678". Anything else,
            // including null, is dropped and the read position is restored, so whatever followed
            // externalId stays unconsumed.
            if (terminalId == null || !terminalId.matches("^[0-9]{8}$")) {
                Log.d("SharedEntities", "Transaction: wrong TID" + terminalId);
                terminalId = null;
                in.setDataPosition(tmpPos);
            } else {
                Log.d("SharedEntities", "Transaction: good TID" + terminalId);
            }
        }

        public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
            @Override
            public Transaction createFromParcel(Parcel in) {
                return new Transaction(in);
            }

            @Override
            public Transaction[] newArray(int size) {
                return new Transaction[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @NonNull
        @Override
        public String toString() {
            // Falls back to Object's identity string when no status is set.
            if (status != null) {
                return status.name() + ":" + uuid;
            } else {
                return super.toString();
            }
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(uuid);
            // -1 encodes null; the constructor maps any negative value back to null.
            parcel.writeLong(timestamp == null ? -1 : timestamp);
            parcel.writeLong(cancelled == null ? -1 : cancelled);
            parcel.writeString(type == null ? null : type.getValue());
            parcel.writeLong(amount);
            parcel.writeString(stringifiedAmount);
            parcel.writeString(maskedPan);
            parcel.writeInt(currencyCode);
            parcel.writeString(status == null ? null : status.getValue());
            parcel.writeLong(sequenceNumber);
            parcel.writeString(responseCode);
            parcel.writeString(message);
            parcel.writeString(authCode);
            parcel.writeString(referenceNumber);
            parcel.writeString(externalId);
            // Written last, matching the constructor's optional, rewindable read of terminalId.
            parcel.writeString(terminalId);
        }
    }

    public enum TransactionType {
        PAYMENT("payment"),
        REFUND("refund");

        /**
         * Built once from all constants; Collectors.toMap throws on a duplicate value, so the wire
         * strings must stay unique.
         */
        public static final Map<String, TransactionType> BY_VALUE =
                Collections.unmodifiableMap(
                        EnumSet.allOf(TransactionType.class).stream()
                                .collect(Collectors.toMap(TransactionType::getValue, operation -> operation))
                );
        public String value;

        TransactionType(String value) {
            this.value = value;
        }

        /**
         * Returns null for an unknown or null string rather than throwing.
         */
        public static TransactionType find(String value) {
            return BY_VALUE.get(value);
        }

        public String getValue() {
            return this.value;
        }

    }

    public enum TransactionStatus {
        NEW("new"), APPROVED("approved"), DECLINED("declined"), CANCELED("created"),
        FAILED("failed");

        /**
         * Same construction as the TransactionType map, so status strings must also be unique.
         */
        public static final Map<String, TransactionStatus> BY_VALUE =
                Collections.unmodifiableMap(
                        EnumSet.allOf(TransactionStatus.class).stream()
                                .collect(Collectors.toMap(TransactionStatus::getValue, status -> status))
                );
        public String value;

        TransactionStatus(String value) {
            this.value = value;
        }

        public static TransactionStatus find(String value) {
            return BY_VALUE.get(value);
        }

        public String getValue() {
            return this.value;
        }
    }

    // Error codes
    public enum ResultCode {
        SUCCESS(200),
        BAD_REQUEST(400),
        UNAUTHORISED(401),
        FORBIDDEN(403),
        NOT_FOUND(404),
        CONFLICT(409),
        CANCELED(410),
        ACTIVATION_REQUIRED(412),
        PAYMENT_IN_CLOSED_BATCH(430),
        SERVER_ERROR(500),
        INCOMPATIBLE_VERSION(2020),
        APPLICATION_NOT_FOUND(9000),
        UNKNOWN_RESULT(9001), // for internal use
        /**
         * 0 and -1 equal Activity.RESULT_CANCELED and RESULT_OK, so raw activity result codes map
         * onto these two constants.
         */
        POS_PROCESS_FAILED(0),
        POS_PROCESS_OK(-1),
        BAD_STATE_CREATE_TRANSACTION(4040);

        public static final Map<Integer, ResultCode> BY_VALUE =
                Collections.unmodifiableMap(
                        EnumSet.allOf(ResultCode.class).stream()
                                .collect(Collectors.toMap(ResultCode::getValue, rc -> rc))
                );

        /**
         * Unlisted codes fall back to UNKNOWN_RESULT instead of null; for example, find(418) gives
         * UNKNOWN_RESULT.
         */
        public static ResultCode find(int code) {
            return BY_VALUE.getOrDefault(code, UNKNOWN_RESULT);
        }

        public int value;

        ResultCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}

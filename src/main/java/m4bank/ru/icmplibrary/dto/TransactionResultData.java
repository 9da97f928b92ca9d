/*
 * Immutable result of a transaction: result and host result codes, authorization code, rrn, card
 * details, receipt, PIN and signature flags and a request id. Values are collected in the nested
 * fluent Builder, where each setter returns the builder so calls chain, and build() copies them
 * once into final fields. Because the constructor is private, the Builder is the only way to make
 * an instance. resultCode defaults to "99" if it is never set. Every other reference field
 * defaults to null, requestId to 0 and both flags to false.
 */
package m4bank.ru.icmplibrary.dto;

import java.util.Date;

import m4bank.ru.icmplibrary.operation.enums.CardEntryType;
import m4bank.ru.icmplibrary.operation.enums.CardPaymentSystem;

public class TransactionResultData {

    private final String resultCode;

    private final String authorizationCode;

    private final String rrn;

    private final String transactionNumber;

    private final String maskedCardNumber;

    private final String cardExpiryDate;

    private final String errorMessage;

    /**
     * Date is mutable, and the builder's Date object is stored and returned as is, so changing
     * that object later changes what this result reports.
     */
    private final Date operationDateTime;

    private final String terminalNumber;

    private final CardPaymentSystem paymentSystemName;

    private final String cardNumberHash;

    private final int requestId;

    private final boolean pinEntered;

    private final boolean signature;

    private final CardEntryType cardEntryType;

    private final String receipt;

    private final String cardHolderName;

    private final String hostResultCode;

    /**
     * Reads every builder field once, here, so later builder calls do not affect an instance
     * already built; only the Date object stays shared.
     */
    private TransactionResultData(Builder builder) {
        this.resultCode = builder.resultCode;
        this.authorizationCode = builder.authorizationCode;
        this.rrn = builder.rrn;
        this.transactionNumber = builder.transactionNumber;
        this.maskedCardNumber = builder.maskedCardNumber;
        this.cardExpiryDate = builder.cardExpiryDate;
        this.errorMessage = builder.errorMessage;
        this.operationDateTime = builder.operationDateTime;
        this.terminalNumber = builder.terminalNumber;
        this.paymentSystemName = builder.paymentSystemName;
        this.cardNumberHash = builder.cardNumberHash;
        this.requestId = builder.requestId;
        this.pinEntered = builder.pinEntered;
        this.signature = builder.signature;
        this.cardEntryType = builder.cardEntryType;
        this.receipt = builder.receipt;
        this.cardHolderName = builder.cardHolderName;
        this.hostResultCode = builder.hostResultCode;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getRrn() {
        return rrn;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public String getMaskedCardNumber() {
        return maskedCardNumber;
    }

    public String getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Date getOperationDateTime() {
        return operationDateTime;
    }

    public String getTerminalNumber() {
        return terminalNumber;
    }

    public CardPaymentSystem getPaymentSystemName() {
        return paymentSystemName;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getCardNumberHash() {
        return cardNumberHash;
    }

    public int getRequestId() {
        return requestId;
    }

    public CardEntryType getCardEntryType() {
        return cardEntryType;
    }

    public boolean isPinEntered() {
        return pinEntered;
    }

    public boolean isSignature() {
        return signature;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getHostResultCode() {
        return hostResultCode;
    }

    @Override
    public String toString() {
        // Only the receipt is printed, so the other fields, card data included, never appear in
        // text made by toString.
        return "TransactionResultData{" +
                "receipt='" + receipt + '\'' +
                '}';
    }

    public static class Builder {

        /**
         * Public, so callers can compare a result's resultCode with the value it holds when
         * resultCode(...) was never called.
         */
        public static final String defaultResultCode = "99";

        private String resultCode;

        private String authorizationCode;

        private String rrn;

        private String transactionNumber;

        private String maskedCardNumber;

        private String cardExpiryDate;

        private String errorMessage;

        private Date operationDateTime;

        private String terminalNumber;

        private CardPaymentSystem paymentSystemName;

        private String cardNumberHash;

        /**
         * Primitive, so an unset request id reads as 0 rather than null.
         */
        private int requestId;

        /**
         * Like signature, this is false unless its setter is called.
         */
        private boolean pinEntered;

        private boolean signature;

        private CardEntryType cardEntryType;

        private String receipt;

        private String cardHolderName;

        private String hostResultCode;

        public Builder() {
            // Seeds the default here, before any setter runs. Calling resultCode(null) afterwards
            // replaces it with null rather than restoring "99".
            resultCode = defaultResultCode;
        }

        public Builder resultCode(String resultCode) {
            this.resultCode = resultCode;

            return this;
        }

        public Builder authorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;

            return this;
        }

        public Builder rrn(String rrn) {
            this.rrn = rrn;

            return this;
        }

        public Builder transactionNumber(String transactionNumber) {
            this.transactionNumber = transactionNumber;

            return this;
        }

        public Builder maskedCardNumber(String maskedCardNumber) {
            this.maskedCardNumber = maskedCardNumber;

            return this;
        }

        public Builder cardExpiryDate(String cardExpiryDate) {
            this.cardExpiryDate = cardExpiryDate;

            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;

            return this;
        }

        public Builder operationDateTime(Date operationDateTime) {
            this.operationDateTime = operationDateTime;

            return this;
        }

        public Builder terminalNumber(String terminalNumber) {
            this.terminalNumber = terminalNumber;

            return this;
        }

        public Builder paymentSystemName(CardPaymentSystem paymentSystemName) {
            this.paymentSystemName = paymentSystemName;

            return this;
        }

        public Builder cardHolderName(String cardHolderName) {
            this.cardHolderName = cardHolderName;

            return this;
        }

        public Builder cardNumberHash(String cardNumberHash) {
            this.cardNumberHash = cardNumberHash;

            return this;
        }

        public Builder requestId(int requestId) {
            this.requestId = requestId;

            return this;
        }

        public Builder pinEntered(boolean pinEntered) {
            this.pinEntered = pinEntered;

            return this;
        }

        public Builder signature(boolean signature) {
            this.signature = signature;

            return this;
        }

        public Builder cardEntryType(CardEntryType cardEntryType) {
            this.cardEntryType = cardEntryType;

            return this;
        }

        public Builder receipt(String receipt) {
            this.receipt = receipt;

            return this;
        }

        public Builder hostResultCode(String hostResultCode) {
            this.hostResultCode = hostResultCode;

            return this;
        }

        /**
         * Can be called repeatedly, and each call yields an independent instance from the
         * builder's current state. No field is required or validated.
         */
        public TransactionResultData build() {
            return new TransactionResultData(this);
        }
    }
}

/*
 * Holds the outcome of a finished card transaction as one immutable value assembled through the
 * nested Builder. Callers chain Builder setters in any order, then build() copies every builder
 * field into the final fields of a new instance. The getters only return those stored values, so
 * the object cannot be changed after construction apart from the shared Date. Reference fields the
 * builder never set stay null, so consumers must expect null for anything that was not reported.
 */
package ru.fenvavo.cardreaderlib.readers.host;

import java.util.Date;

import ru.fenvavo.cardreaderlib.enums.CardTransType;

public class TransactionCompletionData {
	private final int resultCode;

	private final String authorizationCode;

	private final String rrn;

	private final String transactionNumber;

	private final String maskedCardNumber;

	private final String cardExpiryDate;

	private final String errorMessage;

	/**
	 * Holds the same Date object that was given to the builder and hands that object out from the
	 * getter, so mutating it afterwards changes this value too.
	 */
	private final Date operationDateTime;

	private final String terminalNumber;

	private final String paymentSystemName;

	private final String cardNumberHash;

	private final int requestId;

	private final TransactionTypeHostReader transactionTypeHostReader;

	private final boolean pinEntered;

	private final boolean sign;

	private final CardTransType cardEntryType;

	private final String receipt;

	/**
	 * Private, so instances come only from Builder.build(); it snapshots the builder, so setters
	 * called after build() do not touch an instance that is already built.
	 */
	private TransactionCompletionData(Builder builder) {
		resultCode = builder.resultCode;
		authorizationCode = builder.authorizationCode;
		rrn = builder.rrn;
		transactionNumber = builder.transactionNumber;
		maskedCardNumber = builder.maskedCardNumber;
		cardExpiryDate = builder.cardExpiryDate;
		errorMessage = builder.errorMessage;
		operationDateTime = builder.operationDateTime;
		terminalNumber = builder.terminalNumber;
		paymentSystemName = builder.paymentSystemName;
		cardNumberHash = builder.cardNumberHash;
		requestId = builder.requestId;
		transactionTypeHostReader = builder.transactionTypeHostReader;
		pinEntered = builder.pinEntered;
		sign = builder.sign;
		cardEntryType = builder.cardEntryType;
		receipt = builder.receipt;
	}

	/**
	 * resultCode and requestId read 0 when the builder never set them, so a caller cannot tell an
	 * explicit 0 from a missing value.
	 */
	public int getResultCode() {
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

	public String getPaymentSystemName() {
		return paymentSystemName;
	}

	public String getCardNumberHash() {
		return cardNumberHash;
	}

	public int getRequestId() {
		return requestId;
	}

	public TransactionTypeHostReader getTransactionTypeHostReader() {
		return transactionTypeHostReader;
	}

	/**
	 * pinEntered and sign default to false when never set, so false cannot be told apart from a
	 * flag that was never reported.
	 */
	public boolean isPinEntered() {
		return pinEntered;
	}

	public boolean isSign() {
		return sign;
	}

	public CardTransType getCardEntryType() {
		return cardEntryType;
	}

	public String getReceipt() {
		return receipt;
	}

	/**
	 * Prints only the first twelve fields; transactionTypeHostReader, pinEntered, sign,
	 * cardEntryType and receipt are left out. An unset string shows as 'null' in quotes, for
	 * example rrn='null'.
	 */
	@Override
	public String toString() {
		return "TransactionCompletionData{" +
				"resultCode=" + resultCode +
				", authorizationCode='" + authorizationCode + '\'' +
				", rrn='" + rrn + '\'' +
				", transactionNumber='" + transactionNumber + '\'' +
				", maskedCardNumber='" + maskedCardNumber + '\'' +
				", cardExpiryDate='" + cardExpiryDate + '\'' +
				", errorMessage='" + errorMessage + '\'' +
				", operationDateTime=" + operationDateTime +
				", terminalNumber='" + terminalNumber + '\'' +
				", paymentSystemName='" + paymentSystemName + '\'' +
				", cardNumberHash='" + cardNumberHash + '\'' +
				", requestId=" + requestId +
				'}';
	}

	/**
	 * Mutable and unsynchronized, so one thread should fill it; each setter overwrites any earlier
	 * value, does no validation and returns this for chaining.
	 */
	public static class Builder {
		private int resultCode;

		private String authorizationCode;

		private String rrn;

		private String transactionNumber;

		private String maskedCardNumber;

		private String cardExpiryDate;

		private String errorMessage;

		private Date operationDateTime;

		private String terminalNumber;

		private String paymentSystemName;

		private String cardNumberHash;

		private int requestId;

		private TransactionTypeHostReader transactionTypeHostReader;

		private boolean pinEntered;

		private boolean sign;

		private CardTransType cardEntryType;

		private String receipt;


		public Builder resultCode(int resultCode) {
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

		public Builder paymentSystemName(String paymentSystemName) {
			this.paymentSystemName = paymentSystemName;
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

		/**
		 * Sets transactionTypeHostReader although its name differs from the field; no setter named
		 * after the field exists, so callers must use this one.
		 */
		public Builder transactionTypeD200(TransactionTypeHostReader transactionTypeHostReader) {
			this.transactionTypeHostReader = transactionTypeHostReader;
			return this;
		}

		public Builder pinEntered(boolean pinEntered) {
			this.pinEntered = pinEntered;
			return this;
		}

		public Builder sign(boolean sign) {
			this.sign = sign;
			return this;
		}

		public Builder cardEntryType(CardTransType cardEntryType) {
			this.cardEntryType = cardEntryType;
			return this;
		}

		public Builder receipt(String receipt) {
			this.receipt = receipt;
			return this;
		}

		/**
		 * Can be called several times; each call returns a separate instance reflecting the
		 * builder's values at that moment.
		 */
		public TransactionCompletionData build() {
			return new TransactionCompletionData(this);
		}

	}
}

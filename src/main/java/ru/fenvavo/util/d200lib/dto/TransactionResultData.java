/*
 * Carries one card operation's outcome as an object that cannot change once built. Builder gathers
 * the values through chained setters, and build() passes the builder to the private constructor,
 * which copies every field across. A field whose setter is never called keeps Java's default: null
 * for the strings, the Date and the entry type, false for pinEntered, and 0 for the ints. So a
 * builder that never sets resultCode gives 0, which the class comment reads as approved.
 */
package ru.fenvavo.util.d200lib.dto;

import java.util.Date;

import ru.fenvavo.util.d200lib.enums.CardEntryType;

/** The result of a card operation as the terminal reports it; resultCode 0 is approved. */
public class TransactionResultData {
	/**
	 * 0 is approved; in the test, an amount over the host's limit reads as 5, with the host's text
	 * in errorMessage.
	 */
	private final int resultCode;
	private final String authorizationCode;
	private final String rrn;
	private final String transactionNumber;
	private final String maskedCardNumber;
	private final String cardExpiryDate;
	private final String errorMessage;
	private final Date operationDateTime;
	private final String terminalNumber;
	private final String paymentSystemName;
	private final String cardNumberHash;
	/**
	 * In the test, the request id given in TransactionInputData comes back here unchanged.
	 */
	private final int requestId;
	/**
	 * CardEntryType picks its value from the low four bits of a flags int, e.g. flags 0x32 masks
	 * to 2, CHIP; a code outside 1 to 4 makes getFromFlags throw.
	 */
	private final CardEntryType cardEntryType;
	private final boolean pinEntered;
	private final String receipt;

	/**
	 * Private, so build() is the only way to get an instance.
	 */
	private TransactionResultData(Builder builder) {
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
		cardEntryType = builder.cardEntryType;
		pinEntered = builder.pinEntered;
		receipt = builder.receipt;
	}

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

	public CardEntryType getCardEntryType() {
		return cardEntryType;
	}

	public boolean isPinEntered() {
		return pinEntered;
	}

	public String getReceipt() {
		return receipt;
	}

	@Override
	public String toString() {
		// Prints five of the fields only; card data, hash, date and receipt stay out of the text,
		// and a null string shows as 'null' inside the quotes.
		return "TransactionResultData{resultCode=" + resultCode + ", authorizationCode='" + authorizationCode + "', rrn='" + rrn
				+ "', terminalNumber='" + terminalNumber + "', errorMessage='" + errorMessage + "'}";
	}

	/**
	 * Setters overwrite, so the last call for a field wins, and each returns this for chaining.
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
		private CardEntryType cardEntryType;
		private boolean pinEntered;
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

		public Builder cardEntryType(CardEntryType cardEntryType) {
			this.cardEntryType = cardEntryType;
			return this;
		}

		public Builder pinEntered(boolean pinEntered) {
			this.pinEntered = pinEntered;
			return this;
		}

		public Builder receipt(String receipt) {
			this.receipt = receipt;
			return this;
		}

		/**
		 * Each call makes a fresh result from the builder's current values; setting fields
		 * afterwards changes only the builder, not results already built.
		 */
		public TransactionResultData build() {
			return new TransactionResultData(this);
		}
	}
}

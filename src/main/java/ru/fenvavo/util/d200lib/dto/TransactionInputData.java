package ru.fenvavo.util.d200lib.dto;

/** A card operation to start: amount in minor units, ISO currency, operation type and request id. */
public class TransactionInputData {
	public static final int OPERATION_PAYMENT = 1;
	public static final int OPERATION_REFUND = 2;

	private final long amount;
	private final int currencyCode;
	private final int operationType;
	private final int requestId;

	public TransactionInputData(long amount, int currencyCode, int operationType, int requestId) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.operationType = operationType;
		this.requestId = requestId;
	}

	public long getAmount() {
		return amount;
	}

	public int getCurrencyCode() {
		return currencyCode;
	}

	public int getOperationType() {
		return operationType;
	}

	public int getRequestId() {
		return requestId;
	}
}

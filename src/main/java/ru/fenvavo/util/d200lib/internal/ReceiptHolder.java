package ru.fenvavo.util.d200lib.internal;

/** The receipt the terminal printed through its printer master calls. */
public class ReceiptHolder {
	private volatile String receipt = "";

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}
}

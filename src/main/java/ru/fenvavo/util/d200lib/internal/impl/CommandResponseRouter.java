package ru.fenvavo.util.d200lib.internal.impl;

import ru.fenvavo.util.d200lib.internal.InternalD200CallbackReceiver;
import ru.fenvavo.util.d200lib.internal.ReceiptHolder;
import ru.fenvavo.util.d200lib.internal.ResponseRouter;
import ru.fenvavo.util.d200lib.internal.impl.command.CommandResponseHandlingStrategy;
import ru.fenvavo.util.d200lib.internal.impl.command.GetReadyResponseHandlingStrategy;
import ru.fenvavo.util.d200lib.internal.impl.command.TransactionResponseHandlingStrategy;
import ru.fenvavo.util.d200lib.util.ByteUtils;

/**
 * Hands the terminal's reply to the command it answers: the command that is sent says which
 * strategy reads its reply.
 */
public class CommandResponseRouter implements ResponseRouter {
	/** Bytes 0 to 6: status, length of the rest (low byte first), three id bytes, flags (0x80: a reply). */
	public static final int HEADER_LENGTH = 7;
	public static final byte RESPONSE_FLAG = (byte) 0x80;

	private final InternalD200CallbackReceiver callbackReceiver;
	private final ReceiptHolder receiptHolder;
	private final CommandResponseHandlingStrategy informationStrategy;
	private final CommandResponseHandlingStrategy transactionStrategy;
	private volatile CommandResponseHandlingStrategy expected;

	public CommandResponseRouter(InternalD200CallbackReceiver callbackReceiver, ReceiptHolder receiptHolder) {
		this.callbackReceiver = callbackReceiver;
		this.receiptHolder = receiptHolder;
		informationStrategy = new GetReadyResponseHandlingStrategy(callbackReceiver);
		transactionStrategy = new TransactionResponseHandlingStrategy(callbackReceiver, receiptHolder);
	}

	/** A command message: the header, then the command code and its parameters. */
	public static byte[] commandMessage(byte code, byte[] params) {
		byte[] header = new byte[HEADER_LENGTH];
		System.arraycopy(ByteUtils.intToBytesReversed(params.length + 1), 0, header, 1, 2);
		return ByteUtils.concat(header, new byte[]{code}, params);
	}

	public void expectInformation() {
		expected = informationStrategy;
	}

	public void expectTransaction() {
		receiptHolder.setReceipt("");
		expected = transactionStrategy;
	}

	public void onConnectionLost() {
		callbackReceiver.onConnectionLost();
	}

	@Override
	public void handle(byte[] response) {
		CommandResponseHandlingStrategy strategy = expected;
		expected = null;
		if (strategy != null)
			strategy.handle(response);
	}
}

/*
 * Packs a TransactionInputData into the parameter block of command 0x02 and hands it to the
 * preparer, after arming the router for a transaction result.
 */
package ru.fenvavo.util.d200lib.command;

import ru.fenvavo.util.d200lib.dto.TransactionInputData;
import ru.fenvavo.util.d200lib.internal.impl.CommandResponseRouter;
import ru.fenvavo.util.d200lib.messaging.MessagePreparer;
import ru.fenvavo.util.d200lib.util.ByteUtils;

/**
 * Starts a card operation: amount in minor units (4 bytes), currency (2), operation (1) and request
 * id (4), each low byte first.
 */
public class StartTransactionCommand implements Command {
	public static final byte CODE = 0x02;

	private final TransactionInputData inputData;
	private final MessagePreparer messagePreparer;
	private final CommandResponseRouter router;

	public StartTransactionCommand(TransactionInputData inputData, MessagePreparer messagePreparer, CommandResponseRouter router) {
		this.inputData = inputData;
		this.messagePreparer = messagePreparer;
		this.router = router;
	}

	@Override
	public void execute() {
		router.expectTransaction();
		// Example: amount 15000 gives 98 3A 00 00, currency 643 gives 83 02, then the operation's
		// low byte and the request id's four bytes, 11 bytes in all. The amount is narrowed to
		// int, and only the currency's two low bytes are sent.
		byte[] params = ByteUtils.concat(
				ByteUtils.intToBytesReversed((int) inputData.getAmount()),
				ByteUtils.copy(ByteUtils.intToBytesReversed(inputData.getCurrencyCode()), 2),
				new byte[]{(byte) inputData.getOperationType()},
				ByteUtils.intToBytesReversed(inputData.getRequestId()));
		messagePreparer.prepareMessage(CommandResponseRouter.commandMessage(CODE, params));
	}
}

/*
 * Sends command 0x01 with an empty parameter block, leaving the framing to
 * CommandResponseRouter.commandMessage and MessagePreparer.
 */
package ru.fenvavo.util.d200lib.command;

import ru.fenvavo.util.d200lib.internal.impl.CommandResponseRouter;
import ru.fenvavo.util.d200lib.messaging.MessagePreparer;

/** Asks the terminal for its description (model, serial, software). */
public class GetInformationCommand implements Command {
	public static final byte CODE = 0x01;

	private final MessagePreparer messagePreparer;
	private final CommandResponseRouter router;

	public GetInformationCommand(MessagePreparer messagePreparer, CommandResponseRouter router) {
		this.messagePreparer = messagePreparer;
		this.router = router;
	}

	@Override
	public void execute() {
		// The router is armed before the message goes out, so a reply read on the working thread
		// is already expected.
		router.expectInformation();
		messagePreparer.prepareMessage(CommandResponseRouter.commandMessage(CODE, new byte[0]));
	}
}

package ru.fenvavo.util.d200lib.internal.impl;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import ru.fenvavo.util.d200lib.enums.D200SpecialSymbol;
import ru.fenvavo.util.d200lib.internal.D200MessageHandler;
import ru.fenvavo.util.d200lib.internal.ReceiptHolder;
import ru.fenvavo.util.d200lib.internal.impl.mastercall.MasterCallResponseRouter;
import ru.fenvavo.util.d200lib.messaging.MessageConsumer;
import ru.fenvavo.util.d200lib.messaging.MessagePreparer;
import ru.fenvavo.util.d200lib.util.Crc16;

/**
 * Decodes each frame (protocol mark, base64 of number, length, data and CRC), acknowledges it,
 * joins the frames of one message (numbers with the high bit set are followed by more) and routes
 * the message: replies to commands go to the command router, the terminal's own requests (master
 * calls) to the master call router.
 */
public class D200MessageHandlerImpl implements D200MessageHandler {
	private final MessageConsumer<String> messageConsumer;
	private final CommandResponseRouter commandResponseRouter;
	private final MasterCallResponseRouter masterCallResponseRouter;
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();

	public D200MessageHandlerImpl(MessagePreparer messagePreparer, MessageConsumer<String> messageConsumer,
								  CommandResponseRouter commandResponseRouter, ReceiptHolder receiptHolder) {
		this.messageConsumer = messageConsumer;
		this.commandResponseRouter = commandResponseRouter;
		this.masterCallResponseRouter = new MasterCallResponseRouter(messagePreparer, receiptHolder);
	}

	@Override
	public void onFrameReceived(String frame) {
		byte[] bytes;
		try {
			if (frame.isEmpty() || frame.charAt(0) != D200SpecialSymbol.NEW_PROTOCOL_MARK.getCode())
				throw new IllegalArgumentException("no protocol mark");
			bytes = Base64.decode(frame.substring(1), Base64.NO_WRAP);
			int length = bytes[1] & 0xFF;
			byte[] body = Arrays.copyOfRange(bytes, 0, 2 + length);
			if (!Arrays.equals(Crc16.calculateAsBytes(body), Arrays.copyOfRange(bytes, 2 + length, 4 + length)))
				throw new IllegalArgumentException("bad CRC");
		} catch (RuntimeException e) {
			Log.w("D200", "Frame refused: " + e.getMessage());
			messageConsumer.sendAck(false);
			return;
		}
		messageConsumer.sendAck(true);
		message.write(bytes, 2, bytes[1] & 0xFF);
		if ((bytes[0] & 0x80) != 0)
			return;
		byte[] complete = message.toByteArray();
		message.reset();
		if ((complete[6] & CommandResponseRouter.RESPONSE_FLAG) != 0)
			commandResponseRouter.handle(complete);
		else
			masterCallResponseRouter.handle(complete);
	}

	@Override
	public void onAck() {
		messageConsumer.sendNextPart();
	}

	@Override
	public void onNak() {
		messageConsumer.repeatLastMessageSending();
	}

	@Override
	public void onConnectionLost() {
		commandResponseRouter.onConnectionLost();
	}
}

/*
 * Answers a request for an unrecognized device with a 12-byte reply: byte 0 is 0xFC, byte 1 is 5,
 * byte 6 is 0x80, bytes 3 to 5 and byte 8 are echoed, and the rest stays zero.
 */
package ru.fenvavo.util.d200lib.internal.impl.mastercall;

import ru.fenvavo.util.d200lib.messaging.MessagePreparer;

public class MasterCallUnknownDeviceResponseHandlingStrategy implements MasterCallDeviceResponseHandlingStrategy {

	private final MessagePreparer messagePreparer;

	public MasterCallUnknownDeviceResponseHandlingStrategy(MessagePreparer messagePreparer) {
		this.messagePreparer = messagePreparer;
	}

	@Override
	public void handle(byte[] response) {
		byte[] stubbedResponse = new byte[12];
		stubbedResponse[0] = (byte) 0xFC;
		stubbedResponse[1] = 0x05;
		System.arraycopy(response, 3, stubbedResponse, 3, 3);
		stubbedResponse[6] = (byte) 0x80;
		stubbedResponse[8] = response[8];
		messagePreparer.prepareMessage(stubbedResponse);
	}
}

/*
 * Turns a "Get Ready" reply into device information by decoding everything after the first eight
 * bytes as text and handing it to the callback receiver.
 */
package ru.fenvavo.util.d200lib.internal.impl.command;

import ru.fenvavo.util.d200lib.dto.DeviceInformationData;
import ru.fenvavo.util.d200lib.internal.InternalD200CallbackReceiver;

/**
 * An <code>CommandResponseHandlingStrategy</code> implementation used to
 * handle "Get Ready" command response.
 */
public class GetReadyResponseHandlingStrategy implements CommandResponseHandlingStrategy {

	private final InternalD200CallbackReceiver callbackReceiver;

	public GetReadyResponseHandlingStrategy(InternalD200CallbackReceiver callbackReceiver) {
		this.callbackReceiver = callbackReceiver;
	}

	@Override
	public void handle(byte[] response) {
		// The reply must hold at least eight bytes or the String constructor throws; the bytes are
		// decoded with the platform default charset, unlike the CP866 conversion used for
		// transaction replies.
		callbackReceiver.onDeviceInformationReceived(new DeviceInformationData(new String(response, 8, response.length - 8)));
	}

}

package ru.fenvavo.util.d200lib;

import ru.fenvavo.util.d200lib.dto.DeviceInformationData;
import ru.fenvavo.util.d200lib.dto.TransactionResultData;

/**
 * The library caller's side: connection events and command results.
 */
public interface ExternalD200CallbackReceiver {
	void onConnected();

	void onConnectionError(String message);

	void onConnectionProcessInterrupted();

	void onDisconnected();

	/** The link to the terminal broke while connected. */
	void onConnectionLost();

	void onDeviceInformationReceived(DeviceInformationData data);

	void onTransactionCompleted(TransactionResultData data);
}

/*
 * Declares where the library's internal side reports device information, a finished transaction
 * and a lost link, and how the outside receiver is set.
 */
package ru.fenvavo.util.d200lib.internal;

import ru.fenvavo.util.d200lib.ExternalD200CallbackReceiver;
import ru.fenvavo.util.d200lib.dto.DeviceInformationData;
import ru.fenvavo.util.d200lib.dto.TransactionResultData;

public interface InternalD200CallbackReceiver {
	void setExternalCallbackReceiver(ExternalD200CallbackReceiver externalCallbackReceiver);

	void onDeviceInformationReceived(DeviceInformationData data);

	void onTransactionCompleted(TransactionResultData data);

	void onConnectionLost();
}

/*
 * Forwards results to the caller's receiver after telling the Invoker that the running command is
 * done. Each of the three result callbacks calls invoker.executionCompleted() first, then passes
 * the same data unchanged to whichever external receiver is current at that moment.
 */
package ru.fenvavo.util.d200lib.internal.impl;

import ru.fenvavo.util.d200lib.ExternalD200CallbackReceiver;
import ru.fenvavo.util.d200lib.command.Invoker;
import ru.fenvavo.util.d200lib.dto.DeviceInformationData;
import ru.fenvavo.util.d200lib.dto.TransactionResultData;
import ru.fenvavo.util.d200lib.internal.InternalD200CallbackReceiver;

/** Clears the execution mark on each result before handing it to the caller. */
public class InternalD200CallbackReceiverImpl implements InternalD200CallbackReceiver {
	private final Invoker invoker;
	/**
	 * Volatile, so a receiver set through the setter is seen by the next callback on any thread;
	 * if it is null, a callback throws after the Invoker has already been told.
	 */
	private volatile ExternalD200CallbackReceiver externalCallbackReceiver;

	public InternalD200CallbackReceiverImpl(Invoker invoker, ExternalD200CallbackReceiver externalCallbackReceiver) {
		this.invoker = invoker;
		this.externalCallbackReceiver = externalCallbackReceiver;
	}

	@Override
	public void setExternalCallbackReceiver(ExternalD200CallbackReceiver externalCallbackReceiver) {
		this.externalCallbackReceiver = externalCallbackReceiver;
	}

	@Override
	public void onDeviceInformationReceived(DeviceInformationData data) {
		invoker.executionCompleted();
		externalCallbackReceiver.onDeviceInformationReceived(data);
	}

	@Override
	public void onTransactionCompleted(TransactionResultData data) {
		invoker.executionCompleted();
		externalCallbackReceiver.onTransactionCompleted(data);
	}

	@Override
	public void onConnectionLost() {
		invoker.executionCompleted();
		externalCallbackReceiver.onConnectionLost();
	}
}

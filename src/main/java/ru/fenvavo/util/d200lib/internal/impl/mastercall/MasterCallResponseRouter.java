/*
 * Routes each master-call request by the device code in byte 8: LAN requests go to the host
 * connection strategy, printer requests to the receipt strategy, and everything else to the
 * unknown-device strategy. The three strategies are created once and share one MessagePreparer, so
 * the open host connection and the partly built receipt persist from one request to the next.
 */
package ru.fenvavo.util.d200lib.internal.impl.mastercall;

import ru.fenvavo.util.d200lib.internal.ReceiptHolder;
import ru.fenvavo.util.d200lib.internal.ResponseRouter;
import ru.fenvavo.util.d200lib.internal.impl.mastercall.enums.MasterCallDevice;
import ru.fenvavo.util.d200lib.messaging.MessagePreparer;

public class MasterCallResponseRouter implements ResponseRouter {

	public static final int DEVICE_CODE_POSITION = 8;

	private final MasterCallDeviceResponseHandlingStrategy lanResponseHandlingStrategy;
	private final MasterCallDeviceResponseHandlingStrategy printerResponseHandlingStrategy;
	private final MasterCallDeviceResponseHandlingStrategy unknownDeviceResponseHandlingStrategy;

	public MasterCallResponseRouter(MessagePreparer messagePreparer, ReceiptHolder receiptHolder) {
		this.lanResponseHandlingStrategy = new MasterCallLanResponseHandlingStrategy(messagePreparer);
		this.printerResponseHandlingStrategy = new MasterCallPrinterResponseHandlingStrategy(messagePreparer, receiptHolder);
		this.unknownDeviceResponseHandlingStrategy = new MasterCallUnknownDeviceResponseHandlingStrategy(messagePreparer);
	}

	@Override
	public void handle(byte[] response) {
		// Any code that is neither LAN nor PRINTER, including a null from getByCode, goes to the
		// unknown-device strategy.
		MasterCallDevice device = MasterCallDevice.getByCode(response[DEVICE_CODE_POSITION]);
		if (device == MasterCallDevice.LAN) {
			lanResponseHandlingStrategy.handle(response);
		} else if (device == MasterCallDevice.PRINTER) {
			printerResponseHandlingStrategy.handle(response);
		} else {
			unknownDeviceResponseHandlingStrategy.handle(response);
		}
	}
}

/*
 * Gathers the receipt text the terminal sends to its printer and acknowledges every OPEN, WRITE
 * and CLOSE request. Each WRITE appends one decoded line to a buffer. CLOSE stores the gathered
 * text in ReceiptHolder and starts a new buffer. OPEN is only acknowledged, and other instructions
 * get no reply.
 */
package ru.fenvavo.util.d200lib.internal.impl.mastercall;

import android.annotation.TargetApi;
import android.os.Build;

import java.nio.charset.Charset;

import ru.fenvavo.util.d200lib.internal.ReceiptHolder;
import ru.fenvavo.util.d200lib.internal.impl.mastercall.enums.MasterCallInstruction;
import ru.fenvavo.util.d200lib.messaging.MessagePreparer;
import ru.fenvavo.util.d200lib.util.ArrayUtils;

public class MasterCallPrinterResponseHandlingStrategy implements MasterCallDeviceResponseHandlingStrategy {

	private static final String WIN1251 = "windows-1251";
	/**
	 * Receipt text runs from byte 13 to the end of the request.
	 */
	private static final int RECEIPT_DATA_POSITION = 13;

	private StringBuilder terminalReceipt = new StringBuilder();
	private final MessagePreparer messagePreparer;
	private final ReceiptHolder receiptHolder;

	public MasterCallPrinterResponseHandlingStrategy(MessagePreparer messagePreparer, ReceiptHolder receiptHolder) {
		this.messagePreparer = messagePreparer;
		this.receiptHolder = receiptHolder;
	}

	@Override
	public void handle(byte[] response) {
		MasterCallInstruction instruction = MasterCallInstruction.getByCode(response[7]);
		switch (instruction) {
			case OPEN:
				returnStubbedAnswer(response);
				break;
			case WRITE:
				writeData(response);
				break;
			case CLOSE:
				closeConnection(response);
				break;
			default:
				break;
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void writeData(byte[] response) {
		// After trimming, a blank request still adds an empty line, because the newline is always
		// appended.
		String receiptLine = new String(ArrayUtils.fromCp866ToWin1251(ArrayUtils.copyOfRange(response, RECEIPT_DATA_POSITION, response.length)), Charset.forName(WIN1251)).trim();
		terminalReceipt.append(receiptLine).append("\n");
		returnStubbedAnswer(response);
	}

	private void closeConnection(byte[] response) {
		// Resetting the buffer keeps this receipt out of the next one.
		receiptHolder.setReceipt(terminalReceipt.toString());
		terminalReceipt = new StringBuilder();
		returnStubbedAnswer(response);
	}

	/**
	 * The acknowledgement leaves byte 0 at 0, sets byte 1 to 5 and byte 6 to 0x80, echoes bytes 3
	 * to 5 and byte 8, and leaves the rest zero.
	 */
	private void returnStubbedAnswer(byte[] response) {
		byte[] stubbedResponse = new byte[12];
		stubbedResponse[1] = 0x05;
		System.arraycopy(response, 3, stubbedResponse, 3, 3);
		stubbedResponse[6] = (byte) 0x80;
		stubbedResponse[8] = response[8];
		messagePreparer.prepareMessage(stubbedResponse);
	}
}

/*
 * Serves the terminal's LAN requests by opening, writing to, reading from and closing a host
 * connection through HostNetworkThread. handle chooses the action from byte 7. Each action builds
 * a 12-byte reply template that echoes bytes 0, 3 to 5 and 8, sets byte 1 to 5 and byte 6 to 0x80,
 * and hands it to the thread, which patches and sends it. OPEN replaces the held thread, and
 * WRITE, READ and CLOSE act on the latest one, so they need a prior OPEN.
 */
package ru.fenvavo.util.d200lib.internal.impl.mastercall;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.fenvavo.util.d200lib.internal.impl.mastercall.enums.MasterCallInstruction;
import ru.fenvavo.util.d200lib.messaging.MessagePreparer;

public class MasterCallLanResponseHandlingStrategy implements MasterCallDeviceResponseHandlingStrategy {

	/**
	 * The parameter length sits in bytes 10 and 11 in little-endian order, and the parameters
	 * start at byte 12.
	 */
	public static final int PARAMETERS_LENGTH_POSITION = 10;
	public static final int PARAMETERS_LENGTH_LENGTH = 2;
	public static final int PARAMETERS_POSITION = 12;
	private static final int IP_POSITION = 14;
	private static final int IP_LENGTH = 4;
	private static final int PORT_POSITION = 18;
	private static final int PORT_LENGTH = 2;
	private static final int DATA_TO_READ_LENGTH_LENGTH = 2;

	private HostNetworkThread hostNetworkThread;
	private final MessagePreparer messagePreparer;

	public MasterCallLanResponseHandlingStrategy(MessagePreparer messagePreparer) {
		this.messagePreparer = messagePreparer;
	}

	@Override
	public void handle(byte[] response) {
		// Instructions other than the four handled here get no reply.
		MasterCallInstruction instruction = MasterCallInstruction.getByCode(response[7]);
		switch (instruction) {
			case OPEN:
				openConnection(response);
				break;
			case WRITE:
				writeData(response);
				break;
			case READ:
				readData(response);
				break;
			case CLOSE:
				closeConnection(response);
				break;
			default:
				break;
		}
	}

	private void openConnection(byte[] response) {
		StringBuilder ip = new StringBuilder();
		// The four bytes 14 to 17 are written as unsigned decimals joined by dots.
		for (int i = IP_POSITION; i < IP_POSITION + IP_LENGTH; i++) {
			ip.append(response[i] & 0xFF);
			if (i != IP_POSITION + IP_LENGTH - 1) {
				ip.append(".");
			}
		}
		// The port is little-endian: bytes 0x90 0x1F give 144 + 31*256 = 8080.
		int port = (response[PORT_POSITION] & 0xFF) + ((response[PORT_POSITION + 1] & 0xFF) * 256);
		byte[] responseWithoutCode = new byte[12];
		responseWithoutCode[0] = response[0];
		responseWithoutCode[1] = 0x05;
		responseWithoutCode[2] = 0x00;
		System.arraycopy(response, 3, responseWithoutCode, 3, 3);
		responseWithoutCode[6] = (byte) 0x80;
		responseWithoutCode[8] = response[8];
		// Connecting happens on the new thread, whose run sends the OPEN reply. The field then
		// refers only to this newest thread.
		hostNetworkThread = new HostNetworkThread(ip.toString(), port, messagePreparer, responseWithoutCode);
		hostNetworkThread.start();
	}

	private void writeData(byte[] response) {
		byte[] responseWithoutCodeAndData = new byte[12];
		responseWithoutCodeAndData[0] = response[0];
		responseWithoutCodeAndData[1] = 0x05;
		responseWithoutCodeAndData[2] = 0x00;
		System.arraycopy(response, 3, responseWithoutCodeAndData, 3, 3);
		responseWithoutCodeAndData[6] = (byte) 0x80;
		responseWithoutCodeAndData[8] = response[8];
		// The unsigned length is clamped to the bytes actually present after byte 12. For example,
		// a claimed 500 in a 212-byte request becomes 200.
		int dataToWriteLength = ByteBuffer.wrap(response, PARAMETERS_LENGTH_POSITION, PARAMETERS_LENGTH_LENGTH).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
		dataToWriteLength = Math.min(dataToWriteLength, Math.max(0, response.length - PARAMETERS_POSITION));
		byte[] dataToWrite = new byte[dataToWriteLength];
		System.arraycopy(response, PARAMETERS_POSITION, dataToWrite, 0, dataToWriteLength);
		hostNetworkThread.setResponseWithoutCodeAndData(responseWithoutCodeAndData);
		hostNetworkThread.write(dataToWrite);
	}

	private void readData(byte[] response) {
		byte[] responseWithoutCodeAndData = new byte[12];
		responseWithoutCodeAndData[0] = response[0];
		responseWithoutCodeAndData[1] = 0x05;
		responseWithoutCodeAndData[2] = 0x00;
		System.arraycopy(response, 3, responseWithoutCodeAndData, 3, 3);
		responseWithoutCodeAndData[6] = (byte) 0x80;
		responseWithoutCodeAndData[8] = response[8];
		// The read size is the first parameter, bytes 12 and 13, taken as unsigned; 0 allocates an
		// empty buffer.
		int maxLength = ByteBuffer.wrap(response, PARAMETERS_POSITION, DATA_TO_READ_LENGTH_LENGTH).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
		hostNetworkThread.setResponseWithoutCodeAndData(responseWithoutCodeAndData);
		hostNetworkThread.read(maxLength);
	}

	private void closeConnection(byte[] response) {
		byte[] responseWihoutCode = new byte[12];
		responseWihoutCode[0] = response[0];
		responseWihoutCode[1] = 0x05;
		responseWihoutCode[2] = 0x00;
		System.arraycopy(response, 3, responseWihoutCode, 3, 3);
		responseWihoutCode[6] = (byte) 0x80;
		responseWihoutCode[8] = response[8];
		// close answers from responseWithoutCode, so that template is the one replaced here.
		hostNetworkThread.setResponseWithoutCode(responseWihoutCode);
		hostNetworkThread.close();
	}
}

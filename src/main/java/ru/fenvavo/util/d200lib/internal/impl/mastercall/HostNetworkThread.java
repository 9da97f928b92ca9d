/*
 * Holds one TCP connection to a host on the terminal's behalf and answers each step with a copy of
 * a reply header template. run opens a non-blocking SocketChannel and spins until the connection
 * completes. write, read and close then use that channel on the calling thread. Each step passes
 * its reply to MessagePreparer: on success bytes 0 and 7 are cleared, and on IOException the
 * template goes out unchanged. run must finish connecting before the other calls touch
 * socketChannel, and write and read also need setResponseWithoutCodeAndData first.
 */
package ru.fenvavo.util.d200lib.internal.impl.mastercall;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import ru.fenvavo.util.d200lib.messaging.MessagePreparer;
import ru.fenvavo.util.d200lib.util.ByteUtils;

public class HostNetworkThread extends Thread {

	/**
	 * Added to the byte count to form the length in bytes 1 and 2; for example, 10 bytes read
	 * gives 15.
	 */
	private static final int RESERVED_DATA_LENGTH = 5;
	private static final int RESPONSE_CODE_POSITION = 7;

	private SocketChannel socketChannel;
	private final String serverIp;
	private final int serverPort;

	private byte[] responseWithoutCode;
	private byte[] responseWithoutCodeAndData;
	private final MessagePreparer messagePreparer;

	public HostNetworkThread(String serverIp, int serverPort, MessagePreparer messagePreparer, byte[] responseWithoutCode) {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.messagePreparer = messagePreparer;
		this.responseWithoutCode = responseWithoutCode;
	}

	public void setResponseWithoutCode(byte[] responseWithoutCode) {
		this.responseWithoutCode = responseWithoutCode;
	}

	public void setResponseWithoutCodeAndData(byte[] responseWithoutCodeAndData) {
		this.responseWithoutCodeAndData = responseWithoutCodeAndData;
	}

	@Override
	public void run() {
		try {
			socketChannel = SocketChannel.open();
			socketChannel.configureBlocking(false);
			socketChannel.connect(new InetSocketAddress(serverIp, serverPort));
			// finishConnect throws if the connection fails, and the catch below then sends the
			// unpatched template.
			while (!socketChannel.finishConnect()) {
				//noop
			}
			// Patching a clone leaves the template intact for the failure path.
			byte[] response = responseWithoutCode.clone();
			response[0] = 0x00;
			response[RESPONSE_CODE_POSITION] = 0x00;
			messagePreparer.prepareMessage(response);
		} catch (Exception e) {
			messagePreparer.prepareMessage(responseWithoutCode);
		}
	}

	public void write(byte[] data) {
		try {
			byte[] response;
			if (data.length > 0) {
				// A non-blocking write may send only part of the buffer, so the loop repeats until
				// nothing remains.
				ByteBuffer buffer = ByteBuffer.allocate(data.length);
				((Buffer) buffer).clear();
				buffer.put(data);
				((Buffer) buffer).flip();
				while (buffer.hasRemaining()) {
					socketChannel.write(buffer);
				}
				// The success reply extends the template by two bytes: bytes 10 and 11 hold 2,
				// bytes 1 and 2 hold 7, and bytes 12 and 13 hold the count written. Writing 300
				// bytes puts 300 there.
				response = new byte[responseWithoutCodeAndData.length + 2];
				System.arraycopy(responseWithoutCodeAndData, 0, response, 0, responseWithoutCodeAndData.length);
				response[0] = 0x00;
				response[RESPONSE_CODE_POSITION] = 0x00;
				System.arraycopy(ByteUtils.intToBytesReversed(2), 0, response, 10, 2);
				System.arraycopy(ByteUtils.intToBytesReversed(7), 0, response, 1, 2);
				System.arraycopy(ByteUtils.intToBytesReversed(data.length), 0, response, 12, 2);
			} else {
				response = responseWithoutCode.clone();
				response[0] = 0x00;
				response[RESPONSE_CODE_POSITION] = 0x00;
			}
			messagePreparer.prepareMessage(response);
		} catch (IOException e) {
			messagePreparer.prepareMessage(responseWithoutCode);
		}
	}

	public void read(int maxLength) {
		// A single non-blocking read may return 0, or -1 at end of stream; either way the header
		// alone is sent.
		ByteBuffer buffer = ByteBuffer.allocate(maxLength);
		try {
			int numRead = socketChannel.read(buffer);
			byte[] response;
			if (numRead > 0) {
				byte[] data = new byte[numRead];
				System.arraycopy(buffer.array(), 0, data, 0, numRead);
				response = new byte[responseWithoutCodeAndData.length + numRead];
				System.arraycopy(responseWithoutCodeAndData, 0, response, 0, responseWithoutCodeAndData.length);
				response[0] = 0x00;
				response[RESPONSE_CODE_POSITION] = 0x00;
				// With 40 bytes read, bytes 10 and 11 hold 40, bytes 1 and 2 hold 45, and the data
				// starts at byte 12, giving a 52-byte reply.
				System.arraycopy(ByteUtils.intToBytesReversed(numRead), 0, response, 10, 2);
				System.arraycopy(ByteUtils.intToBytesReversed(numRead + RESERVED_DATA_LENGTH), 0, response, 1, 2);
				System.arraycopy(data, 0, response, 12, numRead);
			} else {
				response = responseWithoutCodeAndData.clone();
				response[0] = 0x00;
				response[RESPONSE_CODE_POSITION] = 0x00;
			}
			messagePreparer.prepareMessage(response);
		} catch (IOException e) {
			messagePreparer.prepareMessage(responseWithoutCodeAndData);
		}
	}

	public void close() {
		try {
			socketChannel.close();
			byte[] response = responseWithoutCode.clone();
			response[0] = 0x00;
			response[RESPONSE_CODE_POSITION] = 0x00;
			messagePreparer.prepareMessage(response);
		} catch (IOException e) {
			messagePreparer.prepareMessage(responseWithoutCode);
		}
	}
}

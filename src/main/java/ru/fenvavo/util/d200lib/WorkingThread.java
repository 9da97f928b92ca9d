/*
 * Runs a blocking read loop over the terminal's input stream. Bytes between STX and ETX are
 * collected into an ASCII frame for the message handler, lone ACK and NAK bytes are reported, and
 * anything else outside a frame is dropped. write can be called from other threads.
 * closeConnection sets closed, so an end of stream or I/O error afterwards is not reported as a
 * lost connection.
 */
package ru.fenvavo.util.d200lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.fenvavo.util.d200lib.enums.D200SpecialSymbol;
import ru.fenvavo.util.d200lib.internal.D200MessageHandler;

/**
 * Reads the terminal's byte stream: ACK and NAK bytes, and frames from STX to ETX, each handed to
 * the message handler; writes what the library sends.
 */
public class WorkingThread extends Thread {
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final D200MessageHandler messageHandler;
	private volatile boolean closed;

	public WorkingThread(InputStream inputStream, OutputStream outputStream, D200MessageHandler messageHandler) {
		super("D200WorkingThread");
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.messageHandler = messageHandler;
	}

	@Override
	public void run() {
		// Null means the loop is outside a frame.
		ByteArrayOutputStream frame = null;
		try {
			int b;
			// closed is checked once per byte, so the loop stops at the next byte read, at end of
			// stream or on a read error.
			while (!closed && (b = inputStream.read()) != -1) {
				// Inside a frame every byte but ETX is data, a second STX included.
				if (frame != null) {
					if (b == D200SpecialSymbol.ETX.getCode()) {
						// ETX is not kept; e.g. STX 'A' 'B' ETX delivers "AB".
						messageHandler.onFrameReceived(frame.toString("US-ASCII"));
						frame = null;
					} else {
						frame.write(b);
					}
				} else if (b == D200SpecialSymbol.STX.getCode()) {
					frame = new ByteArrayOutputStream();
				} else if (b == D200SpecialSymbol.ACK.getCode()) {
					messageHandler.onAck();
				} else if (b == D200SpecialSymbol.NAK.getCode()) {
					messageHandler.onNak();
				}
			}
			if (!closed)
				messageHandler.onConnectionLost();
		} catch (IOException e) {
			if (!closed)
				messageHandler.onConnectionLost();
		}
	}

	/**
	 * Synchronized so two senders' bytes never interleave; a failed write counts as a lost link
	 * unless closing.
	 */
	public synchronized void write(byte[] data) {
		try {
			outputStream.write(data);
			outputStream.flush();
		} catch (IOException e) {
			if (!closed)
				messageHandler.onConnectionLost();
		}
	}

	public void closeConnection() {
		closed = true;
		interrupt();
	}
}

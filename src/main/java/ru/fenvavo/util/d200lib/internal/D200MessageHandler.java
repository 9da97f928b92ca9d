package ru.fenvavo.util.d200lib.internal;

/** The incoming side: frames, ACK/NAK of the frames sent, and a broken link. */
public interface D200MessageHandler {
	void onFrameReceived(String frame);

	void onAck();

	void onNak();

	void onConnectionLost();
}

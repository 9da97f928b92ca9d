package ru.fenvavo.util.d200lib.messaging;

import ru.fenvavo.util.d200lib.WorkingThread;

/** Sends the queued frames to the terminal, the next one on each ACK, the last one again on NAK. */
public interface MessageConsumer<T> {
	void setWorkingThread(WorkingThread workingThread);

	void setMessageQueue(MessageQueue<T> messageQueue);

	void repeatLastMessageSending();

	void sendNextPart();

	/** Answers a frame received: ACK when it was whole, NAK otherwise. */
	void sendAck(boolean ok);
}

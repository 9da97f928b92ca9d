/*
 * Writes queued frames and single ACK or NAK bytes to the WorkingThread. As a queue observer, it
 * sends the next unsent message on each add. setWorkingThread and setMessageQueue must both be
 * called before anything is sent.
 */
package ru.fenvavo.util.d200lib.messaging.impl;

import ru.fenvavo.util.d200lib.WorkingThread;
import ru.fenvavo.util.d200lib.enums.D200SpecialSymbol;
import ru.fenvavo.util.d200lib.messaging.MessageConsumer;
import ru.fenvavo.util.d200lib.messaging.MessageQueue;
import ru.fenvavo.util.d200lib.messaging.QueueStateObserver;

public class MessageConsumerImpl implements MessageConsumer<String>, QueueStateObserver {

    private WorkingThread workingThread;
    private MessageQueue<String> messageQueue;

    @Override
    public void setWorkingThread(WorkingThread workingThread) {
        this.workingThread = workingThread;
    }

    @Override
    public void setMessageQueue(MessageQueue<String> messageQueue) {
        this.messageQueue = messageQueue;
    }

    @Override
    public void repeatLastMessageSending() {
        // Resends the message most recently taken by sendNextPart, leaving the queue position
        // unchanged.
        workingThread.write(messageQueue.getLastMessage().getBytes());
    }

    @Override
    public void sendNextPart() {
        // Null means every queued message was already sent, so nothing is written.
        final String message = messageQueue.getNextMessage();
        if(message != null) {
            workingThread.write(message.getBytes());
        }
    }

    @Override
    public void sendAck(boolean ok) {
        workingThread.write(new byte[]{(ok ? D200SpecialSymbol.ACK : D200SpecialSymbol.NAK).getCode()});
    }

    @Override
    public void onMessageAdded() {
        sendNextPart();
    }

}

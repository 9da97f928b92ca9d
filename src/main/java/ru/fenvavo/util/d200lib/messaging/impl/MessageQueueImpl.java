/*
 * Keeps every added message in a list with a pointer to the next one to send. Messages are not
 * removed when read, so getLastMessage can repeat the previous one and goToHead can replay from
 * the start. Each add call notifies every observer once, however many messages it adds.
 */
package ru.fenvavo.util.d200lib.messaging.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.fenvavo.util.d200lib.messaging.MessageQueue;
import ru.fenvavo.util.d200lib.messaging.QueueStateObserver;

public class MessageQueueImpl implements MessageQueue<String> {

    private final List<String> messageQueue = new ArrayList<String>();
    private AtomicInteger pointer = new AtomicInteger();

    private List<QueueStateObserver> observers = new ArrayList<QueueStateObserver>();

    @Override
    public void addMessage(String message) {
        messageQueue.add(message);
        for(QueueStateObserver o : observers) {
            o.onMessageAdded();
        }
    }

    @Override
    public void addMessages(String... messages) {
        messageQueue.addAll(Arrays.asList(messages));
        for(QueueStateObserver o : observers) {
            o.onMessageAdded();
        }
    }

    @Override
    public String getNextMessage() {
        // Returns null once the pointer reaches the end, leaving the pointer unchanged.
        if(pointer.get() >= messageQueue.size()) {
            return null;
        }
        return messageQueue.get(pointer.getAndIncrement());
    }

    @Override
    public String getLastMessage() {
        // Steps back to the message last returned by getNextMessage, then forward again. At least
        // one getNextMessage must have run since goToHead or clearQueue, or the index is -1 and
        // get throws.
        String lastMessage = messageQueue.get(pointer.decrementAndGet());
        pointer.incrementAndGet();
        return lastMessage;
    }

    @Override
    public void goToHead() {
        pointer.set(0);
    }

    @Override
    public void clearQueue() {
        messageQueue.clear();
        goToHead();
    }

    @Override
    public void subscribeObserver(QueueStateObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(QueueStateObserver observer) {
        observers.remove(observer);
    }
}

/*
 * Declares a message queue read in order, with a way back to its head and observers told of
 * additions.
 */
package ru.fenvavo.util.d200lib.messaging;

public interface MessageQueue<T> {
	void addMessage(T message);

	void addMessages(T... messages);

	T getNextMessage();

	T getLastMessage();

	void goToHead();

	void clearQueue();

	void subscribeObserver(QueueStateObserver observer);

	void removeObserver(QueueStateObserver observer);
}

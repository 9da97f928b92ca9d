/*
 * Declares the callback a queue makes when a message is added.
 */
package ru.fenvavo.util.d200lib.messaging;

public interface QueueStateObserver {
	void onMessageAdded();
}

/*
 * Reads the reply to one kind of command from the message bytes.
 */
package ru.fenvavo.util.d200lib.internal.impl.command;

public interface CommandResponseHandlingStrategy {
	void handle(byte[] response);
}

/*
 * Declares one entry point that dispatches a whole message's bytes.
 */
package ru.fenvavo.util.d200lib.internal;

public interface ResponseRouter {
	void handle(byte[] response);
}

/*
 * Handles one kind of request the terminal sends, given its bytes.
 */
package ru.fenvavo.util.d200lib.internal.impl.mastercall;

public interface MasterCallDeviceResponseHandlingStrategy {
	void handle(byte[] response);
}

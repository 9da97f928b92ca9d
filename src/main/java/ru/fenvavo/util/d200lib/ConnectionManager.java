/*
 * Opens and closes a terminal link over a given Bluetooth device.
 */
package ru.fenvavo.util.d200lib;

import android.bluetooth.BluetoothDevice;

public interface ConnectionManager {
	void connect(BluetoothDevice btDevice);

	void disconnect();

	boolean isConnected();
}

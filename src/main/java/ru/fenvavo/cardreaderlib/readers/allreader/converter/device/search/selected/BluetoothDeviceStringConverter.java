/*
 * Labels a BluetoothDevice as its address and name joined by a hyphen, so an unnamed device reads
 * as its address followed by "-null"; the backward direction always returns null.
 */
package ru.fenvavo.cardreaderlib.readers.allreader.converter.device.search.selected;

import android.bluetooth.BluetoothDevice;

import com.google.common.base.Converter;

public class BluetoothDeviceStringConverter extends
		Converter<BluetoothDevice, String> {
	@Override
	protected String doForward(BluetoothDevice device) {
		return device.getAddress() + "-" + device.getName();
	}

	@Override
	protected BluetoothDevice doBackward(String value) {
		return null;
	}


}

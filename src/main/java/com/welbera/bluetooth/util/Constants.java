/*
 * Integer request codes and custom action strings for connect, disconnect and enable-Bluetooth
 * requests.
 */
package com.welbera.bluetooth.util;

public class Constants {
	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;
	
	//自定义Action
	public static final String CONNECT_REQUEST_ACTION = "CONNECT_REQUEST_ACTION";
	public static final String DISCONNECT_REQUEST_ACTION = "DISCONNECT_REQUEST_ACTION";
	
}

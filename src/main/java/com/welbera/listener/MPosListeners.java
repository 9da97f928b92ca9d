/*
 * Groups callback interfaces for device search, start and stop. The search and start listeners
 * inherit onFail(code, err) from OnFailListener, and the start listener also inherits onSucc from
 * onSuccListener.
 */
package com.welbera.listener;

public interface MPosListeners {
	public interface StartSearchListener extends OnFailListener {
		//搜索出来的设备
		public void onDiscoverOneDevice(String deviceName, String deviceMAC);
		//没搜索出来蓝牙设备
		public void onDiscoverComplete();
	}
	
	public interface StartBluetoothListener extends onSuccListener, OnFailListener {
	}
	
	public interface StopBluetoothListener {
		public void onStopSucc();
	}
	
	public interface StopSearchListener {
		public void onStopSucc();
	}
	
	public interface OnFailListener {
		public void onFail(int code,String err);
	}
	
	public interface onSuccListener {
		public void onSucc();
	}
}

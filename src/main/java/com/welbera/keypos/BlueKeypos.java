/*
 * Runs one request-and-reply exchange at a time with a Bluetooth keypad device through the shared
 * BluetoothManager instance. A state flag behind synchronized accessors is set to BUSY for each
 * exchange and restored to IDLE in a finally block, so an overlapping call gets a StateException.
 * Each exchange sends cmd.onSend(), waits for a reply up to the given number of seconds, and hands
 * the reply to cmd.onReceive(). A missing reply becomes a TimeoutException or a CommException. A
 * reply error code of 0xCCFF makes the command go out once more, and execute sends a wake command
 * first.
 */
package com.welbera.keypos;

import android.content.Context;
import android.util.Log;

import com.welbera.api.util.SDKMessage;
import com.welbera.bluetooth.BluetoothManager;
import com.welbera.bluetooth.exception.CommException;
import com.welbera.bluetooth.exception.StateException;
import com.welbera.bluetooth.exception.TimeoutException;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.MyCommandException;
import com.welbera.listener.MPosListeners;

public class BlueKeypos {

	/**
	 * Cleared to null at the start of executeWake and executeWithoutWake; callers read it through
	 * getRetData.
	 */
	private byte[] retdata = null;

	public final int IDLE = 0;
	public final int BUSY = 1;
	/**
	 * Only IDLE and BUSY are used; every execute variant checks for IDLE before claiming BUSY.
	 */
	private int state = IDLE; // POS空闲状态
	public final int STA_SUCCESS = 0x9000;
	private Context context;

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int state) {
		this.state = state;
	}

	public BlueKeypos(Context context) {
		this.context = context;

	}

	/**
	 * Blocking connect through the manager's synchronous start, passing an empty string as the
	 * first argument; the returned flag comes straight from the manager.
	 */
	public boolean connectDevice(String bluetoothAddress) {
		return BluetoothManager.getInstance(context).startBluetoothSync("",bluetoothAddress);
	}

	/**
	 * Asynchronous connect; the outcome goes to the listener instead of being returned.
	 */
	public void connectDevice(String bluetoothAddress,
			MPosListeners.StartBluetoothListener listener) {
		BluetoothManager.getInstance(context).startBluetooth("",bluetoothAddress, listener);
	}

	public boolean disconnectDevice() {
		return BluetoothManager.getInstance(context).stopBluetoothSync();
	}

	public void exit() {
	}

	/**
	 * Second attempt after a 0xCCFF reply. Unlike the other variants it catches neither
	 * MyCommandException nor ContinueException, so another 0xCCFF reply is thrown to the caller
	 * rather than retried, which limits the retry to one.
	 */
	private byte[] reExecute(Command cmd, int timeout_s) throws CommException, ContinueException, MyCommandException {
		if (getState() != IDLE) {
			throw new StateException();
		}
		setState(BUSY);
		byte[] data;
		try {
			boolean isSuccess = BluetoothManager.getInstance(context).bluetoothSend(cmd.onSend());
			if (!isSuccess) {
    			throw new CommException(CommException.BLUETOOTH_SEND_FAIL);
			}
			// The timeout is given in seconds and converted to milliseconds, for example 5 becomes
			// 5000.
			byte[] receiveData = BluetoothManager.getInstance(context).bluetoothRecv(timeout_s*1000);
			if (receiveData == null) {
	            String errMsg = BluetoothManager.getInstance(context).getBluetoothErrMsg();
	            Log.d("Bluetooth", "Receive Error:"+errMsg);
	            // Only the read-timeout message maps to TimeoutException; any other null result is
	            // reported as a generic receive failure.
	            if(SDKMessage.BT_READ_TIMEOUT.equals(errMsg)){
		            throw new TimeoutException();
	            }
	            throw new CommException(CommException.BLUETOOTH_RECEIVE_FAIL);
			}

			data = cmd.onReceive(receiveData);
		} finally {
			setState(IDLE);
		}
		return data;
	}
	public byte[] execute(Command cmd, int timeout_s) throws CommException, MyCommandException, ContinueException {
		try
		{
			// A wake exchange with a 3-second timeout runs first, and any failure is only printed.
			// Because it resets the flag to IDLE itself, the busy check below still sees IDLE
			// unless another caller holds the flag.
			executeWake(3);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (getState() != IDLE) {
			throw new StateException();
		}
		setState(BUSY);
		byte[] data;
		try {
			boolean isSuccess = BluetoothManager.getInstance(context).bluetoothSend(cmd.onSend());
			if (!isSuccess) {
    			throw new CommException(CommException.BLUETOOTH_SEND_FAIL);
			}
			byte[] receiveData = BluetoothManager.getInstance(context).bluetoothRecv(timeout_s*1000);
			if (receiveData == null) {
	            String errMsg = BluetoothManager.getInstance(context).getBluetoothErrMsg();
	            Log.d("Bluetooth", "Receive Error:"+errMsg);
	            if(SDKMessage.BT_READ_TIMEOUT.equals(errMsg)){
		            throw new TimeoutException();
	            }
	            throw new CommException(CommException.BLUETOOTH_RECEIVE_FAIL);
			}

			try {
				data = cmd.onReceive(receiveData);
			} catch (MyCommandException e) {
				// 0xCCFF: the command is sent once more
				if(e.getErrorCode() == 0xCCFF){
					// The flag must drop back to IDLE here, because reExecute refuses to run while
					// BUSY.
					setState(IDLE);
					data = reExecute(cmd, timeout_s);
				}
				else {
					// Other error codes are rethrown as a new MyCommandException that carries only
					// the code; a ContinueException passes through to the caller.
					throw new MyCommandException(e.getErrorCode());
				}
			}
		} finally {
			setState(IDLE);
		}
		return data;
	}


	/**
	 * Sends a WakeDevice command and returns its parsed reply; a ContinueException from parsing is
	 * printed and the method returns null.
	 */
	public byte[] executeWake(int timeout_s)throws CommException, MyCommandException, ContinueException {
		Log.i("BlueKeypos", "executeWake");
		byte[] data = null;
		WakeDevice cmd = new WakeDevice();


		if (getState() != IDLE) {
			throw new StateException();
		}
		setState(BUSY);
		setRetData(null);
		try {
			boolean isSuccess = BluetoothManager.getInstance(context).bluetoothSend(cmd.onSend());
			if (!isSuccess) {
    			throw new CommException(CommException.BLUETOOTH_SEND_FAIL);
			}
			byte[] receiveData = BluetoothManager.getInstance(context).bluetoothRecv(timeout_s*1000);
			if (receiveData == null) {
	            String errMsg = BluetoothManager.getInstance(context).getBluetoothErrMsg();
	            Log.d("Bluetooth", "Receive Error:"+errMsg);
	            if(SDKMessage.BT_READ_TIMEOUT.equals(errMsg)){
		            throw new TimeoutException();
	            }
	            throw new CommException(CommException.BLUETOOTH_RECEIVE_FAIL);
			}


			try {
				data = cmd.onReceive(receiveData);
			} catch (MyCommandException e) {
				if(e.getErrorCode() == 0xCCFF){
					setState(IDLE);
					data = reExecute(cmd, timeout_s);
				}
				else {
					throw new MyCommandException(e.getErrorCode());
				}
			} catch (ContinueException e) {
				e.printStackTrace();
			}

		} finally {
			setState(IDLE);
		}
		return data;
	}

	/**
	 * Same exchange as execute but without the wake step; as in executeWake, a ContinueException
	 * from onReceive is swallowed and null is returned.
	 */
	public byte[] executeWithoutWake(Command cmd, int timeout_s) throws CommException,  ContinueException, MyCommandException {
		byte[] data = null;

		if (getState() != IDLE) {
			throw new StateException();
		}
		setState(BUSY);
		setRetData(null);
		try {
			boolean isSuccess = BluetoothManager.getInstance(context).bluetoothSend(cmd.onSend());
			if (!isSuccess) {
    			throw new CommException(CommException.BLUETOOTH_SEND_FAIL);
			}
			byte[] receiveData = BluetoothManager.getInstance(context).bluetoothRecv(timeout_s*1000);
			if (receiveData == null) {
	            String errMsg = BluetoothManager.getInstance(context).getBluetoothErrMsg();
	            Log.d("Bluetooth", "Receive Error:"+errMsg);
	            if(SDKMessage.BT_READ_TIMEOUT.equals(errMsg)){
		            throw new TimeoutException();
	            }
	            throw new CommException(CommException.BLUETOOTH_RECEIVE_FAIL);
			}


			try {
				data = cmd.onReceive(receiveData);
			}
			catch (MyCommandException e) {
				if(e.getErrorCode() == 0xCCFF){
					setState(IDLE);
					data = reExecute(cmd, timeout_s);
				}
				else {

					throw new MyCommandException(e.getErrorCode());
				}
			}
			catch (ContinueException e) {


				e.printStackTrace();
			}

		} finally {
			setState(IDLE);
		}
		return data;

	}


	public void setRetData(byte[] data) {
		retdata = data;
	}

	public byte[] getRetData() {
		return retdata;
	}

}

/*
 * Manages a single RFCOMM link to one Bluetooth device through a process-wide singleton. It covers
 * discovering devices, connecting (pairing first when a connect fails on an unpaired device),
 * writing framed requests, reading framed replies and closing the link. Discovery results, bond
 * changes and disconnects arrive through three broadcast receivers, which call back into the
 * listeners and shared fields held here. The socket, its streams, isConnected, mDeviceIdentifier
 * and errCode/errMsg are shared by the public methods, by the worker threads that startBluetooth
 * and stopBluetooth start, and by those receivers. A usual call order is startBluetooth or
 * startBluetoothSync, then bluetoothSend followed by bluetoothRecv, then stopBluetooth or
 * stopBluetoothSync; failures are read back with getBluetoothErrMsg and getBluetoothErrCode.
 */
package com.welbera.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.welbera.api.util.LogUtil;
import com.welbera.api.util.Util;
import com.welbera.bluetooth.exception.CommException;
import com.welbera.keypos.BluetoothSend;
import com.welbera.listener.MPosListeners;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class BluetoothManager {
	/**
	 * Set by startSearch; BTBroadcastReceiver calls it for each found device and once when
	 * discovery finishes.
	 */
	private MPosListeners.StartSearchListener	mListener;
	/**
	 * Adapter used by the discovery path; BTBroadcastReceiver restarts discovery on it when the
	 * adapter state changes.
	 */
	private BluetoothAdapter	mBtAdapter;
	private BTBroadcastReceiver	mReceiver;
	/**
	 * Created with the instance, set to null by the stop methods once they unregister it, and
	 * created again by registerDeviceStateRecviver on the next successful connect.
	 */
	private BTConnectionBroadcastReceiver	mConnectionReceiver = new BTConnectionBroadcastReceiver();
	private BondBroadcastReceiver mBondReceiver;
	/**
	 * Connected RFCOMM socket, where null means no link; written by startBluetoothSync and by
	 * BondBroadcastReceiver after pairing, and cleared by the stop methods.
	 */
	private BluetoothSocket		socket;
	/**
	 * Streams are fetched again from the socket on every send and receive and cached here; only
	 * stopBluetoothSync closes and clears them.
	 */
	private InputStream			socketIn	= null;
	private OutputStream		socketOut	= null;
	private static volatile BluetoothManager mInstance;
	private Context mConext;
	/**
	 * Kept in a field because BondBroadcastReceiver reports the connect that follows pairing to
	 * it, after startBluetooth's thread has already finished.
	 */
	private MPosListeners.StartBluetoothListener startBluetoothListener;
	/**
	 * Service UUID used to open the RFCOMM socket on both connect paths.
	 */
	private final static UUID	CUSTOM_UUID		= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Several failure paths set only errMsg, so errCode can still hold the code of an earlier
	 * failure; a successful connect or send clears errMsg but leaves errCode as it was.
	 */
	private int	errCode;
	private String	errMsg			= "";
	private boolean isConnected = false;
	private String mDeviceName = "";
	/**
	 * Address of the target device; compared with equals in startBluetoothSync and
	 * isBTConnected(String), and case-insensitively in BTConnectionBroadcastReceiver. Both stop
	 * methods reset it to empty.
	 */
	private String mDeviceIdentifier = "";
	/**
	 * True while bluetoothRecv waits for or reads a reply; bluetoothSend refuses to write while it
	 * is set, unless resetFlag is true.
	 */
	private boolean isBusy = false;
	/**
	 * Last reply parsed by bluetoothRecv, or whatever setResponseData stored last.
	 */
	public byte[] recvData = null;
	/**
	 * Set when bluetoothRecv finishes parsing a reply, cleared at the start of every
	 * bluetoothSend, and consumed once by getResetReturn.
	 */
	private boolean isResetSuccess = false;
	/**
	 * When true, bluetoothSend skips its busy check.
	 */
	private boolean resetFlag = false;
	private Hashtable<String,byte[]> mResponseData;

	/**
	 * 复位状态
	 * @see BluetoothManager#getResetState(int)
	 */
	public enum ResetState {
		/**
		 *	描述复位状态超时
		 */
		Timeout,
		/**
		 *	描述复位状态成功
		 */
		Success,
	}
	
	/**
	 * Keeps the application context, so the singleton does not hold on to an Activity passed in by
	 * a caller.
	 */
	private BluetoothManager(Context context) {
		mConext = context.getApplicationContext();
	}
	/**
	 * Creates the instance on first use; the context passed to any later call is ignored.
	 */
	public static BluetoothManager getInstance(Context context){
		if (mInstance == null) {
			mInstance = new BluetoothManager(context);
		}
		return mInstance;
	}

	/**
	 * When there is no link, records 61444 ("device is not connected") and returns null.
	 */
	public BluetoothSocket getBluetoothSocket(){
		if(socket == null){
			errCode = 61444;
			errMsg = "device is not connected";
			LogUtil.logWithInfo("BluetoothSocket == null", "", Thread.currentThread().getStackTrace());
		}
		
		return socket;
	}
	
	/**
	 * 开始搜索蓝牙设备
	 * @param listener
	 * @return -1:没有蓝牙适配  0：正确
	 */
	public int startSearch(MPosListeners.StartSearchListener listener) {
		mListener = listener;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			LogUtil.logWithInfo("no bluetooth adapt", "", Thread.currentThread().getStackTrace());
			errMsg = "no bluetooth adapt";
			return -1;
		}

		boolean isEnable = true;
		// enable() only starts turning Bluetooth on, so discovery is not started here in that
		// case; BTBroadcastReceiver starts it when ACTION_STATE_CHANGED arrives.
		if (!mBtAdapter.isEnabled()) {
			mBtAdapter.enable();
			isEnable = false;
		}

		if (mBtAdapter.isDiscovering()) {
			LogUtil.logWithInfo("BluetoothAdapter isDiscovering, then cancel", "", Thread.currentThread().getStackTrace());
			mBtAdapter.cancelDiscovery();
		}

		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mReceiver = new BTBroadcastReceiver();
		// Returns 0 even when discovery is deferred until the adapter comes on; found devices
		// arrive later through mListener.
		mConext.registerReceiver(mReceiver, intentFilter);
		LogUtil.logWithInfo("BluetoothAdapter isEnabled:" + isEnable, "", Thread.currentThread().getStackTrace());
		if (isEnable) {
			mBtAdapter.startDiscovery();
		}
		return 0;
	}

	/**
	 * 停止搜索蓝牙设备
	 * @param listener
	 */
	public void stopSearch(MPosListeners.StopSearchListener listener) {
		// The receiver is unregistered here only while discovery is still running; otherwise
		// mReceiver is left as it is. onStopSucc is called on both branches.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();

			if (mReceiver != null) {
				mConext.unregisterReceiver(mReceiver);
				LogUtil.logWithInfo("BTBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
				mReceiver = null;
			}

			listener.onStopSucc();
		} else
			listener.onStopSucc();

	}

	/**
	 * 连接蓝牙设备
	 * @param deviceName 设备名
	 * @param deviceIdentifier 设备Mac地址
	 * @param listener
	 */
	public void startBluetooth(final String deviceName, final String deviceIdentifier, final MPosListeners.StartBluetoothListener listener) {
		// Connects on a new thread so socket.connect does not block the caller; the listener is
		// called from that thread or, after pairing, from the bond HandlerThread.
		new Thread() {
			public void run() {
				startBluetoothListener = listener;
				boolean isSucc = startBluetoothSync(deviceName, deviceIdentifier);
				LogUtil.logWithInfo("startBluetoothSync isSucc:" + isSucc, "", Thread.currentThread().getStackTrace());
				if (isSucc) {
					startBluetoothListener.onSucc();
					LogUtil.logWithInfo("startBluetoothSync listener onSucc", "", Thread.currentThread().getStackTrace());
				} else if (errCode == 61449) {
					// 设备未配对的处理
					String mac = deviceIdentifier;
					// startBluetoothSync sets 61449 only when connect failed and the device
					// reported BOND_NONE, so this branch starts pairing and leaves the connect to
					// BondBroadcastReceiver.
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = null;
					try {
						device = adapter.getRemoteDevice(mac);
					} catch (Exception e) {
						listener.onFail(61446, "bluetooth mac error:" + mac);
						e.printStackTrace();
						LogUtil.logWithInfo("bluetooth mac error:" + mac, "", Thread.currentThread().getStackTrace());
						errCode = 61446;
						errMsg = "bluetooth mac error:" + mac;
						return;
					}
					// 配对设备
					try {
						// Pairing is started only from BOND_NONE; its outcome comes back through
						// ACTION_BOND_STATE_CHANGED.
						if (device.getBondState() == BluetoothDevice.BOND_NONE) {
							// 注册绑定广播
							IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
							mBondReceiver = new BondBroadcastReceiver();
							// The receiver connects after pairing, so it runs on a thread of its own, not the UI thread.
							HandlerThread bondThread = new HandlerThread("bond");
							bondThread.start();
							// Registering with this Handler makes onReceive run on the bond
							// thread's looper, which the receiver quits once it has connected.
							mConext.registerReceiver(mBondReceiver, intentFilter, null, new Handler(bondThread.getLooper()));
							LogUtil.logWithInfo("BondBroadcastReceiver registerReceiver", "", Thread.currentThread().getStackTrace());
							// createBond is called via reflection; any exception here, including
							// one thrown inside createBond and wrapped by invoke, is reported as
							// 61441 "bond fail".
							Method creMethod = BluetoothDevice.class.getMethod("createBond");
							LogUtil.logWithInfo("createBond", "", Thread.currentThread().getStackTrace());
							creMethod.invoke(device);
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.logWithInfo("bond fail", "", Thread.currentThread().getStackTrace());
						listener.onFail(61441, "bond fail");
						errMsg = "bond fail";
						return;
					}
				} else {
					// Any other failure passes on the code and message that startBluetoothSync
					// recorded.
					listener.onFail(errCode, errMsg);
				}

			};
		}.start();

	}

	/**
	 * 同步方式连接蓝牙设备
	 * @param deviceName 设备名
	 * @param deviceIdentifier 设备Mac地址
	 * @return true:连接成功  false:连接失败
	 */
	public boolean startBluetoothSync(String deviceName, String deviceIdentifier) {
		// A second call for the already connected address succeeds without touching the socket; a
		// different address gives 61448 until a stop method runs.
		if (isConnected == true) {
			if (mDeviceIdentifier.equals(deviceIdentifier)) {
				LogUtil.logWithInfo("device has connected", "", Thread.currentThread().getStackTrace());
				return true;
			}
			LogUtil.logWithInfo("has connected other device,please disconnect first", "", Thread.currentThread().getStackTrace());
			errCode = 61448;
			errMsg = "has connected other device,please disconnect first";
			return false;
		}
		
		// Name and address are stored before the checks below, so they hold the requested device
		// even when the connect fails; BTConnectionBroadcastReceiver matches disconnects against
		// this address.
		mDeviceName = deviceName;
		mDeviceIdentifier = deviceIdentifier;

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			LogUtil.logWithInfo("no bluetooth adapt", "", Thread.currentThread().getStackTrace());
			errCode = 61440;
			errMsg = "no bluetooth adapt";
			isConnected = false;
			return false;
		}

		if (!btAdapter.isEnabled()) {
			LogUtil.logWithInfo("bluetooth adapt state off", "", Thread.currentThread().getStackTrace());
			errCode = 61447;
			errMsg = "bluetooth adapt state off";
			isConnected = false;
			return false;
		}

		BluetoothDevice device = null;
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address string,
			// which is reported here as 61446.
			device = btAdapter.getRemoteDevice(deviceIdentifier);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logWithInfo("bluetooth mac error:" + deviceIdentifier, "", Thread.currentThread().getStackTrace());
			errCode = 61446;
			errMsg = "bluetooth mac error:" + deviceIdentifier;
			isConnected = false;
			return false;
		}
		// 创建socket之前先停止搜索
		if (btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
		}

		try {
			// An insecure RFCOMM socket does not require an authenticated link key.
			socket = device.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logWithInfo("create rfcomm fail", "", Thread.currentThread().getStackTrace());
			errCode = 61441;
			errMsg = "create rfcomm fail";
			isConnected = false;
			return false;
		}

		try {
			// Blocks until the link is up or throws IOException.
			socket.connect();
		} catch (IOException e) {
			LogUtil.logWithInfo("connect timeout", "", Thread.currentThread().getStackTrace());
			LogUtil.logWithInfo("phone model:" + Build.MODEL, "", Thread.currentThread().getStackTrace());
			e.printStackTrace();
			// An unpaired device is paired by startBluetooth, then connected.
			errCode = device.getBondState() == BluetoothDevice.BOND_NONE ? 61449 : 61442;
			errMsg = "connect timeout";
			isConnected = false;
			return false;
		}
		// On success, the disconnect receiver is registered, so a drop of this link resets the
		// connection state.
		if (socket != null){
			errMsg = "";
			LogUtil.logWithInfo("connect success", "", Thread.currentThread().getStackTrace());
			isConnected = true;
			registerDeviceStateRecviver();
			return true;
		}
		else{
			errCode = 61444;
			errMsg = "device is not connected";
			LogUtil.logWithInfo("device is not connected", "", Thread.currentThread().getStackTrace());
			isConnected = false;
			return false;
		}
		
	} 

	/**
	 * 注册蓝牙连接广播接受器
	 */
	private void registerDeviceStateRecviver(){
		// Four actions are registered, but BTConnectionBroadcastReceiver acts only on
		// ACTION_ACL_DISCONNECTED.
		IntentFilter intentFilter  = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The stop methods set this field to null, so a fresh receiver is created here on the next
        // connect.
        if(mConnectionReceiver == null)
            mConnectionReceiver = new BTConnectionBroadcastReceiver();
        else if(mConnectionReceiver.isOrderedBroadcast()){
        	mConext.unregisterReceiver(mConnectionReceiver);
        	LogUtil.logWithInfo("BTConnectionBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
        }
        mConext.registerReceiver(mConnectionReceiver, intentFilter);
        LogUtil.logWithInfo("BTConnectionBroadcastReceiver registerReceiver", "", Thread.currentThread().getStackTrace());
	}
	
	/**
	 * 异步方式关闭蓝牙模块
	 * @param listener
	 */
	public void stopBluetooth(final MPosListeners.StopBluetoothListener listener) {
		new Thread() {
			public void run() {
				// Identity and message are cleared before the null check, so both exit paths reset
				// them.
				mDeviceName = "";
				mDeviceIdentifier = "";
				errMsg = "";
				if (socket == null) {
					LogUtil.logWithInfo("socket == null", "", Thread.currentThread().getStackTrace());
					listener.onStopSucc();
					return;
				}

				try {
					// A close failure is only logged, and the socket reference is dropped either
					// way; unlike stopBluetoothSync, this does not close the cached streams.
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				socket = null;
				if(mConnectionReceiver != null){
					try {
		                // unregisterReceiver throws IllegalArgumentException for a receiver that
		                // is not registered; that is caught, and the field is nulled on both
		                // outcomes.
		                mConext.unregisterReceiver(mConnectionReceiver);
		                LogUtil.logWithInfo("BTConnectionBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
		                mConnectionReceiver = null;
		            } catch (Exception e)
		            {
		                e.printStackTrace();
		                mConnectionReceiver = null;
		            }
	            }
				isConnected = false;
				// Called from the worker thread, not the caller's thread.
				listener.onStopSucc();
				return;

			}
		}.start();

	}

	/**
	 * 同步方式关闭蓝牙模块
	 * @return true：设备是未连接状态
	 */
	public boolean stopBluetoothSync(){
		// Returns true on every path. If a close throws, it returns before the references are set
		// to null and before isConnected is cleared.
		mDeviceName = "";
		mDeviceIdentifier = "";
		errMsg = "";
		if (socket == null) {
			isConnected = false;
			LogUtil.logWithInfo("socket == null", "", Thread.currentThread().getStackTrace());
			return true;
		}

		try {
			// Streams are closed before the socket, and all three references are cleared only
			// after every close succeeded.
			if (socketOut != null)
				socketOut.close();
			if (socketIn != null)
				socketIn.close();
			socket.close();
			socketOut = null;
			socketIn = null;
			socket = null;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

		if(mConnectionReceiver != null){
			try {
				mConext.unregisterReceiver(mConnectionReceiver);
				LogUtil.logWithInfo("BTConnectionBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
				mConnectionReceiver = null;
			} catch (Exception e)
			{
				e.printStackTrace();
				mConnectionReceiver = null;
			}
		}
		isConnected = false;
		return true;

	}
	
	/**
	 * 设备配对广播接收者
	 */
	private class BondBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Runs on the bond HandlerThread that startBluetooth registered it with.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logWithInfo("action:" + action, "", Thread.currentThread().getStackTrace());
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only BOND_BONDED leads to any action; BOND_NONE and BOND_BONDING are only
				// logged, so the listener gets no call for them.
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					LogUtil.logWithInfo("paired none", "", Thread.currentThread().getStackTrace());
					break;
				case BluetoothDevice.BOND_BONDING:
					LogUtil.logWithInfo("is pairing device", "", Thread.currentThread().getStackTrace());
					break;
				case BluetoothDevice.BOND_BONDED:
					LogUtil.logWithInfo("device paired", "", Thread.currentThread().getStackTrace());
					// connect device
					try {
						// Same connect steps as startBluetoothSync, but results go to
						// startBluetoothListener instead of being returned, and errCode is not
						// updated on these failure paths.
						socket = device.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.logWithInfo("create rfcomm fail", "", Thread.currentThread().getStackTrace());
						startBluetoothListener.onFail(61441, "create rfcomm fail");
						errMsg = "create rfcomm fail";
						return;
					}

					try {
						socket.connect();
					} catch (IOException e) {
						LogUtil.logWithInfo("socket connect timeout", "", Thread.currentThread().getStackTrace());
						LogUtil.logWithInfo("phone model:" + Build.MODEL, "", Thread.currentThread().getStackTrace());
						e.printStackTrace();
						startBluetoothListener.onFail(61442, "connect timeout");
						errMsg = "connect timeout";
						return;
					}

					if (socket != null) {
						isConnected = true;
						LogUtil.logWithInfo("connect success", "", Thread.currentThread().getStackTrace());
						// onSucc is called before the disconnect receiver is registered.
						startBluetoothListener.onSucc();
						registerDeviceStateRecviver();
					}
					else{
						startBluetoothListener.onFail(61444, "device is not connected");
						errMsg = "device is not connected";
						LogUtil.logWithInfo("device is not connected", "", Thread.currentThread().getStackTrace());
					}
					// Looper.myLooper() here is the bond HandlerThread's looper, because the
					// receiver was registered with its Handler; quitSafely lets already queued
					// messages run before the thread ends.
					if (mBondReceiver != null){
						mConext.unregisterReceiver(mBondReceiver);
						LogUtil.logWithInfo("BondBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
						mBondReceiver = null;
						Looper.myLooper().quitSafely();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 搜索蓝牙的广播接收者
	 */
	private class BTBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the three actions registered in startSearch.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logWithInfo("BTBroadcastReceiver action:" + action, "", Thread.currentThread().getStackTrace());
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// getName can be null for a device that has not reported a name; the address is
				// the string later passed to startBluetooth.
				mListener.onDiscoverOneDevice(btDevice.getName(), btDevice.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				mListener.onDiscoverComplete();
				// Unregisters itself once discovery ends, so a later startSearch can register a
				// new instance.
				if (mReceiver != null) {
					mConext.unregisterReceiver(mReceiver);
					LogUtil.logWithInfo("BTBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
					mReceiver = null;
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Restarts discovery on any adapter state change without checking the new state;
				// this is how the discovery deferred by startSearch begins after enable().
				mBtAdapter.startDiscovery();
			}
		}
	}
	
	/**
	 * 蓝牙连接状态的广播接收者
	 */
	private class BTConnectionBroadcastReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            LogUtil.logWithInfo("action:" + action, "", Thread.currentThread().getStackTrace());
            // Only our device's disconnection closes the socket.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Other actions, other devices and a missing device extra are ignored. Because
            // stopBluetoothSync clears mDeviceIdentifier, repeated disconnect broadcasts for the
            // same device no longer match.
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && device != null
                    && device.getAddress().equalsIgnoreCase(mDeviceIdentifier)) {
            	isConnected = false;
                stopBluetoothSync();
            }
        }
    }
	
	/**
	 * 通过已建立连接的蓝牙套接字发送数据
	 * @param data 要发送的数据
	 * @return true:发送成功  false:发送失败
	 */
	public boolean bluetoothSend(byte[] data) {
		// Cleared on every call, so getResetState reports only a receive that completes after this
		// send.
		isResetSuccess = false;
		if (data == null) {
			errMsg = "send data null";
			return false;
		}

		if (socket == null) {
			// socket没建立
			errMsg = "device is not connected";
			return false;
		}

		// While bluetoothRecv holds isBusy, sending is refused unless setResetFlag(true) was
		// called.
		if (resetFlag == false && isBusy) {
			// 通讯过程中，不允许调用此方法
			errMsg = "communication is busy";
			return false;
		}
		LogUtil.logWithInfo("bluetoothSend", "", Thread.currentThread().getStackTrace());

		// 获取蓝牙设备发送数据的流
		try {
			// Cached in the fields that stopBluetoothSync later closes.
			socketOut = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			errCode = 61443;
			errMsg = "get output stream fail";
			return false;
		}
		if (socketOut == null) {
			errMsg = "bluetooth output stream null";
			return false;
		}
		
		// 获取蓝牙设备接收数据的流
		try {
			socketIn = socket.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			errCode = 61443;
			errMsg = "get input stream fail";
			return false;
		}
		
		// 获取输入缓冲
		int recvLen;
		try {
			// Reads up to 2048 bytes already waiting, so bluetoothRecv does not return them as
			// part of this request's reply; a single read may leave more bytes behind.
			recvLen = socketIn.available();
		} catch (Exception e) {
			e.printStackTrace();
			errMsg = "read error";
			return false;
		}
		// 有可读数据时先读出缓冲区
		if (recvLen != 0) {
			byte[] cache = new byte[2048];
			int len = 0;
			try {
				// 读取缓冲区数据
				len = socketIn.read(cache, 0, cache.length);
			} catch (IOException e) {
				e.printStackTrace();
				errMsg = "read fail";
				LogUtil.logWithInfo("test read fail", "", Thread.currentThread().getStackTrace());
				return false;
			}
			if (len > 0) {
				byte[] temp = new byte[len];
				System.arraycopy(cache, 0, temp, 0, len);
			} else {
				LogUtil.logWithInfo("dataLength length:" + len, "", Thread.currentThread().getStackTrace());
			}
		}

		// The frame built by BluetoothSend.OnSend is what gets written; the raw data argument is
		// never written directly.
		byte[] extendData = BluetoothSend.OnSend(data);
		LogUtil.logWithInfo("bluetoothSend:" + Util.BytesToString(BluetoothSend.OnSend(data)), "", Thread.currentThread().getStackTrace());
		try {
			// 发送数据
			socketOut.write(extendData);
			// Success only means the bytes reached the stream; this method does not wait for a
			// reply.
			socketOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
			errMsg = "write fail";
			return false;
		}
		errMsg = "";
		return true;
	}
	
	/**
	 * 从已建立连接的蓝牙套接字接收数据
	 * @param timeout 超时时长(单位:毫秒)
	 * @return 返回接收的数据
	 */
	public byte[] bluetoothRecv(int timeout) {
		byte[] recv = null;
		// A timeout of zero or less fails at once with "timeout error".
		if (timeout <= 0) {
			errMsg = "timeout error";
			return null;
		} else if (socket == null) {
			errMsg = "device is not connected";
			return null;
		}

		// 获取蓝牙设备接收数据的流
		try {
			socketIn = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			errCode = 61443;
			errMsg = "get input stream fail";
			return null;
		}
		if (socketIn == null) {
			errMsg = "bluetooth input stream null";
			return null;
		}
		// 开始接收的时间
		long currentTime = System.currentTimeMillis();
		// Stays set for the whole receive, and every return below clears it.
		isBusy = true;
		LogUtil.logWithInfo("bluetoothRecv", "", Thread.currentThread().getStackTrace());
		while (socket != null && socketIn != null) {
			// 当前进行读取操作读取时间
			long checkTime = System.currentTimeMillis();
			// 如果当前时间 超出读取时间+读取超时时间
			if (checkTime - currentTime >= timeout) {
				LogUtil.logWithInfo("read timeout", "", Thread.currentThread().getStackTrace());
				errMsg = "read timeout";
				isBusy = false;
				return null;
			}
			
			// 获取输入缓冲
			int available = 0;
			byte[] cache;
			int len = 0;
			try {
				available = socketIn.available();
			} catch (Exception e) {
				e.printStackTrace();
				errMsg = "read error";
				isBusy = false;
				return null;
			}
			
			// 有可读数据
			if (available != 0) {
				// The first read takes what is available, up to 4096 bytes, which may be only part
				// of one frame.
				cache = new byte[4096];
				try {
					// 读取缓冲区数据
					len = socketIn.read(cache, 0, cache.length);
					LogUtil.logWithInfo("dataLength:" + len, "", Thread.currentThread().getStackTrace());
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = "read fail";
					isBusy = false;
					return null;
				}
				if (len == -1) {
					errMsg = "input stream buffer error";
					isBusy = false;
					return null;
				}

				// 缓冲区中提取出来的有效数据
				byte[] temp = new byte[len];
				System.arraycopy(cache, 0, temp, 0, len);
				byte[] reTemp = temp;
				
				// Keeps reading until isReceiveALL sees the declared length; cache grows with
				// Arrays.copyOf when a frame is longer than 4096 bytes.
				while (!isReceiveALL(reTemp))
				{
					LogUtil.logWithInfo("bluetoothRecv:" + Util.BytesToString(cache), "", Thread.currentThread().getStackTrace());
					LogUtil.logWithInfo("not complete", "", Thread.currentThread().getStackTrace());
					// 继续读取剩余数据
					byte[] buf = null;
					buf = readBluetoothBuf();
					if (buf == null) {
						errMsg = "bluetooth received data imcomplete";
						isBusy = false;
						return null;
					}
					// Checks the bytes gathered before this chunk: if the payload already exceeds
					// the declared length, the data is rejected. For example, a header declaring
					// 10 with 20 bytes gathered gives 20 - 6 = 14 > 10, which fails.
					if (reTemp.length >= 6 && reTemp.length - 6 > Util.getInteger(reTemp[3], reTemp[2])) {
						errMsg = "input stream buffer error";
						isBusy = false;
						return null;
					}
					// For example, len 4000 plus a 1024-byte chunk needs 5024 bytes, so cache is
					// grown to exactly 5024.
					if (len + buf.length > cache.length) {
						cache = Arrays.copyOf(cache, len + buf.length);
					}
	
					System.arraycopy(buf, 0, cache, len, buf.length);
					len += buf.length;
					reTemp = new byte[len];
					System.arraycopy(cache, 0, reTemp, 0, len);
				}
				recv = new byte[len];
				System.arraycopy(cache, 0, recv, 0, len);
				// At most one frame is returned per call, since the loop ends on the first data it
				// reads.
				break;
			}
			// Waits between polls while nothing is available; an interrupt is only logged, and
			// polling continues.
			try {
				// 阻塞当前线程50毫秒
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// The loop also ends when a stop method clears socket or socketIn on another thread, which
		// is reported as not connected.
		if (socket == null || socketIn == null) {
			errMsg = "device is not connected";
			isBusy = false;
			return null;
		} else {
			errMsg = "";
		}
		
		try {
			// BluetoothSend.parseData turns the raw frame into recvData; a CommException leaves
			// recvData as it was.
			recvData = BluetoothSend.parseData(recv);
		} catch (CommException e) {
			e.printStackTrace();
			errMsg = "parse receive data fail";
			isBusy = false;
			return null;
		}
		// isBusy is still set here unless another thread cleared it, so a parsed reply normally
		// sets isResetSuccess for getResetState.
		if (isBusy)
			isResetSuccess = true;
		isBusy = false;
		LogUtil.logWithInfo("bluetooth recv:" + Util.BytesToString(recvData), "", Thread.currentThread().getStackTrace());
		return recvData;
	}
	
	/**
	 * 判断接收到的数据是否完整
	 * @param recvData 接收到的数据
	 * @return true：数据完整
	 */
	public boolean isReceiveALL(byte[] recvData)
	{
		// A complete frame is 6 bytes longer than the length that Util.getInteger derives from
		// bytes 3 and 2. For example, if that length is 10, a 16-byte buffer is complete and a
		// 12-byte one is not; null or fewer than 6 bytes never counts as complete.
		if (recvData == null || recvData.length<6)
			return false;
		int contentLen = Util.getInteger(recvData[3], recvData[2]);
		if (contentLen != (recvData.length-6))
		{
			Log.i("receive","need receive again");
			return false;
		}else
		{
			Log.i("receive","receive complete");
			return true;
		}
	}
	
	/**
	 * Returns true at most once each time isResetSuccess is set, because it clears the flag as it
	 * reads it.
	 */
	private boolean getResetReturn()
	{
		if (isResetSuccess)
		{
			isResetSuccess = false;
			return true;
		}
		return false;
	}
	
	/**
	 * 获取复位状态
	 * @param timeout  超时时长
	 * @return ResetState 复位状态
	 */
	public ResetState getResetState(int timeout)
	{
		// timeout is in seconds, since it is multiplied by 1000 and compared with a millisecond
		// clock; 3 waits up to 3000 ms. The loop calls getResetReturn without sleeping, so it
		// occupies the calling thread until it returns.
		long recvTime = System.currentTimeMillis();
		while (true)
		{
			long checkTime = System.currentTimeMillis();
			// 如果当前时间 超出开始时间+超时时间
			if (checkTime - recvTime >= timeout * 1000)
			{
				return ResetState.Timeout;
			}
			
			if (getResetReturn())
				return ResetState.Success;
		} 
	}
	
	/**
	 * 设置复位标志位
	 * @param resetState  复位标志位
	 */
	public void setResetFlag(boolean resetState)
	{
		resetFlag = resetState;
	}
	
	/**
	 * 获取蓝牙套接字的是否繁忙的标志位
	 * @return 蓝牙套接字是否繁忙
	 */
	public boolean getBusyFlag()
	{
		return isBusy;
	}
	
	/**
	 * Blocking read of up to 1024 bytes; returns null and sets errMsg on IOException or end of
	 * stream.
	 */
	private byte[] readBluetoothBuf()
	{
		byte[] cache = null;
		cache = new byte[1024];
		int len = 0;
		try {
			len = socketIn.read(cache, 0, cache.length);
		} catch (IOException e) {
			e.printStackTrace();
			errMsg = "read fail";
			return null;
		}
		if (len == -1) {
			errMsg = "input stream buffer error";
			return null;
		}

		// 缓冲区中提取出来的有效数据
		byte[] temp = new byte[len];
		System.arraycopy(cache, 0, temp, 0, len);
		return temp;
	}
	
	/**
	 * 获取设备响应的数据
	 * @return 返回设备最新的响应数据
	 */
	public byte[] getResponseData(){
		// When no reply has been parsed or set, records 61460 and returns null.
		if(recvData == null){
			errCode = 61460;
			errMsg = "device response data null";
		}
		
		return recvData;
	}
	
	/**
	 * 获取设备响应的数据组
	 * @return 返回设备最新的响应数据组
	 */
	public Hashtable<String,byte[]> getResponseDataTable(){
		// Filled only through setResponseDataTable; no other method here writes it.
		if(mResponseData == null)
		{
			errCode = 61460;
			errMsg = "device response data null";
		}
		
		return mResponseData;
	}
	
	/**
	 * 设置设备响应的数据
	 * @param data 要设置的数据
	 */
	public void setResponseData(byte[] data){
		recvData = data;
	}
	
	/**
	 * 设置设备响应的数据组
	 * @param data 要设置的数据组
	 */
	public void setResponseDataTable(Hashtable<String,byte[]> data){
		mResponseData = data;
	}

	/**
	 * 获取蓝牙模块最新的错误描述
	 * @return 错误描述的字符串
	 */
	public String getBluetoothErrMsg(){
		return errMsg;
	}
	
	/**
	 * 获取蓝牙最新的错误码
	 * @return 错误码
	 */
	public int getBluetoothErrCode(){
		return errCode;
	}
	
	/**
	 * 设置蓝牙模块的错误码和错误描述
	 * @param errCode 与错误描述唯一对应的错误码
	 * @param errMsg 错误码对应的错误描述
	 */
	public void setError(int errCode,String errMsg){
		// Lets other code record an error that getBluetoothErrCode and getBluetoothErrMsg then
		// report.
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
	

	/**
	 * Reflects the last connect, stop or handled disconnect broadcast, not a live check of the
	 * socket.
	 */
	public boolean isBTConnected() {
		return isConnected;
	}
	
	/**
	 * 判断要连接地址的设备是否已处于连接状态
	 * @param deviceMac  要连接地址的设备Mac地址
	 * @return true:已处于连接状态
	 */
	public boolean isBTConnected(String deviceMac){
		// Exact, case-sensitive comparison with the stored address, unlike the case-insensitive
		// match in BTConnectionBroadcastReceiver.
		if (deviceMac == null){
			return false;
		}
		else if(!deviceMac.equals(mDeviceIdentifier)){
			return false;
		}
		else
			return isConnected;
	}
}

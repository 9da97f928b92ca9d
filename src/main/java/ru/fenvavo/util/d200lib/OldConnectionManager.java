/*
 * Connects on a background thread and cancels by interrupting that thread and closing the socket
 * from another one. Closing the socket makes a blocked connect() fail, and a failure whose message
 * equals the cancellation text is reported as an interruption, not as an error.
 */
package ru.fenvavo.util.d200lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.Method;

public class OldConnectionManager implements ConnectionManager {

	private static final String CONNECTION_INTERRUPTION_EXCEPTION_MESSAGE = "Operation Cancelled";

	private final D200Controller controller;
	private final ExternalD200CallbackReceiver externalD200CallbackReceiver;

	private volatile BluetoothSocket btSocket;
	private volatile Thread connectionThread;
	private volatile Thread workingThread;
	private volatile boolean connected;

	private final Object connectionLock = new Object();
	private final Object connectionThreadInterruptionLock = new Object();

	public OldConnectionManager(D200Controller controller, ExternalD200CallbackReceiver externalD200CallbackReceiver) {
		this.externalD200CallbackReceiver = externalD200CallbackReceiver;
		this.controller = controller;
	}

	@Override
	public void connect(final BluetoothDevice btDevice) {
		connectionThread = new Thread(){
			@Override
			public void run() {
				synchronized (connectionLock) {
					// The lock serializes attempts, and the connected check turns a second
					// connect() into a no-op while a link is up.
					if (!connected) {
						BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
						try {
							if (!isInterrupted()) {
								Method m = btDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
								btSocket = (BluetoothSocket) m.invoke(btDevice, 1);
								btSocket.connect();
							}
							// An interrupt that arrives after connect() has returned still
							// discards the result: onConnectionProcessInterrupted is sent and
							// connected stays false.
							if (!isInterrupted()) {
								connected = true;
								workingThread = new WorkingThread(btSocket.getInputStream(), btSocket.getOutputStream(),
										controller.getMessageHandler());
								externalD200CallbackReceiver.onConnected();
							} else {
								externalD200CallbackReceiver.onConnectionProcessInterrupted();
							}
						} catch (Exception e) {
							if (CONNECTION_INTERRUPTION_EXCEPTION_MESSAGE.equals(e.getMessage())) {
								externalD200CallbackReceiver.onConnectionProcessInterrupted();
							} else {
								e.printStackTrace();
								externalD200CallbackReceiver.onConnectionError(e.getMessage());
							}
						} finally {
							// Clearing the thread lets a later disconnect() tell that no attempt
							// is in progress, so that it reports onDisconnected.
							connectionThread = null;
						}
					}
				}
			}
		};
		connectionThread.start();
	}

	@Override
	public void disconnect() {
		boolean abortConnection = false;
		if (connectionThread != null) {
			abortConnection = true;
			connectionThread.interrupt();
		}
		// Closing happens on its own thread, so disconnect() returns at once even while the
		// connect thread holds the socket.
		if (btSocket != null) {
			final boolean finalAbortConnection = abortConnection;
			new Thread(){
				@Override
				public void run() {
					try {
						btSocket.close();
						btSocket = null;
						connected = false;
						// When an attempt was aborted, the connect thread reports the interruption
						// itself, so onDisconnected is not sent here.
						if (!finalAbortConnection) {
							externalD200CallbackReceiver.onDisconnected();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}
}

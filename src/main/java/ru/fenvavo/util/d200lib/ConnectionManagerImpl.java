/*
 * Opens and closes an RFCOMM link to a D200 device on background threads, coordinated through
 * atomic flags and a shared lock. connect() loops on one thread until connected, aborting at
 * interruption checks placed between its steps; on success it starts a WorkingThread over the
 * socket streams and hands it to the controller. disconnect() either just raises the interrupted
 * flag while a connection attempt runs, or, under the same lock, tears down the working thread,
 * the socket and the invoker mark.
 */
package ru.fenvavo.util.d200lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionManagerImpl implements ConnectionManager {

	private final Object connectionLock = new Object();

	/**
	 * Raised by disconnect() during an attempt, or by the first IOException, to make the connect
	 * loop exit at its next check.
	 */
	private final AtomicBoolean interrupted = new AtomicBoolean(false);
	private final AtomicBoolean connecting = new AtomicBoolean(false);
	private final AtomicBoolean disconnecting = new AtomicBoolean(false);
	private final AtomicBoolean connected = new AtomicBoolean(false);

	private final D200Controller controller;
	private final ExternalD200CallbackReceiver callbackReceiver;

	private BluetoothSocket btSocket;
	private WorkingThread workingThread;

	ConnectionManagerImpl(D200Controller controller, ExternalD200CallbackReceiver callbackReceiver) {
		this.controller = controller;
		this.callbackReceiver = callbackReceiver;
	}

	@Override
	public void connect(final BluetoothDevice btDevice) {
		new Thread() {
			@Override
			public void run() {
				synchronized (connectionLock) {
					connecting.set(true);
					interrupted.set(false);
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					while (!connected.get()) {
						try {
							if (!interrupted.get()) {
								try {
									// Reflection reaches createInsecureRfcommSocket(int), asking
									// for RFCOMM channel 1.
									Method m = btDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
									btSocket = (BluetoothSocket) m.invoke(btDevice, 1);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (!interrupted.get()) {
									btSocket.connect();
									if (!interrupted.get()) {
										connecting.set(false);
										connected.set(true);
										workingThread = new WorkingThread(btSocket.getInputStream(), btSocket.getOutputStream(), controller.getMessageHandler());
										workingThread.start();
										controller.onWorkingThreadCreated(workingThread);
										callbackReceiver.onConnected();
										// Normally continue re-tests the loop condition, which is
										// now false, and so ends the thread; if a disconnect was
										// requested meanwhile, the new link is torn down at once.
										if (!interrupted.get()) continue;
										disconnect();
										break;
									} else {
										connecting.set(false);
										btSocket.close();
										callbackReceiver.onConnectionProcessInterrupted();
										break;
									}
								} else {
									connecting.set(false);
									btSocket.close();
									callbackReceiver.onConnectionProcessInterrupted();
									break;
								}
							} else {
								break;
							}
						} catch (IOException e) {
							// Only the first failure is reported: it sets interrupted, so the next
							// pass of the loop breaks out instead of retrying.
							if (!interrupted.get()) {
								e.printStackTrace();
								interrupted.set(true);
								callbackReceiver.onConnectionError(e.getMessage());
							}
							continue;
						}
					}
				}
			}
		}.start();
	}

	@Override
	public void disconnect() {
		new Thread() {
			@Override
			public void run() {
				if (connecting.get()) {
					interrupted.set(true);
					disconnecting.set(false);
				} else {
					synchronized (connectionLock) {
						// getAndSet makes the teardown happen once even if disconnect() runs
						// twice; a second call finds connected false and does nothing.
						if (connected.getAndSet(false)) {
							if (workingThread != null) {
								workingThread.closeConnection();
							}
							controller.clearExecutionMark();
							try {
								if (btSocket != null) {
									btSocket.close();
								}
								callbackReceiver.onDisconnected();
							} catch (IOException e) {
								e.printStackTrace();
							}
							disconnecting.set(false);
						} else {
							disconnecting.set(false);
						}
					}
				}
			}
		}.start();
	}

	@Override
	public boolean isConnected() {
		return connected.get();
	}
}

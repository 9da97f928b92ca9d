/*
 * Runs the connection steps for the payment device on separate threads and keeps the connected
 * flag. connect, disconnect and selectDeviceFromList each start a new thread that takes
 * connectionLock, so those steps run one at a time. The object is also the callback receiver of
 * its own PclServiceConnectionManager. onConnected, onDisconnected, onConnectionError and
 * onDeviceList update the flag and timer, free the services where needed and pass each event on to
 * the outer receiver. selectDeviceFromList arms a 30-second timer, which is cancelled by
 * onConnected, onDisconnected or a new selection.
 */
package m4bank.ru.icmplibrary.connection;

import android.content.Context;

import com.ingenico.pclutilities.PclUtilities;

import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import m4bank.ru.icmplibrary.BluetoothManager;
import m4bank.ru.icmplibrary.internal.connection.InternalIcmpConnectionCallbackReceiver;
import m4bank.ru.icmplibrary.internal.connection.InternalPclServiceCallbackReceiver;
import m4bank.ru.icmplibrary.internal.receipt.InternalIcmpCheckCallbackReceiver;
import m4bank.ru.icmplibrary.service.PclServiceConnectionManager;

/**
 * Класс ConnectionManagerImpl предоставляет реализацию взаимодействия с {@link PclServiceConnectionManager} для управления состояниями подключения клиента интеграции к устройству.
 */
public class ConnectionManagerImpl implements ConnectionManager, InternalIcmpConnectionCallbackReceiver {

    /**
     * Лок для блокировки при взаимодействии с Pcl сервисом
     */
    private final Object connectionLock = new Object();

    /**
     * Флаг подключения
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Отслеживает проволоченное время успешного подключения к устройству от момента выбора устройства
     */
    private Timer mTimer = null;

    /**
     * Позволяет отправлять события о состоянии подключения
     */
    private InternalIcmpConnectionCallbackReceiver mInternalIcmpConnectionCallbackReceiver;

    /**
     * Позволяет отправлять события о состоянии PclService
     */
    private InternalPclServiceCallbackReceiver mInternalPclServiceCallbackReceiver;

    /**
     * Its service check is stopped first on every disconnect.
     */
    private InternalIcmpCheckCallbackReceiver internalIcmpCheckCallbackReceiver;
    /**
     * Позволяет взаимодействовать с сервисом PclService
     */
    private PclServiceConnectionManager mPclServiceConnectionManager;

    /**
     * Конструктор, проставляет все зависимости
     */
    public ConnectionManagerImpl(Context context, InternalIcmpConnectionCallbackReceiver mInternalIcmpConnectionCallbackReceiver,
                                 InternalPclServiceCallbackReceiver mInternalPclServiceCallbackReceiver,
                                 InternalIcmpCheckCallbackReceiver internalIcmpCheckCallbackReceiver) {

        this.mInternalIcmpConnectionCallbackReceiver = mInternalIcmpConnectionCallbackReceiver;
        this.mInternalPclServiceCallbackReceiver = mInternalPclServiceCallbackReceiver;

        this.internalIcmpCheckCallbackReceiver = internalIcmpCheckCallbackReceiver;

        // Passes this object as the connection callback receiver, so the manager's events come
        // back through the on-methods below.
        mPclServiceConnectionManager = new PclServiceConnectionManager(context, this, mInternalPclServiceCallbackReceiver);
    }

    @Override
    public void connect() {
        new Thread() {
            @Override
            public void run() {
                // Shares the lock with disconnect and selectDeviceFromList, so a disconnect waits
                // until this setup has finished.
                synchronized (connectionLock) {
                    // Holds the lock until the adapter reports STATE_ON, calling enableBluetooth
                    // on each pass. That method acts only while the state is STATE_OFF, so
                    // repeated passes while the adapter is switching on do nothing.
                    while (!BluetoothManager.isStateBluetooth()) {
                        BluetoothManager.enableBluetooth();
                    }

                    // The PCL utilities are initialised before the device list is requested.
                    mPclServiceConnectionManager.initPclUtil();
                    mPclServiceConnectionManager.getDeviceList();
                }
            }
        }.start();
    }

    @Override
    public void disconnect() {
        new Thread() {
            @Override
            public void run() {
                synchronized (connectionLock) {
                    // Runs the same teardown as a disconnect reported through the callback,
                    // including notifying the outer receiver.
                    onDisconnected();
                }
            }
        }.start();
    }

    @Override
    public void selectDeviceFromList(final String nameDevice) {
        new Thread() {
            @Override
            public void run() {
                synchronized (connectionLock) {
                    // The timer is armed before the connect request, so the 30-second count starts
                    // from the selection.
                    startConnectionTimer();
                    mPclServiceConnectionManager.connectDevice(nameDevice);
                }
            }
        }.start();
    }

    @Override
    public boolean isConnected() {
        boolean res = false;
        if (connected != null) {
            res = connected.get();
        }
        return res;
    }

    @Override
    public void onConnected() {
        // Cancels the pending timeout so it cannot fire after a successful connection. The flag is
        // set before the outer receiver is told, so isConnected already returns true inside its
        // callback.
        stopConnectionTimer();

        if (mTimer != null) {
            mTimer.cancel();
        }

        connected.set(true);
        mInternalIcmpConnectionCallbackReceiver.onConnected();
    }

    @Override
    public void onDisconnected() {
        // Steps run in this order: stop the service check, hand null to the PclService receiver,
        // cancel the timer, clear the flag, release the services, then tell the outer receiver,
        // which therefore sees isConnected as false.
        internalIcmpCheckCallbackReceiver.stopServiceCheck();

        mInternalPclServiceCallbackReceiver.initPclService(null);
        stopConnectionTimer();
        connected.set(false);
        releaseAllServices();
        mInternalIcmpConnectionCallbackReceiver.onDisconnected();
    }

    @Override
    public void onConnectionError(String res) {
        // Unlike onDisconnected, this leaves the timer, the service check and the PclService
        // receiver untouched.
        connected.set(false);
        releaseAllServices();
        mInternalIcmpConnectionCallbackReceiver.onConnectionError(res);
    }

    @Override
    public void onDeviceList(Set<PclUtilities.BluetoothCompanion> deviceList) {
        // The raw set is forwarded unchanged; no conversion is done here.
        mInternalIcmpConnectionCallbackReceiver.onDeviceList(deviceList);
    }

    private void releaseAllServices() {
        // Shared by onDisconnected and onConnectionError; it calls releaseService, stopPclService
        // and releaseStateReceiver in that order.
        mPclServiceConnectionManager.releaseService();
        mPclServiceConnectionManager.stopPclService();
        mPclServiceConnectionManager.releaseStateReceiver();
    }

    /**
     * Запускает отслеживания прохождения времени до получения ответа от устройства об успешном подключении
     */
    private void startConnectionTimer() {
        // Cancels any earlier timer first, so selecting a device again restarts the 30-second
        // count instead of leaving two timeouts pending.
        stopConnectionTimer();
        mTimer = new Timer();
        // One-shot task run after 30000 ms (30 s) unless the timer is cancelled first; this object
        // is passed for both constructor arguments.
        mTimer.schedule(new ConnectedTimerTask(this, this), 30000);
    }

    /**
     * Закрывает текущий таймер конекта
     */
    private void stopConnectionTimer() {
        if (mTimer != null) {
            // A cancelled Timer cannot schedule new tasks, which is why startConnectionTimer
            // always creates a new one. The reference is kept, and cancelling an already cancelled
            // Timer has no effect.
            mTimer.cancel();
        }
    }
}

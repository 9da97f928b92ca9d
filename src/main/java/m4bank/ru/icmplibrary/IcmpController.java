/*
 * Wires the SDK together and controls which integrator calls reach the device. init must run
 * first. It loads the Bluetooth adapter and builds one shared additional-service receiver, which
 * it hands to the operation receiver, the connection manager and the check receiver, so they all
 * use the same Invoker and PclService. Connection calls go to the connection manager. The three
 * device operations go to the operation manager only when a PclService is present and the shared
 * Invoker is idle. Before init no call reaches a manager, but makeTransaction still reads the
 * amount of its argument.
 */
package m4bank.ru.icmplibrary;

import android.content.Context;

import com.ingenico.pclservice.PclService;

import m4bank.ru.icmplibrary.connection.ConnectionManager;
import m4bank.ru.icmplibrary.connection.ConnectionManagerImpl;
import m4bank.ru.icmplibrary.dto.TransactionInputData;
import m4bank.ru.icmplibrary.internal.InternalAdditionalServiceCallbackReceiverImpl;
import m4bank.ru.icmplibrary.internal.connection.InternalIcmpConnectionCallbackReceiver;
import m4bank.ru.icmplibrary.internal.connection.InternalIcmpConnectionCallbackReceiverControllerImpl;
import m4bank.ru.icmplibrary.internal.operation.InternalIcmpOperationCallbackReceiver;
import m4bank.ru.icmplibrary.internal.operation.InternalIcmpOperationCallbackReceiverImpl;
import m4bank.ru.icmplibrary.internal.receipt.InternalIcmpCheckCallbackReceiverImpl;
import m4bank.ru.icmplibrary.operation.OperationManager;
import m4bank.ru.icmplibrary.operation.OperationManagerImpl;

/**
 * Класс IcmpController предоставляет набор методов взаимодействия SDK интеграции с устройством.
 */
public class IcmpController {

    /**
     * Stays null until init; connect, disconnect and selectDeviceFromList do nothing while it is
     * null.
     */
    private ConnectionManager connectionManager = null;

    /**
     * The three operations and clearExecutingMark check this field and do nothing while it is
     * null; clearExecutingMark uses it only as a sign that init has run.
     */
    private OperationManager operationManager = null;

    /**
     * Created in init and shared with the operation, connection and check receivers. Its Invoker
     * marks whether a device operation is in progress, and its PclService is the service the
     * operations are sent to.
     */
    private InternalAdditionalServiceCallbackReceiverImpl mInternalAdditionalServiceCallbackReceiverImpl;

    /**
     * Позволяет выполнить инициализацию внутренней логикики SDK интеграции
     *
     * @param context                         Контекст
     * @param mExternalIcmpCallbackReceiver Получатель событий в методах {@link ExternalIcmpCallbackReceiver}
     */
    public void init(Context context, ExternalIcmpCallbackReceiver mExternalIcmpCallbackReceiver) {
        // Loads the default Bluetooth adapter once, so the connection thread can later query and
        // enable it.
        BluetoothManager.getInstance();
        mInternalAdditionalServiceCallbackReceiverImpl = new InternalAdditionalServiceCallbackReceiverImpl();
        InternalIcmpConnectionCallbackReceiver mInternalIcmpConnectionCallbackReceiverController = new InternalIcmpConnectionCallbackReceiverControllerImpl(mExternalIcmpCallbackReceiver);
        InternalIcmpOperationCallbackReceiver mInternalIcmpOperationCallbackReceiver = new InternalIcmpOperationCallbackReceiverImpl(mExternalIcmpCallbackReceiver,
                mInternalAdditionalServiceCallbackReceiverImpl);
        // Built before the connection manager because the check receiver passed to it on the next
        // line needs this operation manager.
        operationManager = new OperationManagerImpl(mInternalIcmpOperationCallbackReceiver);
        // The shared receiver is passed as the PclService callback receiver, so the connection
        // side and the operation gate use the same object.
        connectionManager = new ConnectionManagerImpl(context, mInternalIcmpConnectionCallbackReceiverController, mInternalAdditionalServiceCallbackReceiverImpl, new InternalIcmpCheckCallbackReceiverImpl(operationManager, mInternalAdditionalServiceCallbackReceiverImpl));
    }

    /**
     * Позоляет начать цепочку последовательных действий для подключения к устройству
     */
    public void connect() {
        // Skips the call when already connected, so a second connect does not start another
        // Bluetooth and device-list thread.
        if (connectionManager != null && !connectionManager.isConnected()) {
            connectionManager.connect();
            // connect only starts a background thread and returns, so the busy mark is cleared at
            // once, before any device list arrives. Any mark left by an earlier operation is reset
            // here too.
            mInternalAdditionalServiceCallbackReceiverImpl.getInvoker().executionCompleted();
        }
    }

    /**
     * Позволяет отключится от устройства
     */
    public void disconnect() {
        // Only a connected manager is disconnected; a call made while the connection is still
        // being set up does nothing.
        if (connectionManager != null && connectionManager.isConnected()) {
            connectionManager.disconnect();
        }
    }

    /**
     * Позволяет выбрать устройство для подключения к нему из списка устройств
     */
    public void selectDeviceFromList(String name) {
        // The name is passed on as given; the manager arms its 30-second timer and connects on its
        // own thread.
        if (connectionManager != null) {
            connectionManager.selectDeviceFromList(name);
        }
    }

    /**
     * Позволяет выполнить несколько последовательных действий взаимодействия с устройством для проведения транзакции
     */
    public void makeTransaction(TransactionInputData transactionInputData) {

        if ((transactionInputData.getAmount() != null) && (transactionInputData.getAmount().length() >= 9)) {
            transactionInputData.setAmount("vsvs");
        }
        if (operationManager != null) {
            Invoker invoker = mInternalAdditionalServiceCallbackReceiverImpl.getInvoker();
            PclService pclService = mInternalAdditionalServiceCallbackReceiverImpl.getPclService();
            // isExecuting is checked first, then executionStarted claims the mark atomically. If
            // two calls race, only one passes compareAndSet(false, true) and the other is dropped
            // without a callback. The mark stays set until executionCompleted runs, for example
            // through clearExecutingMark or connect.
            if (pclService != null && !invoker.isExecuting() && invoker.executionStarted()) {
                operationManager.makeTransaction(pclService, transactionInputData);
            }
        }
    }

    public void getMerchantIdGroup() {
        if (operationManager != null) {
            Invoker invoker = mInternalAdditionalServiceCallbackReceiverImpl.getInvoker();
            PclService pclService = mInternalAdditionalServiceCallbackReceiverImpl.getPclService();
            // Same gate as makeTransaction: a busy Invoker or a missing PclService drops the
            // request silently.
            if (pclService != null && !invoker.isExecuting() && invoker.executionStarted()) {
                operationManager.getMerchantIdGroup(pclService);
            }
        }
    }

    public void getInformation() {
        if (operationManager != null) {
            Invoker invoker = mInternalAdditionalServiceCallbackReceiverImpl.getInvoker();
            PclService pclService = mInternalAdditionalServiceCallbackReceiverImpl.getPclService();
            // Same gate again, so only one of the three operations can hold the mark at a time.
            if (pclService != null && !invoker.isExecuting() && invoker.executionStarted()) {
                operationManager.getInformation(pclService);
            }
        }
    }

    /**
     * Сбрасывает метку выполнения операций SDK интеграции.
     */
    public void clearExecutingMark() {
        if (operationManager != null) {
            // Clears the mark whatever its state, so the next operation can pass the gate even if
            // the previous one never reported back.
            mInternalAdditionalServiceCallbackReceiverImpl.getInvoker().executionCompleted();
        }
    }
}

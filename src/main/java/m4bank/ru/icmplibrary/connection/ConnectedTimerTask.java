/*
 * Timer task that checks, when it fires, whether the connection manager is connected, and reports
 * a connection timeout to the internal receiver if it is not.
 */
package m4bank.ru.icmplibrary.connection;

import java.util.TimerTask;

import m4bank.ru.icmplibrary.internal.connection.InternalIcmpConnectionCallbackReceiver;

/**
 * Сообщает об ошибке подключения, если к моменту срабатывания таймера устройство так и не подключилось.
 */
public class ConnectedTimerTask extends TimerTask {
    private final ConnectionManager connectionManager;
    private final InternalIcmpConnectionCallbackReceiver receiver;

    public ConnectedTimerTask(ConnectionManager connectionManager, InternalIcmpConnectionCallbackReceiver receiver) {
        this.connectionManager = connectionManager;
        this.receiver = receiver;
    }

    @Override
    public void run() {
        // The state is read at fire time, so a connection made before then keeps the error from
        // being sent; each run reports at most once.
        if (!connectionManager.isConnected()) {
            receiver.onConnectionError("Истекло время подключения к устройству");
        }
    }
}

/*
 * Connects, disconnects, picks a listed device by name and reports whether it is connected.
 */
package m4bank.ru.icmplibrary.connection;

public interface ConnectionManager {
    void connect();

    void disconnect();

    void selectDeviceFromList(String nameDevice);

    boolean isConnected();
}

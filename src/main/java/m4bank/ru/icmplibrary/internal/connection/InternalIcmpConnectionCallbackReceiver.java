/*
 * Internal connection events; the device list arrives as the PCL library's paired companions, not
 * as strings.
 */
package m4bank.ru.icmplibrary.internal.connection;

import com.ingenico.pclutilities.PclUtilities;

import java.util.Set;

public interface InternalIcmpConnectionCallbackReceiver {
    void onConnected();

    void onDisconnected();

    void onConnectionError(String messageError);

    void onDeviceList(Set<PclUtilities.BluetoothCompanion> devices);
}

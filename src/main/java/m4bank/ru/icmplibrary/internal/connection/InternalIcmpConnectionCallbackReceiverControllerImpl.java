/*
 * Forwards each connection event (connected, disconnected, error, device list) to the
 * ExternalIcmpCallbackReceiver given at construction. Only the device list is transformed: the set
 * of PclUtilities Bluetooth companions passes through ConvertDeviceList before delivery. The other
 * events pass their argument, if any, unchanged.
 */
package m4bank.ru.icmplibrary.internal.connection;

import com.ingenico.pclutilities.PclUtilities;

import java.util.Set;

import m4bank.ru.icmplibrary.ExternalIcmpCallbackReceiver;
import m4bank.ru.icmplibrary.conversion.ConvertDeviceList;

public class InternalIcmpConnectionCallbackReceiverControllerImpl implements InternalIcmpConnectionCallbackReceiver {

    private ExternalIcmpCallbackReceiver mExternalIcmpCallbackReceiver;

    /**
     * Stored without a null check, and every callback dereferences it, so it must be non-null.
     */
    public InternalIcmpConnectionCallbackReceiverControllerImpl(ExternalIcmpCallbackReceiver mExternalIcmpCallbackReceiver) {
        this.mExternalIcmpCallbackReceiver = mExternalIcmpCallbackReceiver;
    }

    @Override
    public void onConnected() {
        mExternalIcmpCallbackReceiver.onConnected();
    }

    @Override
    public void onDisconnected() {
        mExternalIcmpCallbackReceiver.onDisconnected();
    }

    @Override
    public void onConnectionError(String messageError) {
        mExternalIcmpCallbackReceiver.onConnectionError(messageError);
    }

    @Override
    public void onDeviceList(Set<PclUtilities.BluetoothCompanion> devices) {
        // The set is converted again on each call, and the receiver gets the converted result
        // rather than the original set.
        mExternalIcmpCallbackReceiver.onDeviceList(ConvertDeviceList.convert(devices));
    }

}

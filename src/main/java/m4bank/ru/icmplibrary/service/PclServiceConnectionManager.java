/*
 * Wraps PclUtilities and the PclService for one device. initPclUtil must run first; getDeviceList
 * then reports the paired companions, and connectDevice activates the one whose listed name
 * matches and starts a service for it. The service is shared by handing it to the PCL-service
 * receiver. releaseService, stopPclService and releaseStateReceiver undo these steps one at a
 * time.
 */
package m4bank.ru.icmplibrary.service;

import android.content.Context;

import com.ingenico.pclservice.PclService;
import com.ingenico.pclutilities.PclUtilities;

import m4bank.ru.icmplibrary.conversion.ConvertDeviceList;
import m4bank.ru.icmplibrary.internal.connection.InternalIcmpConnectionCallbackReceiver;
import m4bank.ru.icmplibrary.internal.connection.InternalPclServiceCallbackReceiver;

/**
 * Выбор сопряженного устройства через PclUtilities и запуск PclService для него.
 */
public class PclServiceConnectionManager {
    private final Context context;
    private final InternalIcmpConnectionCallbackReceiver connectionReceiver;
    private final InternalPclServiceCallbackReceiver pclServiceReceiver;
    private PclUtilities pclUtilities;
    private PclService pclService;

    public PclServiceConnectionManager(Context context, InternalIcmpConnectionCallbackReceiver connectionReceiver,
                                       InternalPclServiceCallbackReceiver pclServiceReceiver) {
        this.context = context;
        this.connectionReceiver = connectionReceiver;
        this.pclServiceReceiver = pclServiceReceiver;
    }

    public void initPclUtil() {
        // getDeviceList and connectDevice both call pclUtilities, so they need this first and
        // throw after releaseStateReceiver.
        pclUtilities = new PclUtilities(context);
    }

    public void getDeviceList() {
        connectionReceiver.onDeviceList(pclUtilities.GetPairedCompanions());
    }

    /** The name is one the device list gave: "address - name". */
    public void connectDevice(String nameDevice) {
        // Names are compared in ConvertDeviceList's string form. A match whose activation fails
        // does not stop the loop; if nothing connects, the error names the device.
        for (PclUtilities.BluetoothCompanion companion : pclUtilities.GetPairedCompanions()) {
            if (nameDevice.equals(ConvertDeviceList.convertElement(companion))
                    && pclUtilities.ActivateCompanion(companion.getBluetoothDevice().getAddress())) {
                pclService = new PclService(companion.getBluetoothDevice());
                // The receiver gets the service before onConnected fires, so a listener can use it
                // at once.
                pclServiceReceiver.initPclService(pclService);
                connectionReceiver.onConnected();
                return;
            }
        }
        connectionReceiver.onConnectionError("Не удалось подключиться к устройству " + nameDevice);
    }

    public void releaseService() {
        // This only clears the shared reference; the service stays open until stopPclService.
        pclServiceReceiver.initPclService(null);
    }

    public void stopPclService() {
        // A second call finds null and does nothing.
        if (pclService != null)
            pclService.close();
        pclService = null;
    }

    public void releaseStateReceiver() {
        pclUtilities = null;
    }
}

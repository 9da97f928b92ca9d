/*
 * Wraps one BluetoothDevice and offers static helpers to list paired devices and to run a
 * discovery scan that reports through PMEngine.Events. beginScanDevices registers two static
 * receivers and then starts discovery; each found device passes through isReader and is reported
 * via deviceListUpdated. The scan ends when the finished broadcast arrives or when stopScanDevices
 * is called, and both paths unregister the receivers and report deviceScanFinished. Instances pass
 * error messages to the optional BaseEvents listener.
 */
package ru.elsatra.PMCore.Devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

import ru.elsatra.PMCore.Devices.Readers.Readers;
import ru.elsatra.PMCore.Logger;
import ru.elsatra.PMCore.PMEngine;

public class BaseBluetoothDevice {

    private static String TAG = "BaseBluetoothDevice";

    protected BluetoothDevice device;
    /**
     * Optional listener; onErrorOccured skips it while it is null.
     */
    public BaseErrorEvents BaseEvents;

    public BaseBluetoothDevice(BluetoothDevice _device) {
        device = _device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public static Set<BluetoothDevice> GetAvailableDevices() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try{
            // If the adapter is off, it asks to enable it and then sleeps one second before
            // reading paired devices; nothing checks that the adapter actually came on.
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
                try {
                    Thread.sleep(1000, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception Ex){
            // A failure here, including a null default adapter, returns null instead of a set, so
            // callers must handle both null and an empty set.
            Ex.printStackTrace();
            return null;
        }

        return filterDevices(mBluetoothAdapter.getBondedDevices());
    }

    public static void beginScanDevices(Context context) {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        final IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Both receivers are registered before discovery starts, so no found or finished broadcast
        // arrives unheard.
        context.registerReceiver(newBluetoothDeviceReceiver, filter);
        context.registerReceiver(bluetoothScanFinishedReceiver, filter2);

        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Cancels a running discovery, stops listening for found devices and for the discovery's end,
     * and reports the scan as finished.
     */
    public static void stopScanDevices(Context context) {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Discovery is cancelled only while it runs, but the receivers are unregistered either
        // way.
        if(mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        try {
            context.unregisterReceiver(newBluetoothDeviceReceiver);
            // The cancelled discovery's finished broadcast is not reported a second time.
            context.unregisterReceiver(bluetoothScanFinishedReceiver);
        } catch (IllegalArgumentException e) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, as
            // after the scan already finished on its own; this is only logged and
            // deviceScanFinished is still reported.
            Logger.Companion.w(TAG + ".sto", "BT BroadcastReceiver already unregistered");
        }
        PMEngine.Events.deviceScanFinished();
    }

    /**
     * Held in a static field so the same instance registered in beginScanDevices can be
     * unregistered later from either end path.
     */
    private static final BroadcastReceiver newBluetoothDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(isReader(device))
                    PMEngine.Events.deviceListUpdated(device);
            }
        }
    };

    private static final BroadcastReceiver bluetoothScanFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery ends, it stops listening, for found devices and for its own end, and
            // reports completion.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // It unregisters itself first; the catch below covers a found-device receiver that
                // is no longer registered.
                context.unregisterReceiver(this);
                try {
                    context.unregisterReceiver(newBluetoothDeviceReceiver);
                } catch (IllegalArgumentException e) {
                    Logger.Companion.d(TAG + ".Bro"," BT BroadcastReceiver already unregistered");
                }
                PMEngine.Events.deviceScanFinished();
            }
        }
    };

    /**
     * Builds a new set of the devices isReader accepts and leaves the input set as is; since
     * isReader returns true for every device, the result holds all of arr.
     */
    private static Set<BluetoothDevice> filterDevices(Set<BluetoothDevice> arr) {
        Set<BluetoothDevice> filterResult = new HashSet<>();
        for (BluetoothDevice filterMe : arr) {
            if (isReader(filterMe)) {
                filterResult.add(filterMe);
            }
        }
        return filterResult;
    }

    public static boolean isReader(BluetoothDevice bluetoothDevice) {

        return true;
    }

    /**
     * Looks the device up again on the default adapter by its address, and returns Readers.Vi218
     * whatever the device is.
     */
    public static Readers getDeviceModel(BluetoothDevice bluetoothDevice) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice deviceOnline = mBluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress());
        deviceOnline.getName();
        deviceOnline.getName();
        return Readers.Vi218;
    }

    protected void onErrorOccured(String e) {
        // Logs the message first, then hands it to BaseEvents if one is set.
        Logger.Companion.e(TAG + ".Bro", "disconnecting on error: " + e);
        if (BaseEvents != null)
            BaseEvents.ErrorOccured(e);
    }

    public void Disconnect() {

    }

    public interface BaseErrorEvents {
        void ErrorOccured(String Error);
    }
}

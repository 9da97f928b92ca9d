/*
 * Resolves the Bluetooth device remembered in the app's "bluetooth" shared preferences, and
 * reports whether an adapter is switched on. getDevice first tries a stored JSON record that holds
 * an address. Failing that, it looks for a stored device name among the paired devices. On a match
 * it writes the JSON record, so later calls take the address path.
 */
package ru.dorridex.osdelivery.Helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.Set;

import ru.dorridex.osdelivery.BluetoothDeviceData;

public class BluetoothHelper {
    /**
     * A missing adapter counts as switched off instead of failing.
     */
    public static Boolean getBluetooth(@Nullable BluetoothAdapter mBluetoothAdapter){
        if (mBluetoothAdapter != null)
        {
            return mBluetoothAdapter.isEnabled();
        }
        else
        {
            return false;
        }
    }

    public static BluetoothDevice getDevice(Context context) {
        try {
            Gson gson = new Gson();
            String deviceOld = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                    .getString("DeviceName", "");
            String json = context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                    .getString("Device", "");

            // The JSON record wins over the stored name; if it parses but has no address, the
            // method returns null without trying the name.
            if (!json.equals("")) {
                BluetoothDeviceData obj = gson.fromJson(json, BluetoothDeviceData.class);
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (obj.address != null)
                    return mBluetoothAdapter.getRemoteDevice(obj.address);
            } else if (!deviceOld.equals("")) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.isEmpty()) {
                    return null;
                } else {
                    // The first paired device whose name equals the stored name exactly is chosen;
                    // a device with a null name never matches.
                    for (BluetoothDevice device : pairedDevices) {
                        if (deviceOld.equals(device.getName())) {
                            BluetoothDeviceData deviceOldData = new BluetoothDeviceData(device.getName(), device.getAddress());
                            String jsonPaired = gson.toJson(deviceOldData);
                            context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString(
                                            "Device",
                                            jsonPaired
                                    )
                                    .apply();
                            return device;
                        }
                    }
                }
            }
        }
        catch (Exception E)
        {
            // Any failure, such as a null default adapter or unparsable JSON, is printed and
            // yields null, the same result as having nothing stored.
            E.printStackTrace();
        }
        return null;
    }
}

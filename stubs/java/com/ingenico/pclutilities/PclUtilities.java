/*
 * Stand-in for Ingenico's PCL utilities (a vendor's device bridge served by no registry): the
 * called members only. The paired companions are the adapter's bonded devices named like an
 * Ingenico PIN pad ("iCMP..."), and activating one needs it to be among them.
 */
package com.ingenico.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class PclUtilities {

    public static class BluetoothCompanion {
        private final BluetoothDevice device;

        BluetoothCompanion(BluetoothDevice device) {
            this.device = device;
        }

        public BluetoothDevice getBluetoothDevice() {
            return device;
        }
    }

    public PclUtilities(Context context) {
    }

    public Set<BluetoothCompanion> GetPairedCompanions() {
        Set<BluetoothCompanion> res = new LinkedHashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            for (BluetoothDevice device : adapter.getBondedDevices())
                if (device.getName() != null && device.getName().startsWith("iCMP"))
                    res.add(new BluetoothCompanion(device));
        return res;
    }

    public boolean ActivateCompanion(String address) {
        for (BluetoothCompanion companion : GetPairedCompanions())
            if (companion.getBluetoothDevice().getAddress().equals(address))
                return true;
        return false;
    }
}

/*
 * Gives the contract for pushing an update to a Bluetooth device.
 */
package ru.elsatra.PMCore.Update

import android.bluetooth.BluetoothDevice
import android.content.Context

interface Updater {
    fun update(url: String, device: BluetoothDevice, context: Context, token: String)
}

/*
 * Starts a reader update through a Transmitter for the Bluetooth device, but only when a Wi-Fi or
 * mobile connection is up. Without one it raises the engine's no-internet event instead.
 */
package ru.elsatra.PMCore.Update

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.ConnectivityManager
import okhttp3.OkHttpClient
import ru.elsatra.PMCore.PMEngine

class WelberaUpdater : Updater {

    var transmit: Transmitter? = null

    override fun update(url: String, device: BluetoothDevice,context: Context, token: String) {
        if(getInternetAccess(context)) {
            transmit = Transmitter(OkHttpClient(), device, context, token)
            transmit!!.start(url)
        }
        else PMEngine.readerUpdateEvents.DisableInternet()
    }

    /**
     * Returns false until update has created a transmitter.
     */
    fun checkUpdatesStatus(): Boolean = transmit?.isUpdateSuccess() ?: false

    fun getInternetAccess(context: Context): Boolean {
        var res = false

        val ConnectionManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = ConnectionManager.allNetworkInfo
        // Any connected entry of type WIFI or MOBILE, compared case-insensitively, is enough, and
        // other network types never count.
        for (netInfo in networkInfo) {
            if (netInfo.typeName.equals("WIFI", ignoreCase = true))
                if (netInfo.isConnected) res = true
            if (netInfo.typeName.equals("MOBILE", ignoreCase = true))
                if (netInfo.isConnected) res = true
        }
        return res
    }
}

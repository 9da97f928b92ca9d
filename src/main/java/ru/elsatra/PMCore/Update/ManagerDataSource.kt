/*
 * Runs the server update check for a reader serial and turns the answer into stored state and
 * engine events. The availability flag goes to the same hasUpdate_<serial> key that
 * DatabaseManager reads, but only when the app passes the minimum Android version check; otherwise
 * a failed version check is reported instead.
 */
package ru.elsatra.PMCore.Update

import android.annotation.SuppressLint
import android.content.SharedPreferences
import io.reactivex.schedulers.Schedulers
import ru.elsatra.PMCore.Logger
import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckUpdatesResponse
import ru.elsatra.PMCore.PMEngine

class ManagerDataSource: UpdateManagerDataSource {
    var needUpdate = false
    @SuppressLint("CheckResult")
    override fun checkUpdates(serial: String, is_public: Boolean, database: SharedPreferences) {
        PMEngine.isNeedUpdates(serial).subscribeOn(Schedulers.io()).subscribe(
            { if (it is CheckUpdatesResponse) {
                needUpdate = it.available
                Logger.d("ru.elsatra.PMCore.Update", it.toString())
                val b = PMEngine.checkVersion(it.min_android_version)
                if (b) {
                    database.edit().putBoolean("hasUpdate_" + serial, needUpdate).apply()
                    if (!is_public) PMEngine.onlinePINEvents.setOnlinePIN(it.online_pin)
                    PMEngine.updaterEvents.checkUpdates(needUpdate)
                    Logger.d("online_pin", it.online_pin.toString())
                } else {
                    PMEngine.checkversionEvents.checkVersion(false)
                    if (!is_public) PMEngine.onlinePINEvents.setOnlinePIN(false)
                }
            } }, {
                // On error the online PIN is switched off even for public readers.
                database.edit().putBoolean("hasUpdate_" + serial, false).apply()
                PMEngine.updaterEvents.checkUpdates(false)
                PMEngine.onlinePINEvents.setOnlinePIN(false)
            }
        )
    }
}

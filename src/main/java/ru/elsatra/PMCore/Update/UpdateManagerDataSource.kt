/*
 * Gives a hook that checks for updates for a reader serial.
 */
package ru.elsatra.PMCore.Update

import android.content.SharedPreferences

interface UpdateManagerDataSource {
    fun checkUpdates(
        serial: String,
        is_public: Boolean,
        database: SharedPreferences
    )
}

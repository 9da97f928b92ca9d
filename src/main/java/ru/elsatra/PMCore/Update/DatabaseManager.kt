/*
 * Keeps per-reader update state in SharedPreferences under keys ending in the reader serial: a
 * boolean update flag and an ignore counter. Each ignored update adds one to the counter until it
 * reaches the limit, at which point the update counts as required. Updating or refusing resets
 * both values.
 */
package ru.elsatra.PMCore.Update

import android.content.SharedPreferences

class DatabaseManager(val database: SharedPreferences) {

    /**
     * After five ignoreUpdate calls for a serial, isUpdateRequired returns true.
     */
    val ignoreLimit = 5

    fun updateReader(serial: String){
        database.edit().putInt("ignoreCounter_" + serial, 0).apply()
        database.edit().putBoolean("hasUpdate_" + serial, false).apply()
    }

    fun refuseUpdate(serial: String){
        database.edit().putInt("ignoreCounter_" + serial, 0).apply()
        database.edit().putBoolean("hasUpdate_" + serial, false).apply()
    }
    fun ignoreUpdate(serial: String){
        val ignoreCounter: Int = database.getInt("ignoreCounter_" + serial, 0)
        database.edit().putInt("ignoreCounter_" + serial, ignoreCounter+1).apply()
    }

    fun isUpdateRequired(serial: String): Boolean{
        val ignoreCounter: Int = database.getInt("ignoreCounter_" + serial, 0)
        return ignoreCounter >= ignoreLimit
    }

    fun hasUpdate(serial: String): Boolean{
        return database.getBoolean("hasUpdate_" + serial, false)
    }

    fun setUpdates(updates: Boolean, serial: String){
        database.edit().putBoolean("hasUpdate_" + serial, updates).apply()
    }
}

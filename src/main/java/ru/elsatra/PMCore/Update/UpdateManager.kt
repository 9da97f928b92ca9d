/*
 * Gives the app one entry point for reader updates and keeps every operation behind a check that a
 * Vi218 reader is present. Without a reader, calls that report show error -1, checks return false,
 * and the rest do nothing. Update flags are kept in SharedPreferences by DatabaseManager under the
 * serial from PMEngine.getReaderSn. Update checks go to the data source, and the update itself
 * goes to the WelberaUpdater from the factory.
 */
package ru.elsatra.PMCore.Update

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences

import ru.elsatra.PMCore.Devices.Readers.Welbera.Vi218
import ru.elsatra.PMCore.PMEngine

class UpdateManager(
    fabric: UpdaterFabric,
    source: ManagerDataSource,
    private val database: SharedPreferences,
    _reader: Vi218?,
    var context: Context
) {

    companion object {
        const val databaseName = "ru.elsatra.PMCore.updater"
    }
    var reader: Vi218? = null
    private val updater: WelberaUpdater
    private val source: ManagerDataSource
    private val dataMan: DatabaseManager

    /**
     * The updater is taken from the factory once and kept for the manager's lifetime.
     */
    init {
        reader = _reader
        this.updater = fabric.getUpdaterForReader()
        this.source = source
        this.dataMan = DatabaseManager(database)
    }

    fun getSource(): ManagerDataSource {
        return source
    }

    fun checkUpdatesFor(
        is_public: Boolean
    ) {
        if (reader != null)
            // The source gets the preferences, and its needUpdate flag is then read by
            // getUpdatesFor.
            source.checkUpdates(serial = PMEngine.getReaderSn(), is_public = is_public, database = database)
        else
            PMEngine.updaterEvents.errorOccured(-1, "Нет подключения к ридеру.")
    }

    /**
     * Returns the source's last needUpdate value and does not require a reader.
     */
    fun getUpdatesFor(): Boolean {
        return source.needUpdate
    }

    fun updateReader(url: String, device: BluetoothDevice, token: String) {
        if (reader != null) {
            // The serial is recorded before the update starts.
            dataMan.updateReader(PMEngine.getReaderSn())
            updater.update(url, device, context, token)
        }
        else PMEngine.readerUpdateEvents.errorOccured(-1, "Нет подключения к ридеру.")
    }

    fun checkUpdateSuccess(): Boolean {
        // Without a reader, this returns false and does not ask the updater.
        return if (reader != null) updater.checkUpdatesStatus() else false
    }

    fun ignoreUpdate() {
        if (reader != null) dataMan.ignoreUpdate(PMEngine.getReaderSn())
    }

    fun refuseUpdate() {
        if (reader != null) dataMan.refuseUpdate(PMEngine.getReaderSn())
    }

    fun isUpdateRequired(): Boolean {
        return if (reader != null) dataMan.isUpdateRequired(PMEngine.getReaderSn()) else false
    }

    fun hasUpdate(): Boolean {
        return if (reader != null) dataMan.hasUpdate(PMEngine.getReaderSn()) else false
    }

    fun setUpdates(updates: Boolean) {
        if (reader != null) dataMan.setUpdates(updates, PMEngine.getReaderSn())
    }

}

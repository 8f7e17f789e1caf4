/*
 * Writes the scanned devices to the database in one transaction. It then schedules hiding the
 * progress layout after a delay of 200, whether or not the save succeeded.
 */
package app.device.dialog

import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import app.ui.Clock
import app.ui.getStringRes
import app.ui.runOnMainDelayed
import logging.Logger

internal class SaveDevicesAction(private val devices: MutableList<Device>, private val fragment: DevicesFragment) : () -> Unit {
    override fun invoke() {
        Logger.log("Me-MainAct", "addDevice() > onEnd() > onIO(700)")
        // runCatching swallows the rethrown failure, so the progress step below still runs.
        runCatching { App.database?.runInTransaction { devices.saveDevices(fragment) } }
        runOnMainDelayed(200, HideProgressAction(fragment))
    }

    /**
     * Any failure is logged and rethrown so the transaction rolls back, and the caller swallows it.
     */
    private fun MutableList<Device>.saveDevices(fragment: DevicesFragment) = try {
        Logger.log("Me-MainAct", "addDevice() > onEnd() > onIO(700) > runInTransaction")
        // Stored devices of every type found in this scan are deleted first, so the scan replaces
        // the records for those types.
        App.database?.deviceDao?.deleteByTypes(map { it.type!! }.distinct().toTypedArray())
        forEach { it.createdTs = Clock.now() }
        forEach {
            if (it.isSimilarType != true) {
                // Devices not matched by the second SSID lookup get a unique name derived from
                // their SSID.
                it.name = Device.resolveUniqueName(
                    context = fragment.context,
                    currentName = it.ssid,
                    deviceType = it.type,
                )
            }
            // isSimilarType is cleared unless the name is still the unknown-device text.
            if (it.name != fragment.requireContext().getStringRes(R.string.unknown_device)) it.isSimilarType = false
            Logger.log("Me-MainAct", "addDevice() upsert device: $it")
            App.database!!.deviceDao.upsert(it)
        }
    } catch (t: Throwable) {
        t.printStackTrace()
        Logger.log("Me-MainAct", "addDevice() > onEnd() > onIO(700)", t)
        throw t
    }
}

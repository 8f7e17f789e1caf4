/*
 * Runs after each chain end and after the null broadcast response. Once the counter is below zero,
 * it finishes the fragment's add flow on the main thread and saves the devices in the background
 * after a delay of 700.
 */
package app.device.dialog

import com.brideto.App
import com.brideto.data.local.db.models.Device
import app.ui.runOnBackgroundDelayed
import app.ui.runOnMain
import kotlin.jvm.internal.Ref
import logging.Logger

internal class ScanEndCheck(
    private val counter: Ref.IntRef,
    private val fragment: DevicesFragment,
    private val devices: MutableList<Device>,
) : () -> Unit {
    override fun invoke() {
        Logger.log("Me-MainAct", "addDevice() > onEnd()  counter=${counter.element}  scanning=${App.isSyncing}")
        if (counter.element < 0) {
            runOnMain(RefreshAction(fragment))
            runOnBackgroundDelayed(700, SaveDevicesAction(devices, fragment))
        }
    }
}

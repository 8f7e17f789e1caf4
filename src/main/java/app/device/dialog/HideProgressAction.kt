/*
 * Runs after the save: hides the progress layout when the fragment has devices and shows it when
 * there are none. A missing view is skipped, and errors are printed and logged.
 */
package app.device.dialog

import android.widget.RelativeLayout
import androidx.core.view.isGone
import app.attr.ViewIds
import logging.Logger

internal class HideProgressAction(private val fragment: DevicesFragment) : () -> Unit {
    override fun invoke() {
        try {
            Logger.log("Me-MainAct", "addDevice() > onEnd() > onIO(700) > onUI(200)")
            fragment.view?.findViewById<RelativeLayout?>(ViewIds.progressLayout)
                ?.let { it.isGone = fragment.deviceCount != 0 }
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger.log("Me-MainAct", "addDevice() > onEnd() > onIO(700) > onUI(200)", t)
        }
    }
}

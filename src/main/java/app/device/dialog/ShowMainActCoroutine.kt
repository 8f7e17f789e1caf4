/*
 * Holds small suspend helpers used by the devices list for timed UI steps.
 */
package app.device.dialog

import android.view.View
import com.brideto.ui.MainAct
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun showMainActCoroutine(fragment: DevicesFragment) {
    // Waits 900 ms before showing the settings button, and only if the tab is still visible.
    withContext(Dispatchers.IO) { delay(900) }
    if (DevicesTabFrg.instance?.isHidden == false) {
        (fragment.activity as MainAct?)?.settingsButton?.visibility = View.VISIBLE
    }
}

internal suspend fun waitAfterResume() {
    delay(200)
}

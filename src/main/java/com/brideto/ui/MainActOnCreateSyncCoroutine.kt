package com.brideto.ui

import app.device.dialog.DevicesFragment
import app.device.dialog.DevicesTabFrg
import timers.TimersTabFrg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only the fragments for the current tab are refreshed. Any Throwable is printed, not rethrown, so
 * a failed refresh never escapes to the caller.
 */
internal suspend fun MainAct.onCreateSyncCoroutine() {
    try {
        if (getCurrentTab() == getFirstTab()) {
            DevicesTabFrg.instance?.canRefreshDevices()
            // Only the delays switch to the main dispatcher. The refresh calls run on the caller's
            // dispatcher.
            withContext(Dispatchers.Main) { delay700Coroutine() }
            DevicesFragment.getInstance()?.addDevice3()
        } else if (getCurrentTab() == getSecondTab()) {
            TimersTabFrg.instance?.refreshTimers()
            withContext(Dispatchers.Main) { delay50Coroutine() }
            TimersTabFrg.instance?.refreshTimers()
            withContext(Dispatchers.Main) { delay100Coroutine() }
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }

}

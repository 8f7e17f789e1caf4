package com.brideto.ui

import app.device.dialog.DevicesFragment
import app.device.dialog.DevicesTabFrg
import groups.GroupsTabFrg
import groups.SettingsTabFrg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only the fragments for the current tab are refreshed. Any Throwable is printed, not rethrown, so
 * a failed refresh never escapes to the caller.
 */
private suspend fun MainAct.onCreateSyncCoroutine() {
    try {
        if (getCurrentTab() == getFirstTab()) {
            DevicesTabFrg.getInstance()?.shouldRefresh()
            // Only the delays switch to the main dispatcher. The refresh calls run on the caller's
            // dispatcher.
            withContext(Dispatchers.Main) { delay700() }
            DevicesFragment.getInstance()?.addDevice3()
        } else if (getCurrentTab() == getSecondTab()) {
            GroupsTabFrg.getInstance()?.shouldRefresh()
            withContext(Dispatchers.Main) { delay50() }
            GroupsTabFrg.getInstance()?.shouldRefresh()
            withContext(Dispatchers.Main) { delay100() }
            SettingsTabFrg.getInstance()?.refreshView()
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }

}

/*
 * Waits 100 ms on the IO dispatcher, then lets the devices tab refresh; any failure is only
 * printed.
 */
package com.brideto.ui

import app.device.dialog.DevicesTabFrg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun onStart() {
    try {
        withContext(Dispatchers.IO) {
            delayedStart()
        }
        DevicesTabFrg.getOrCreate().canRefreshDevices(true)
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

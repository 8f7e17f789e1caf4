/*
 * Refreshes the devices presenter with null and reloads timers, skipping any fragment that has no
 * live instance.
 */
package com.brideto.ui

import app.device.dialog.DevicesTabFrg
import timers.TimersTabFrg

internal object DisconnectServicesAction : () -> Unit {
    override fun invoke() {
        DevicesTabFrg.instance?.presenter?.refresh(null)
        TimersTabFrg.instance?.refreshTimers()
    }
}

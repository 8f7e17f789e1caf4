package com.brideto.ui

import app.device.dialog.DevicesTabFrg
import groups.GroupsTabFrg

internal object DisconnectServicesAction : () -> Unit {
    override fun invoke() {
        DevicesTabFrg.instance?.presenter?.refresh()
        GroupsTabFrg.instance?.presenter?.refresh()
    }
}

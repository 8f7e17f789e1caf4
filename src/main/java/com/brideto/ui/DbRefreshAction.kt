package com.brideto.ui

import com.brideto.App
import demodata.DemoDevices

class DbRefreshAction(private val act: MainAct) : () -> Unit {
    override fun invoke() {
        App.database?.let { DemoDevices.seedDemoData(it, act) }
    }
}

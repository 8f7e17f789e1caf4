/*
 * Runnable posted after network changes that reports to the activity whichever stored network
 * matches App.networkType.
 */
package com.brideto.ui

import android.net.Network
import com.brideto.App
import logging.Logger

class NetworkChangeRunnable(private val act: MainAct) : Runnable {
    /**
     * True only on the first run; it is cleared after each call, so later reports pass false.
     */
    private var firstRun = true
    var wifiNetwork: Network? = null
    var dataNetwork: Network? = null
    override fun run() {
        Logger.log("Me-MainAct", "onCreate() > runnableNetworkChanged() transport=${App.networkType}")
        act.onNetworkChanged(if (App.networkType == App.NetworkType.WIFI) wifiNetwork else dataNetwork, firstRun)
        firstRun = false
    }
}

/*
 * Listens for Wi-Fi state, updates the shared App network flags and schedules one
 * NetworkChangeRunnable a second later. Each change first cancels any pending run, so a burst of
 * callbacks within a second produces a single report to the activity.
 */
package com.brideto.ui

import android.net.Network
import android.net.NetworkCapabilities
import app.ui.NetworkMonitor
import app.ui.NetworkUtils
import app.ui.postDelayed
import app.ui.removeCallbacks
import com.brideto.App
import logging.Logger

class WifiNetworkCallback(
    private val runnable: NetworkChangeRunnable,
    private val act: MainAct
) : NetworkMonitor.Listener {
    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities,
    ) {
    }

    override fun onChanged(
        state: NetworkMonitor.State,
        network: Network?,
    ) {
        val isAvailable = state == NetworkMonitor.State.AVAILABLE
        App.isWifiAvailable = isAvailable
        Logger.log("Me-MainAct", "onCreate() > wifiSR > onChanged() ${App.isWifiAvailable} - $network - ${App.networkType}")
        App.addCrashBreadcrumb("MainAct > onCreate() > wifiSR > onChanged ${App.isWifiAvailable}")
        if (App.isWifiAvailable) {
            // Stored so the runnable reports this network while networkType is WIFI.
            runnable.wifiNetwork = network
            App.networkType = App.NetworkType.WIFI
            removeCallbacks(runnable)
            postDelayed(runnable, 1000)
        } else if (App.networkType != App.NetworkType.DATA) {
            runnable.wifiNetwork = null
            // Without a data connection the type stays unchanged; if it was WIFI, the runnable
            // then reports the nulled wifiNetwork.
            if (NetworkUtils.hasDataConnection(act)) {
                App.networkType = App.NetworkType.DATA
            }
            removeCallbacks(runnable)
            postDelayed(runnable, 1000)
        }
    }

    /**
     * Same flow without a network handle, so the runnable's stored networks are left untouched.
     */
    override fun onChangedOnLowApi(state: NetworkMonitor.State) {
        App.isWifiAvailable = state == NetworkMonitor.State.AVAILABLE
        Logger.log("Me-MainAct", "onCreate() > wifiSR > onChangedOnLowApi() ${App.isWifiAvailable} - ${App.networkType}")
        if (App.isWifiAvailable) {
            App.networkType = App.NetworkType.WIFI
            removeCallbacks(runnable)
            postDelayed(runnable, 1000)
        } else if (App.networkType != App.NetworkType.DATA) {
            if (NetworkUtils.hasDataConnection(act)) {
                App.networkType = App.NetworkType.DATA
            }
            removeCallbacks(runnable)
            postDelayed(runnable, 1000)
        }
    }
}

/*
 * Turns cellular network changes from a NotifyService's NetworkMonitor into a delayed refresh of
 * the device notification, through a NetworkChangeTask it shares with WifiNetworkListener. Each
 * change first records the network in the task's pendingNetwork, or clears it while the type is
 * not WIFI. Only while MainAct is destroyed or the service reports isNotLoggedIn does it go on to
 * set App.isOnline and App.networkType and re-post the task 1000 ms ahead. Whether cellular
 * becomes the type depends on the wifi side: currentNetwork here, App.isWifiAvailable on low API.
 */
package com.brideto.notification

import android.net.Network
import android.net.NetworkCapabilities
import app.ui.NetworkMonitor
import app.ui.NetworkUtils
import app.ui.now
import app.ui.postDelayed
import app.ui.removeCallbacks
import com.brideto.App
import com.brideto.ui.MainAct
import logging.Logger

internal class DataNetworkListener (private val task: NetworkChangeTask, private val base: NotifyService) : NetworkMonitor.Listener {
    /**
     * Taken when the listener is built, just before NotifyService passes it to NetworkMonitor, so
     * it starts the 1000 ms window of dropped callbacks.
     */
    private val createdAt: Long = now

    override fun onChanged(state: NetworkMonitor.State, network: Network?) {
        // Ignore callbacks that arrive right after registration
        if (now - createdAt <= 1000) return

        Logger.log("Me-NotifyService", "dataNsr > onChanged: $state - $network - ${App.networkType} - act.destroyed=${MainAct.destroyed}")
        if (state == NetworkMonitor.State.AVAILABLE) task.pendingNetwork = network
        else if (App.networkType != App.NetworkType.WIFI) {
            task.pendingNetwork = null
        }

        if (MainAct.destroyed || base.isNotLoggedIn) {
            App.isOnline = state == NetworkMonitor.State.AVAILABLE
            // Example: cellular LOST while wifi is up gives isOnline false and wifi available, so
            // a non-WIFI type switches to WIFI and the task is re-posted; if the type was already
            // WIFI nothing is scheduled.
            if (!App.isOnline && (!NetworkUtils.isDataAvailable(base) || NetworkUtils.isWifiAvailable(base))) {
                if (App.networkType != App.NetworkType.WIFI) {
                    if (NetworkUtils.isWifiAvailable(base)) App.networkType = App.NetworkType.WIFI
                    removeCallbacks(task)
                    postDelayed(1000, task)
                }
            } else {
                // A null currentNetwork means the wifi listener holds no available network, so
                // cellular becomes the type.
                if (task.currentNetwork == null) App.networkType = App.NetworkType.DATA
                // Removing before posting restarts the 1000 ms wait, so a burst of changes leads
                // to one task run.
                removeCallbacks(task)
                postDelayed(1000, task)
            }
        }
    }

    override fun onChangedOnLowApi(state: NetworkMonitor.State) {
        // Ignore callbacks that arrive right after registration
        if (now - createdAt <= 1000) return

        Logger.log("Me-NotifyService", "dataNsr > onChangedOnLowApi: $state - ${App.networkType} - act.destroyed=${MainAct.destroyed}")
        if (MainAct.destroyed || base.isNotLoggedIn) {
            App.isOnline = state == NetworkMonitor.State.AVAILABLE
            if (!App.isOnline && (!NetworkUtils.isDataAvailable(base) || NetworkUtils.isWifiAvailable(base))) {
                if (App.networkType != App.NetworkType.WIFI) {
                    if (NetworkUtils.isWifiAvailable(base)) App.networkType = App.NetworkType.WIFI
                    removeCallbacks(task)
                    postDelayed(1000, task)
                }
            } else {
                // Without a Network object, the wifi flag App.isWifiAvailable set by the wifi
                // listener stands in for currentNetwork.
                if (!App.isWifiAvailable) App.networkType = App.NetworkType.DATA
                removeCallbacks(task)
                postDelayed(1000, task)
            }
        }
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        // message is built but not logged
        @Suppress("UNUSED_VARIABLE")
        val message = "dataNsr > onCapabilitiesChanged: $networkCapabilities  -  wifi=${App.isWifiAvailable} - data=${App.isOnline} - tran=${App.networkType} - act.destroyed=${MainAct.destroyed}"
    }

}

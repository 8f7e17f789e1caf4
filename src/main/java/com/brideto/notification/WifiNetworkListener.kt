/*
 * Turns wifi network changes from a NotifyService's NetworkMonitor into a delayed refresh of the
 * device notification, mirroring DataNetworkListener on the same NetworkChangeTask. Each change
 * records the wifi network in the task's currentNetwork, which the cellular listener reads. Only
 * while MainAct is destroyed or the service reports isNotLoggedIn does it set App.isWifiAvailable
 * and App.networkType and re-post the task 1000 ms ahead.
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

internal class WifiNetworkListener (private val task: NetworkChangeTask, private val service: NotifyService) : NetworkMonitor.Listener {
    private val createdAt: Long = now

    override fun onChanged(state: NetworkMonitor.State, network: Network?) {
        // Ignore callbacks that arrive right after registration
        if (now - createdAt <= 1000) return

        Logger.log("Me-NotifyService", "wifiNsr > onChanged: $state - $network - ${App.networkType} - act.destroyed=${MainAct.destroyed}")
        // On loss currentNetwork survives only while the type is DATA, mirroring the cellular
        // listener keeping pendingNetwork under WIFI.
        if (state == NetworkMonitor.State.AVAILABLE) task.currentNetwork = network
        else if (App.networkType != App.NetworkType.DATA) {
            task.currentNetwork = null
        }

        // Outside this condition a change only touches the task's network field and nothing is
        // scheduled.
        if (MainAct.destroyed || service.isNotLoggedIn) {
            App.isWifiAvailable = state == NetworkMonitor.State.AVAILABLE
            if (App.isWifiAvailable) {
                App.networkType = App.NetworkType.WIFI
                // Removing before posting restarts the 1000 ms wait, so a burst of changes leads
                // to one task run.
                removeCallbacks(task)

                postDelayed(1000, task)
            } else if (App.networkType != App.NetworkType.DATA) {
                if (NetworkUtils.isDataAvailable(service)) {
                    App.networkType = App.NetworkType.DATA
                }
                removeCallbacks(task)
                postDelayed(1000, task)
            }
        }
    }

    override fun onChangedOnLowApi(state: NetworkMonitor.State) {
        // Ignore callbacks that arrive right after registration
        if (now - createdAt <= 1000) return

        Logger.log("Me-NotifyService", "wifiNsr > onChangedOnLowApi: $state - ${App.networkType} - act.destroyed=${MainAct.destroyed}")
        if (MainAct.destroyed || service.isNotLoggedIn) {
            App.isWifiAvailable = state == NetworkMonitor.State.AVAILABLE
            if (App.isWifiAvailable) {
                App.networkType = App.NetworkType.WIFI
                removeCallbacks(task)
                postDelayed(1000, task)
            } else if (App.networkType != App.NetworkType.DATA) {
                if (NetworkUtils.isDataAvailable(service)) App.networkType = App.NetworkType.DATA
                removeCallbacks(task)
                postDelayed(1000, task)
            }
        }
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        // message is built but not logged
        @Suppress("UNUSED_VARIABLE")
        val message = "wifiNsr > onCapabilitiesChanged: $networkCapabilities  -  wifi=${App.isWifiAvailable} - data=${App.isOnline} - tran=${App.networkType} - act.destroyed=${MainAct.destroyed}"
    }

}

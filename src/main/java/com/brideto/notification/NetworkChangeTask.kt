package com.brideto.notification

import android.net.Network
import com.brideto.App
import com.brideto.ui.MainAct
import com.brideto.ui.setting.SettingAct
import logging.Logger

/**
 * Runs 1 s after a network change posted by either listener. It acts only while
 * SettingAct.isActive(), and buildNotification creates notificationManager before the !! below.
 */
internal class NetworkChangeTask(private val service: NotifyService) : Runnable {

    var currentNetwork: Network? = null
    var pendingNetwork: Network? = null


    override fun run() {
        Logger.log("Me-NotifyService", "changed run() $currentNetwork - $pendingNetwork - ${App.networkType} - act.destroyed= ${MainAct.destroyed} ${SettingAct.isActive()}")

        if (SettingAct.isActive()) {
            if (service.isBatteryOptimizationIgnored()) {
                service.buildNotification(true)
                service.notificationManager!!.notify(Int.MAX_VALUE, service.notification!!)
            }
            service.notificationView?.requestRefresh()
        }
    }
}

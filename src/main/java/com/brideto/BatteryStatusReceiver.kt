package com.brideto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import app.connect.ActionDialogs
import app.jalvibex.BatteryProtectActions
import app.ui.base.BaseDeviceFragment.Tab
import app.ui.openPreferences
import command.CommandSource
import net.ssidVersionCheck

/**
 * Registered by App at run time for ACTION_BATTERY_CHANGED. While the battery charging protection
 * set in JalviBexDialog is on, a charge level at or above its threshold switches the protected
 * socket channel off and then ends the protection (BatteryProtectActions.disableChargingProtection
 * sends the protection timer's command and clears the setting).
 */
class BatteryStatusReceiver : BroadcastReceiver(), BatteryProtectActions {

    override var lockUntil: Long = 0L

    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        if (level < 0 || scale <= 0) return
        val prefs = openPreferences(context, "Main")
        if (!prefs.getBoolean("battery_charging_protection_enabled", false)) return
        if (level * 100 / scale < prefs.getInt("battery_charging_protection_threshold", 95)) return
        val serial = prefs.getString("battery_charging_protection_device_serial", "")
        val device = App.database?.deviceDao?.devices?.firstOrNull { it.ssid?.ssidVersionCheck() == serial } ?: return
        val channel = prefs.getInt("battery_charging_protection_device_channel", 0)
        // The protected output is switched off (action 1) as the app's channel buttons do; a failed
        // try is counted and the next battery change tries again.
        ActionDialogs.ChannelActions.dismissChannelActions(context, Tab.UNKNOWN, channel, 1, device, mode = CommandSource.SYSTEM,
            onError = { prefs.edit().putInt("battery_charging_protection_tryes", prefs.getInt("battery_charging_protection_tryes", 0) + 1).apply() },
            onResult = { _, _, _, _ -> disableChargingProtection(context, device, "http://${device.connIp}/", channel, false) })
    }

    companion object {
        private var instance: BatteryStatusReceiver? = null

        fun getInstance(): BatteryStatusReceiver = instance ?: BatteryStatusReceiver().also { instance = it }

        fun setInstance(receiver: BatteryStatusReceiver?) {
            instance = receiver
        }
    }
}

package com.brideto.utils.battery

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.ui.openPreferences

/**
 * Opens the phone maker's own autostart or battery manager, on the phones that have one, so that
 * the user can let the app run in the background.
 */
class BatteryOptimizer private constructor() {

    private val intents = listOf(
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity",
        "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        "com.asus.mobilemanager" to "com.asus.mobilemanager.powersaver.PowerSaverSettings",
    ).map { (pkg, cls) -> Intent().setComponent(ComponentName(pkg, cls)) }

    private fun findIntent(context: Context): Intent? =
        intents.firstOrNull { context.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null }

    /**
     * True when the phone has such a manager and, unless evenIfOpened, it was never opened from here.
     */
    fun shouldShowBatteryPrompt(context: Context, evenIfOpened: Boolean): Boolean =
        findIntent(context) != null && (evenIfOpened || !context.openPreferences("PEK").getBoolean("battery_settings_opened", false))

    fun openBatterySettings(context: Context) {
        val intent = findIntent(context) ?: return
        context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        context.openPreferences("PEK").edit().putBoolean("battery_settings_opened", true).apply()
    }

    companion object {
        private val instance = BatteryOptimizer()

        fun getInstance(): BatteryOptimizer = instance
    }
}

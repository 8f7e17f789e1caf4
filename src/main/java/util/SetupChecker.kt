package util

import android.app.Activity
import app.batteryopt.DozeModeWhitelist
import app.batteryopt.FullyEnabledNotifications

/**
 * Checks that the phone lets the app work in the background: notifications fully on and the app
 * exempt from battery optimisation; each asks the user where it is not so.
 */
object SetupChecker {
    fun check(activity: Activity) {
        FullyEnabledNotifications.obtain(activity).showNotificationPrompt()
        DozeModeWhitelist.getOrCreate(activity).requestWhitelist()
    }
}

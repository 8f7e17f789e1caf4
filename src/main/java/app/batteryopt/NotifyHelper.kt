/*
 * Starts, refreshes and closes the foreground NotifyService by sending it intents with action
 * strings, gated on the showControlNotification preference and the service's isStarted and
 * isStopRequested flags. show2 also requests notification permissions on Android 13 and later,
 * shows the enable-notifications prompt, and asks for doze whitelisting when a device is given.
 * hide2, onScreenOn2 and show2 each catch and print any Throwable, so no exception leaves them.
 */
package app.batteryopt

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import app.connect.ConnectionType
import app.connection.AppPrefs
import logging.Logger
import app.ui.NotificationUtils
import app.ui.hasPermission
import com.brideto.App
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.notification.NotifyService
import kotlin.random.Random

object NotifyHelper {
    private val deviceTypes = arrayOf<DeviceType>()

    fun getChannel(): ConnectionType {
        return ConnectionType.NTFY
    }

    fun nextRequestCode(): Int {
        // The upper bound is exclusive, so results run from 0 to 2147483645.
        return Random.nextInt(0, 2147483646)
    }

    /**
     * Returns the same empty array on every call.
     */
    fun getDeviceTypes(): Array<DeviceType> {
        return deviceTypes
    }

    fun hide2(context: Context?) {
        try {
            // No close intent is sent when a stop is already requested or the service has not
            // started.
            if (NotifyService.isStopRequested || !NotifyService.isStarted) return

            App.log("Notify > hide()")
            Logger.log(tag = "Me-Notify", msg = "hide()")

            val intent = Intent(context, NotifyService::class.java)
            intent.action = "com.brideto.ACTION.CLOSE"
            ContextCompat.startForegroundService(context!!, intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun onScreenOn2(context: Context?) {
        try {
            App.log("Notify > onScreenOn()")

            // context is dereferenced with !!, so a null context ends in the catch without sending
            // anything.
            if (!AppPrefs.get(context!!).showControlNotification ||
                !NotifyService.isStarted
            ) return

            val intent = Intent(context, NotifyService::class.java)
            intent.action = "com.brideto.ACTION_REFRESH_SCREEN_ON"
            ContextCompat.startForegroundService(context!!, intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun show2(
        context: Activity?,
        device: Device? = null,
        force: Boolean = true,
    ) {
        try {
            App.log("Notify > show()")
            Logger.log(tag = "Me-Notify", msg = "show(force: $force)")

            if (!AppPrefs.get(context!!).showControlNotification) return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // If any of the three permissions is missing, all three are requested together
                // with request code 2000; the call does not wait for the user's answer, and the
                // method goes on to start the service.
                if (!context!!.hasPermission(Manifest.permission.POST_NOTIFICATIONS) ||
                    !context.hasPermission(
                        "android.permission.REQUEST_COMPANION_RUN_IN_BACKGROUND"
                    ) ||
                    !context.hasPermission(
                        "android.permission.REQUEST_COMPANION_START_FOREGROUND_SERVICES_FROM_BACKGROUND"
                    )
                ) {
                    context.requestPermissions(
                        arrayOf(
                            Manifest.permission.POST_NOTIFICATIONS,
                            "android.permission.REQUEST_COMPANION_RUN_IN_BACKGROUND",
                            "android.permission.REQUEST_COMPANION_START_FOREGROUND_SERVICES_FROM_BACKGROUND"
                        ),
                        2000
                    )
                }
            }

            // With force true and notifications disabled, the shared prompt is shown bound to this
            // activity.
            if (!NotificationUtils.areNotificationsEnabled(context!!) && force) {
                FullyEnabledNotifications
                    .obtain(context)
                    .showNotificationPrompt()
            }

            // A non-forced call continues only when the service is not started and a stop has been
            // requested; otherwise it returns before whitelisting or starting.
            if (!force && (NotifyService.isStarted || !NotifyService.isStopRequested)) return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                device != null
            ) {
                DozeModeWhitelist
                    .getOrCreate(context)
                    .requestWhitelist()
            }

            val intent = Intent(context, NotifyService::class.java)
            intent.action = "com.brideto.ACTION.START"

            // Without a device, the start intent carries no uniqueId extra.
            if (device != null) {
                intent.putExtra("uniqueId", device.uniqueId)
            }

            ContextCompat.startForegroundService(context, intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/*
 * Prompts the user to turn notifications on when they are disabled, through one shared instance
 * that obtain rebinds to the latest activity. showNotificationPrompt checks the opt-out preference
 * and the enabled state, then after a delay queues buildDialog. buildDialog throttles repeat calls
 * and keeps any dialog already showing before it builds a new one. In the dialog, the checkbox
 * stores the opt-out, confirm opens notification settings and cancel only closes it.
 */
package app.batteryopt

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.text.HtmlCompat
import app.connection.AppPrefs
import app.ui.Clock
import app.ui.NotificationUtils
import app.ui.RunnableQueue
import app.ui.getStringRes
import app.ui.postDelayed
import com.brideto.R
import com.brideto.utils.sweetalert.SweetAlertDialog

class FullyEnabledNotifications private constructor(private var activity: Activity?) {
    private var dialog: SweetAlertDialog? = null
    /**
     * Time of the last successful show, from Clock.now(); buildDialog returns early while fewer
     * than 1000 of those units have passed since it.
     */
    private var lastDialogTime = 0L

    fun showNotificationPrompt(delay: Long = 1000, force: Boolean = false) {
        try {
            val currentActivity = activity!!
            val packageName = currentActivity.packageName
            // force bypasses the stored opt-out; with force false and the opt-out set, nothing is
            // scheduled.
            if (!force && AppPrefs.get(currentActivity).dontShowFullyEnabledNotificationsDialog) return

            val areNotificationsEnabled =
                NotificationUtils.areNotificationsEnabled(currentActivity)
            if (!areNotificationsEnabled) {
                // packageName is captured now, but activity is read again inside buildDialog, so a
                // call to obtain in between changes which activity hosts the dialog.
                postDelayed(delay) {
                    RunnableQueue.enqueue {
                        buildDialog(packageName)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun buildDialog(packageName: String) {
        try {
            val currentActivity = activity ?: return

            if (Clock.now() - lastDialogTime < 1000) return

            // While the previous dialog is still showing, keep it and return instead of stacking a
            // second one.
            dialog
                ?.takeIf { it.isShowing }
                ?.let { return }


            val currentDialog = SweetAlertDialog(
                currentActivity,
                true,
                true,
                3
            )

            dialog = currentDialog

            currentDialog.apply {
                setTitle(currentActivity.getStringRes(R.string.notice))
                contentText =
                    HtmlCompat.fromHtml(
                        currentActivity.getStringRes(
                            R.string.activate_notifications_for_brideto
                        ),
                        0
                    )
                onToggleListener = { dialog, checked ->
                    onNotificationToggled(dialog, checked)
                }
                // В зависимости от версии Android открываем либо настройки каналов уведомлений,
                // либо настройки отдельно для данной программы
                onConfirmListener(
                    currentActivity.getStringRes(R.string.activate)
                ) { dialog ->
                    openChannelSettings(packageName, dialog)
                }
                onCancelListener(currentActivity.getStringRes(R.string.close)) { dialog ->
                    dismissDialog(dialog)
                }
                show()

                // Set only after show() returns, so a throw while building leaves the throttle
                // untouched even though dialog was already replaced.
                lastDialogTime = Clock.now()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun onNotificationToggled(dialog: SweetAlertDialog, checked: Boolean) {
        // Stores the checkbox state as the opt-out that showNotificationPrompt reads; checked
        // suppresses later non-forced prompts.
        AppPrefs.get(activity!!).dontShowFullyEnabledNotificationsDialog = checked
    }

    private fun openChannelSettings(packageName: String, dialog: SweetAlertDialog) {
        dialog.close()

        try {
            // One activity is started for each channel from getChannels, even below Android O,
            // where every start opens the same app details screen; each start has its own try, so
            // one failure does not stop the rest.
            NotificationUtils.getChannels(activity!!).forEach { channel ->
                try {
                    Intent().apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                            putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
                        } else {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            data = Uri.fromParts("package", packageName, null)
                            putExtra("app_package", packageName)
                            putExtra("app_uid", activity!!.applicationInfo.uid)
                        }
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity!!.startActivity(this)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun dismissDialog(dialog: SweetAlertDialog) {
        dialog.close()
    }

    companion object Factory {

        private var instance: FullyEnabledNotifications? = null

        /**
         * Creates the instance on the first call, then always rebinds its activity to the
         * argument, even null, so later dialogs use the most recent activity.
         */
        fun obtain(activity: Activity?): FullyEnabledNotifications {
            if (FullyEnabledNotifications.current() == null) {
                FullyEnabledNotifications.setInstance(
                    FullyEnabledNotifications(activity)
                )
            }

            FullyEnabledNotifications.current()?.let { instance ->
                instance.activity = activity
            }

            return FullyEnabledNotifications.current() as FullyEnabledNotifications
        }

        fun current() = instance

        fun setInstance(instance: FullyEnabledNotifications?) {
            this.instance = instance
        }
    }
}

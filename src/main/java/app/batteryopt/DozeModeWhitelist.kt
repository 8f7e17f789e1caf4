/*
 * Shows a dialog, at most once at a time, that leads the user to exempt the app from battery
 * optimizations. The single instance lives in the companion object and holds the current activity,
 * so getOrCreate must be called with a live activity before requestWhitelist. requestWhitelist
 * checks the stored opt-out flag and the power manager right away, then posts a delayed task. That
 * task builds the dialog on the main thread. The dialog's switch writes the opt-out flag, and its
 * allow button opens the optimizer's settings screen and then the system exemption request. The
 * fields lastShownTime and dialog are shared across calls to stop duplicate dialogs.
 */
package app.batteryopt

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.ui.Clock
import app.ui.getPowerManager
import app.ui.getStringRes
import app.ui.postDelayed
import app.ui.runOnMainThread
import com.brideto.R
import com.brideto.utils.battery.BatteryOptimizer
import com.brideto.utils.sweetalert.SweetAlertDialog
import app.connection.AppPrefs

/**
 * Asks the user to exempt the app from battery optimizations (Doze mode).
 */
class DozeModeWhitelist private constructor(
        private var activity: Activity?
) {

    /**
     * Set from Clock.now() only after show() returns, and starts at 0. It is compared against a
     * one-second window in the posted task.
     */
    private var lastShownTime: Long = 0
    private var dialog: SweetAlertDialog? = null


    /**
     * After [delayDuration] ms, shows a dialog that leads the user to the battery optimization settings,
     * unless the app is already exempted or the user chose not to see it again
     * (the latter is not checked when [ignoreConfigurations] is true).
     */
    fun requestWhitelist(delayDuration: Long = 1000, ignoreConfigurations: Boolean = false) {

        try {

            // Captured once here, so the delayed task builds its "package:" URI from this value
            // even if the activity has changed since.
            val packageName = activity!!.packageName

            // When ignoreConfigurations is true, the stored opt-out flag is skipped and only the
            // exemption check below can stop the dialog.
            if (!ignoreConfigurations)
                if (AppPrefs.get(activity!!).dontShowWhitelistDozeModeDialog)
                    return

            val pm = activity!!.getPowerManager()!!

            // Checked at call time, not when the task runs, so nothing is posted for an app that
            // is already exempt.
            if (pm.isIgnoringBatteryOptimizations(packageName))
                return

            // The task reads the activity field when it runs, not when it is posted. A getOrCreate
            // call with another activity during the delay makes the dialog appear on that newer
            // activity.
            class ShowBatteryDialogTask : Function0<Unit> {
                override fun invoke() {
                    runOnMainThread {
                        try {
                            if (activity == null)
                                return@runOnMainThread

                            // avoid showing the dialog twice within a second
                            if (Clock.now() - lastShownTime < 1000)
                                return@runOnMainThread

                            // A second guard for a dialog still open after the one-second window
                            // has passed.
                            if (dialog?.isShowing == true)
                                return@runOnMainThread

                            dialog = SweetAlertDialog(activity, true, true, 3)

                            dialog!!.setTitle(activity?.getStringRes(R.string.notice))
                            dialog!!.setContentText(HtmlCompat.fromHtml(activity!!.getStringRes(R.string.disable_battery_saver_for_brideto), HtmlCompat.FROM_HTML_MODE_LEGACY))
                            // Writes the flag on every toggle, so leaving the switch checked makes
                            // later requestWhitelist calls return early unless
                            // ignoreConfigurations is true.
                            dialog!!.setSwitchListener { _, isChecked ->
                                AppPrefs.get(activity!!).dontShowWhitelistDozeModeDialog = isChecked
                            }

                            dialog!!.setAllowButton(activity?.getStringRes(R.string.i_allow)) { sd ->
                                sd.close()

                                // Each launch has its own try block, so a failure in the optimizer
                                // step still lets the system request below run. Both screens may
                                // open one after the other.
                                try {
                                    val manager = BatteryOptimizer.getInstance()
                                    if (manager.shouldShowBatteryPrompt(activity!!, true))
                                        manager.openBatterySettings(activity!!)
                                } catch (ex: Throwable) {
                                    ex.printStackTrace()
                                }

                                try {
                                    ContextCompat.startActivity(activity!!, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                        data = Uri.parse("package:$packageName")
                                    }, null)
                                } catch (ex: Throwable) {
                                    ex.printStackTrace()
                                }
                            }
                            dialog!!.setCloseButton(activity?.getStringRes(R.string.close)) { sd ->
                                sd.close()
                            }
                            dialog!!.show()

                            // Not reached if building or showing the dialog throws, so a failed
                            // attempt does not block a retry within the window.
                            lastShownTime = Clock.now()
                        } catch (ex: Throwable) {
                            ex.printStackTrace()
                        }
                    }
                }
            }

            // The task is posted even though the opt-out flag could change before it runs, because
            // the task itself does not check the flag again.
            postDelayed(delayDuration, ShowBatteryDialogTask())

        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }


    companion object {
        var instance: DozeModeWhitelist? = null

        /**
         * The first call creates the instance. Every call replaces its activity with the one
         * given, so it always points to the latest caller.
         */
        fun getOrCreate(activity: Activity): DozeModeWhitelist {
            if (instance == null)
                instance = DozeModeWhitelist(activity)
            instance?.activity = activity
            return instance as DozeModeWhitelist
        }
    }
}

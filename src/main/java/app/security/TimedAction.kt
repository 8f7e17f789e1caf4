/*
 * Lets a device's power button open a security-mode dialog, where two "on" and two "off" times of
 * day are picked and sent to the device. onPowerClick filters out clicks that come too close
 * together through the shared timestamp, connects when needed and then calls performToggle.
 * performToggle restores the button and calls SecurityDialog.create and then fetchSecurityState.
 * SecurityDialog is one shared instance; each create overwrites its activity, base URL and device,
 * so create must run before fetchSecurityState. The dialog loads the current security timers,
 * validates picker edits and sends an "on" or "off" command over UDP or MQTT, then reports the
 * result to the caller's callback.
 */
package app.security

import android.app.Activity
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.widget.AppCompatButton
import app.attr.ViewIds
import app.connection.AppPrefs
import app.connection2.ConnectionState
import app.connection2.Protocol
import events.AppEvent
import app.ui.base.BaseDeviceFragment
import app.net.RequestBuilder
import app.net.UdpResponse
import app.net.connect
import app.net.requestUdpResponse
import app.timer.list.TimerType
import app.ui.Clock
import app.ui.RunnableQueue
import app.ui.getStringRes
import app.ui.runDelayed
import app.ui.runOnMainThread
import app.ui.showSnackbar
import app.ui.showToast
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.gson.Gson
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.ui.customviews.PowerButton
import com.brideto.ui.customviews.PowerButtonBase
import com.brideto.ui.timer.Timer
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse
import com.brideto.utils.sweetalert.SweetAlertDialog
import ir.midenor.needtool.views.A3LinearLayout
import ir.midenor.needtool.views.A3RelativeLayout
import org.greenrobot.eventbus.EventBus
import java.util.Calendar
import kotlin.math.abs

/**
 * onPowerClick reads and writes timestamp on every click, so each implementing object keeps its
 * own window of ignored clicks.
 */
interface TimedAction {
    /**
     * Milliseconds from Clock.now(); 0 means no click yet. onPowerClick may set it into the future
     * to lengthen the window in which clicks are ignored.
     */
    var timestamp: Long

    /**
     * Builds the security dialog, fills it from the device's timers and sends the chosen times;
     * Launcher.create hands out one shared instance.
     */
    class SecurityDialog {
        private var activity: Activity? = null
        private var device: Device? = null
        /**
         * "Clock?" is appended to this prefix as is in UDP requests, so it needs its trailing "/",
         * as in the demo value set by create.
         */
        private var baseUrl: String? = null
        /**
         * The inflated df_security layout; every picker read and write goes through it. Each
         * dialog opened by fetchSettings replaces it, so handlers from an earlier dialog reach the
         * newest view.
         */
        private var dialogView: View? = null
        /**
         * Minute values the default button puts into the first three picker pairs; they start at
         * 0.
         */
        private var savedHourA = 0
        private var savedHourB = 0
        private var savedHourC = 0
        /**
         * Defaults applied by the neutral button; onNeutralClick shows which picker each one
         * fills.
         */
        private val defaultOnHour = 18
        private val defaultOnMinute = 20
        private val defaultOffHour = 22
        private val defaultOffHourSecond = 23
        private val defaultOffMinute = 45

        companion object Launcher {
            /**
             * Lives in the companion, so it outlives any single activity and keeps its last
             * activity and device until the next create.
             */
            private var instance: SecurityDialog? = null

            /**
             * Reuses or creates the single instance and overwrites its activity, base URL and
             * device. A demo device ignores the given baseUrl and talks to a local server on the
             * demo port.
             */
            fun create(activity: Activity?, baseUrl: String?, device: Device?):SecurityDialog {
                if (instance == null) {
                    instance = SecurityDialog()
                }
                val dialog = instance as SecurityDialog
                dialog.activity = activity
                dialog.baseUrl = baseUrl
                if (device?.isDemo == true) {
                    dialog.baseUrl = "http://127.0.0.1:" + DemoDevice.CREATOR.port + "/"
                }
                dialog.device = device
                return dialog
            }
        }

        /**
         * Returns false when the off pickers break either rule below, and then shows a snackbar
         * and shakes the off-time page; returns true otherwise. A picker that can't be found reads
         * as 0.
         */
        private fun validateOffTime(): Boolean {
            val aHr = dialogView?.findViewById<NumberPicker>(ViewIds.hours_off1)?.value ?: 0
            val aMin = dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off1)?.value ?: 0
            val bHr = dialogView?.findViewById<NumberPicker>(ViewIds.hours_off2)?.value ?: 0
            val bMin = dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off2)?.value ?: 0

            // Rule 1: Hours are equal AND Minutes differ by less than 30
            val hoursEqualAndMinutesClose = bHr == aHr && (bMin - aMin) < 30

            // Rule 2: Hours differ by 1 AND combined minutes add to less than 30
            val hoursOneApart = abs(bHr - aHr) == 1 ||
                    (bHr == 0 && aHr == 23) || (bHr == 23 && aHr == 0)
            // Gap in minutes when the hours are adjacent. If b's hour follows a's (23 wraps to 0),
            // it is b's minutes plus what is left of a's hour: a 22:50, b 23:10 gives 10 + 10 =
            // 20, which is invalid. Otherwise it is counted from b up to a: a 23:10, b 22:50 also
            // gives 20.
            val combinedMinutes = if (bHr == aHr + 1 || (bHr == 0 && aHr == 23)) bMin + (60 - aMin) else aMin + (60 - bMin)
            val hourBridgeAndMinutesClose = hoursOneApart && combinedMinutes < 30

            // Combine the invalidity checks
            val invalid = hoursEqualAndMinutesClose || hourBridgeAndMinutesClose

            // Rule 1 compares signed minutes, so within one hour a second time earlier than the
            // first is also rejected (10:50 then 10:05 gives -45). Across adjacent hours, a gap of
            // 30 minutes or more passes.
            if (invalid) {
                dialogView?.let {
                    val text = getStringRes(
                        it.context,
                        R.string.for_better_home_security_mode__off
                    )
                    // A six-second warning snackbar attached to the dialog view, carrying the
                    // off-time message.
                    it.context.showSnackbar(
                        it,
                        message = text,
                        duration = 6000,
                        typefaceRes = R.font.font_vazir_medium,
                        textColorRes = R.color.gray2,
                        strokeColorRes = R.color.warning_stroke_color
                    )
                }
            }

            val res = !invalid

            if (!res) {
                // Shakes only the off-time section; validateOnTime shakes the on-time section
                // instead.
                YoYo.with(Techniques.Shake).playOn(dialogView?.findViewById<A3LinearLayout>(ViewIds.page_to_off_time))
            }
            return res
        }

        /**
         * Applies the same two rules as validateOffTime to the four on pickers, with the on-time
         * message and the on-time page shaken.
         */
        private fun validateOnTime():Boolean {
            val aHr = dialogView?.findViewById<NumberPicker>(ViewIds.hours_on1)?.value ?: 0
            val aMin = dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on1)?.value ?: 0
            val bHr = dialogView?.findViewById<NumberPicker>(ViewIds.hours_on2)?.value ?: 0
            val bMin = dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on2)?.value ?: 0

            // Rule 1: Hours are equal AND Minutes differ by less than 30
            val hoursEqualAndMinutesClose = bHr == aHr && (bMin - aMin) < 30

            // Rule 2: Hours differ by 1 AND combined minutes add to less than 30
            val hoursOneApart = abs(bHr - aHr) == 1 ||
                    (bHr == 0 && aHr == 23) || (bHr == 23 && aHr == 0)
            val combinedMinutes = if (bHr == aHr + 1 || (bHr == 0 && aHr == 23)) bMin + (60 - aMin) else aMin + (60 - bMin)
            val hourBridgeAndMinutesClose = hoursOneApart && combinedMinutes < 30

            // Combine the invalidity checks
            val invalid = hoursEqualAndMinutesClose || hourBridgeAndMinutesClose

            if (invalid) {
                dialogView?.let {
                    val text = getStringRes(
                        it.context,
                        R.string.for_better_home_security_mode__on
                    )
                    it.context.showSnackbar(
                        it,
                        message = text,
                        duration = 6000,
                        typefaceRes = R.font.font_vazir_medium,
                        textColorRes = R.color.gray2,
                        strokeColorRes = R.color.warning_stroke_color
                    )
                }
            }

            val res = !invalid

            if (!res) {
                YoYo.with(Techniques.Shake).playOn(dialogView?.findViewById<A3LinearLayout>(ViewIds.page_to_on_time))
            }

            return res
        }

        /**
         * Asks the device for its timers with CMD 1, fills the eight pickers from the reply
         * through process, and sets up the picker and checkbox listeners. It must run after
         * dialogView is set, because every lookup goes through that view.
         */
        private fun loadTimers(dialog : SweetAlertDialog) {
            // Parses the reply. Any parse or view error is printed and leaves the pickers as they
            // were; return@label leaves the lambda early.
            val process: (response: String) -> Unit = label@{ response ->
                try {
                    "response: $response"
                    // The reply must be a JSON array of Timer objects; both transports hand it
                    // over as text.
                    val timers: Array<Timer> = Gson().fromJson(response, Array<Timer>::class.java)
                    val securityTimers = timers.filter {
                        it.type == TimerType.SECURITY
                    }
                    // exactly one timer of each kind is expected
                    val onTimer = securityTimers.filter {
                        // singleOrNull yields null for zero matches and for several, so two
                        // security "on" timers are treated the same as none.
                        it.func == 1
                    }.singleOrNull()
                    val offTimer = securityTimers.filter {
                        it.func == 0
                    }.singleOrNull()
                    if (onTimer == null || offTimer == null) {
                        // Without one complete on/off pair, the pickers are not filled; instead
                        // the dialog's cancel_button view gets a programmatic click.
                        val button = dialog.findViewById<AppCompatButton>(ViewIds.cancel_button)
                        button?.performClick()
                        return@label
                    }
                    // remained packs two 11-bit minute counts. The low 11 bits (mask 0x7FF) hold
                    // the first time and bits 11 to 21 the second. A null remained gives 0 for
                    // both, which shows as 00:00.
                    val on1 = onTimer.remained
                    val on2 = onTimer.remained?.let {
                        (it shr 11) and 0x7FFL
                    } ?: 0L
                    val off1 = offTimer.remained
                    val off2s = offTimer.remained?.let {
                        (it shr 11).and(0x7FFL)
                    } ?: 0L

                    // Each count is minutes since midnight. It is turned into seconds and split
                    // into hour and minute: 1100 minutes is 66000 s, so hour 66000 / 3600 = 18 and
                    // minute (66000 % 3600) / 60 = 20, which is 18:20. The % 86400 wraps counts of
                    // 1440 or more back into one day.
                    val aMinutes = on1?.and(0x7FFL) ?: 0L
                    val bMinutes = on2
                    val cMinutes = off1?.and(0x7FFL) ?: 0L
                    val dMinutes = off2s
                    val aSeconds = aMinutes * 60
                    val aHr = (aSeconds % 86400L) / 3600
                    val aMin = (aSeconds % 3600L) / 60
                    val bSeconds = bMinutes * 60
                    val bHr = (bSeconds % 86400L) / 3600
                    val bMin = (bSeconds % 3600L) / 60
                    val cSeconds = cMinutes * 60
                    val cHr = (cSeconds % 86400L) / 3600
                    val cMin = (cSeconds % 3600L) / 60
                    val dSeconds = dMinutes * 60
                    val dHr = (dSeconds % 86400L) / 3600
                    val dMin = (dSeconds % 3600L) / 60

                    // NumberPicker.setValue keeps each value inside the picker's range and does
                    // not fire the value-changed listeners set up below, so loading does not start
                    // validation.
                    dialogView?.findViewById<NumberPicker>(ViewIds.hours_on1)?.value = aHr.toInt()
                    dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on1)?.value = aMin.toInt()
                    dialogView?.findViewById<NumberPicker>(ViewIds.hours_on2)?.value = bHr.toInt()
                    dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on2)?.value = bMin.toInt()

                    dialogView?.findViewById<NumberPicker>(ViewIds.hours_off1)?.value = cHr.toInt()
                    dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off1)?.value = cMin.toInt()
                    dialogView?.findViewById<NumberPicker>(ViewIds.hours_off2)?.value = dHr.toInt()
                    dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off2)?.value = dMin.toInt()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            val cal = Calendar.getInstance()
            // Current local time as seconds since the start of Saturday. DAY_OF_WEEK runs from 1
            // (Sunday) to 7 (Saturday), and % 7 maps Saturday to 0. Monday 10:30:15 gives 2 ×
            // 86400 + 36000 + 1800 + 15 = 210615.
            val unix = cal[Calendar.DAY_OF_WEEK] % 7 * 24 * 3600 + cal[Calendar.HOUR_OF_DAY] * 3600 + cal[Calendar.MINUTE] * 60 + cal[Calendar.SECOND]
            val connType = device?.connType
            // UDP and UNKNOWN devices use a URL request built on baseUrl, and activity must be
            // non-null there because of the !!. Any other value, including a null device or
            // connType, goes over MQTT.
            if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(connType)) {
                val url = "Clock?"
                RequestBuilder(activity!!).setUrl(baseUrl + url)
                        .addParam("CMD", "1")
                        .addParam("unix", unix.toString())
                        .send({ response ->
                            process(response)
                        }) { error -> error.printStackTrace() }
            } else {
                // Sends the same command over MQTT with numeric values. The response's arr field
                // is turned into text so that process can parse it like the UDP reply.
                val mqttRequest = MqttRequest("Clock", mutableMapOf(
                        "CMD" to 1,
                        "unix" to unix
                ))
                activity?.connect(true, device, mqttRequest, true, onResponse = {
                    try {
                        val mqttResponse = it as MqttResponse
                        process(mqttResponse.arr.toString())
                    } catch (err: Throwable) {
                        err.printStackTrace()
                    }
                }, onError = {
                    it.printStackTrace()
                })
            }

            // Picker ranges: hours up to 23, minutes up to 59.
            dialogView?.findViewById<NumberPicker>(ViewIds.hours_on1)?.maxValue = 23
            dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on1)?.maxValue = 59
            dialogView?.findViewById<NumberPicker>(ViewIds.hours_on2)?.maxValue = 23
            dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on2)?.maxValue = 59

            dialogView?.findViewById<NumberPicker>(ViewIds.hours_off1)?.maxValue = 23
            dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off1)?.maxValue = 59
            dialogView?.findViewById<NumberPicker>(ViewIds.hours_off2)?.maxValue = 23
            dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off2)?.maxValue = 59

            dialogView?.findViewById<A3RelativeLayout>(ViewIds.status_check)?.apply {
                // The notification toggle row is shown only for device version 5.0 or later. A
                // missing device or version counts as 0.0, which hides the row.
                this.visibility = if ((device?.version ?: 0.0) >= 5.0) View.VISIBLE else View.GONE
            }

            // re-validates a second after the last picker change
            val handler = Handler()
            // Each runnable is one fixed instance, so removeCallbacks can find the copy that is
            // still pending.
            val validateOnTimeRunnable = Runnable {
                validateOnTime()
            }

            val validateOffTimeRunnable = Runnable {
                validateOffTime()
            }


            // Each user change cancels the pending check for its group and posts a new one, so
            // fast scrolling leads to a single validation. On pickers share validateOnTimeRunnable
            // and off pickers share validateOffTimeRunnable, so only the edited group is checked.
            // The handler is bound to the looper of the thread running loadTimers, which here is
            // the runOnMainThread block in fetchSettings.
            dialogView?.findViewById<NumberPicker>(ViewIds.hours_on1)?.setOnValueChangedListener { _, _, _ ->
                handler.removeCallbacks(validateOnTimeRunnable)
                handler.postDelayed(validateOnTimeRunnable, 1000)
            }

            dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on1)?.setOnValueChangedListener { _, _, _ ->
                handler.removeCallbacks(validateOnTimeRunnable)
                handler.postDelayed(validateOnTimeRunnable, 1000)
            }

            dialogView?.findViewById<NumberPicker>(ViewIds.hours_on2)?.setOnValueChangedListener { _, _, _ ->
                handler.removeCallbacks(validateOnTimeRunnable)
                handler.postDelayed(validateOnTimeRunnable, 1000)
            }

            dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on2)?.setOnValueChangedListener { _, _, _ ->
                handler.removeCallbacks(validateOnTimeRunnable)
                handler.postDelayed(validateOnTimeRunnable, 1000)
            }


            dialogView?.findViewById<NumberPicker>(ViewIds.hours_off1)?.setOnValueChangedListener { _, _, _ ->
                handler.removeCallbacks(validateOffTimeRunnable)
                handler.postDelayed(validateOffTimeRunnable, 1000)
            }
            dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off1)?.setOnValueChangedListener { _, _, _ ->
                handler.removeCallbacks(validateOffTimeRunnable)
                handler.postDelayed(validateOffTimeRunnable, 1000)
            }

            dialogView?.findViewById<NumberPicker>(ViewIds.hours_off2)?.setOnValueChangedListener { _, _, _ ->
                handler.removeCallbacks(validateOffTimeRunnable)
                handler.postDelayed(validateOffTimeRunnable, 1000)
            }

            dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off2)?.setOnValueChangedListener { _, _, _ ->
                handler.removeCallbacks(validateOffTimeRunnable)
                handler.postDelayed(validateOffTimeRunnable, 1000)
            }

            // Tapping anywhere on the row flips the checkbox; its state becomes the notification
            // flag that onClick sends.
            dialogView?.findViewById<A3RelativeLayout>(ViewIds.status_check)?.setOnClickListener {
                dialogView?.findViewById<MaterialCheckBox>(ViewIds.status_check_switch)?.apply {
                    this.isChecked = !(dialogView?.findViewById<MaterialCheckBox>(ViewIds.status_check_switch)?.isChecked ?: false)
                }
            }

        }

        /**
         * Sends CMD 13 with the given parameters to the Clock endpoint over the device's transport
         * and passes the reply or error to the two callbacks. Over UDP every value is sent as its
         * toString(); over MQTT values keep their types, so the notification flag goes as a
         * number.
         */
        private fun sendRequest(
                bodyParams:Map<String, Any>,
                processResponse: (response: String) -> Unit,
                processErrorResponse: (error: Throwable) -> Unit
        ) {
            val connType = device?.connType
            if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(connType)) {
                val requestBuilder = RequestBuilder(activity!!)
                        .setUrl(baseUrl + "Clock?")
                        .addParam("CMD", "13")
                for ((key, value) in bodyParams) {
                    requestBuilder.addParam(key, value.toString())
                }
                requestBuilder.send({ response ->
                    processResponse(response)
                }, { error ->
                    processErrorResponse(error)
                })

            } else {
                val mqttRequest = MqttRequest("Clock",
                    mutableMapOf(
                        "CMD" to 13
                    )
                )
                // Puts each parameter into the request's value map; the cast needs that value to
                // be the mutable map built just above.
                for ((key, value) in bodyParams) {
                    (mqttRequest.value as MutableMap<String, Any>)[key] = value
                }
                // An exception while handling the MQTT reply is only printed, so in that case
                // neither callback runs.
                activity?.connect(true, device, mqttRequest, true, onResponse = {
                    try {
                        val mqttResponse = it as MqttResponse
                        processResponse(mqttResponse.arr.toString())
                    } catch (err: Throwable) {
                        err.printStackTrace()
                    }
                }, onError = {
                    processErrorResponse(it)
                })
            }
        }

        /**
         * Schedules fetchSettings on RunnableQueue and returns true at once. The result reaches
         * callback later: true after a successful "on", false after a successful "off".
         */
        fun fetchSecurityState(callback: (state:Boolean) -> Unit):Boolean {
            RunnableQueue.enqueue {
                fetchSettings(callback)
            }
            return true
        }

        /**
         * Builds the three button handlers, then on the main thread inflates the view, shows the
         * dialog and calls loadTimers. The handlers read dialogView when pressed, not when they
         * are defined.
         */
        private fun fetchSettings(callback: (state:Boolean) -> Unit) {
            // Confirm handler. On times are checked first, and because of ||, off times are
            // checked only if the on times pass, so at most one warning shows. Nothing is sent
            // while either check fails, and the dialog stays open.
            val onClick: (dialog: SweetAlertDialog, sweetAlertDialog:SweetAlertDialog) -> Unit = label@{ dialog, _ ->
                if(!validateOnTime() || !validateOffTime()) {
                    return@label
                }
                val aHr = dialogView?.findViewById<NumberPicker>(ViewIds.hours_on1)?.value ?: 0
                val aMin = dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on1)?.value ?: 0
                // Times are sent as seconds since midnight, while loadTimers reads minutes from
                // the device. For example, 18:20 is 18 × 3600 + 20 × 60 = 66000.
                val aSec = aHr * 3600 + aMin * 60

                val bHr = dialogView?.findViewById<NumberPicker>(ViewIds.hours_on2)?.value ?: 0
                val bMinute = dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on2)?.value ?: 0
                val bSec = bHr * 3600 + bMinute * 60

                val cHr = dialogView?.findViewById<NumberPicker>(ViewIds.hours_off1)?.value ?: 0
                val cMinute = dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off1)?.value ?: 0
                val cSec = cHr * 3600 + cMinute * 60

                val dHr = dialogView?.findViewById<NumberPicker>(ViewIds.hours_off2)?.value ?: 0
                val dMinute = dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off2)?.value ?: 0
                val dSec = dHr * 3600 + dMinute * 60


                // 1 when the notification checkbox is ticked, otherwise 0, which is also the value
                // when the checkbox can't be found.
                val onDialogNotifCheck = if (dialogView?.findViewById<MaterialCheckBox>(ViewIds.status_check_switch)?.isChecked == true) {
                    1
                } else {
                    0
                }

                // "f" selects on or off; both handlers send all four times plus "c" as "0".
                sendRequest(
                        mapOf(
                                "f" to "on",
                                "u_on1" to aSec.toString(),
                                "u_on2" to bSec.toString(),
                                "u_off1" to cSec.toString(),
                                "u_off2" to dSec.toString(),
                                "notification" to onDialogNotifCheck,
                                "c" to "0"
                        ),
                        { _ ->
                            try {
                                activity?.let {
                                    it.showToast(getStringRes(it,R.string.security_mode_turned_on))
                                }
                                // The caller's callback runs before the dialog closes. If it
                                // throws, the exception is printed and the dismissal is skipped.
                                callback(true)
                                dialog.dismissWithAnimation()

                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        },
                        { _ ->
                            try {
                                // On failure only a toast appears, and the dialog stays open for
                                // another try.
                                activity?.let {
                                    it.showToast(getStringRes(it,R.string.security_mode_was_not_turned_on))
                                }
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                )
            }

            // Off handler: sends "off" with every time set to zero. It runs no validation and
            // sends no notification parameter.
            val onCancelClick: (dialog: SweetAlertDialog, sweetAlertDialog:SweetAlertDialog) -> Unit = { dialog, _ ->

                sendRequest(
                        mapOf(
                                "f" to "off",
                        "u_on1" to "0",
                                "u_on2" to "0",
                                "u_off1" to "0",
                                "u_off2" to "0",
                                "c" to "0"
                        ),
                        { _ ->
                            try {
                                activity?.let {
                                    it.showToast(getStringRes(it,R.string.security_mode_turned_off))
                                }
                                // Same order as the on handler: the dialog closes only if
                                // callback(false) does not throw.
                                callback(false)
                                dialog.dismissWithAnimation()
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        },
                        { _ ->
                            try {
                                activity?.let {
                                    it.showToast(getStringRes(it,R.string.security_mode_was_not_turned_off))
                                }
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                )
            }

            // Default button: fills the pickers with fixed values and sends nothing. With the
            // saved fields at their initial 0, this gives on times 18:00 and 20:00 and off times
            // 22:00 and 23:45. Since setValue fires no listeners, these values are validated only
            // when confirm is pressed.
            val onNeutralClick: (dialog: SweetAlertDialog) -> Unit = { _ ->
                dialogView?.findViewById<NumberPicker>(ViewIds.hours_on1)?.value = defaultOnHour
                dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on1)?.value = savedHourA
                dialogView?.findViewById<NumberPicker>(ViewIds.hours_on2)?.value = defaultOnMinute
                dialogView?.findViewById<NumberPicker>(ViewIds.minutes_on2)?.value = savedHourB
                dialogView?.findViewById<NumberPicker>(ViewIds.hours_off1)?.value = defaultOffHour
                dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off1)?.value = savedHourC
                dialogView?.findViewById<NumberPicker>(ViewIds.hours_off2)?.value = defaultOffHourSecond
                dialogView?.findViewById<NumberPicker>(ViewIds.minutes_off2)?.value = defaultOffMinute
            }

            // View work is moved to the main thread because fetchSettings runs from RunnableQueue.
            // Any failure here, including a null activity, is printed and no dialog appears.
            runOnMainThread {
                try {
                    val li = LayoutInflater.from(activity!!)
                    // dialogView has to be set before the dialog and loadTimers use it; it
                    // replaces the view of any earlier dialog on this shared instance.
                    this.dialogView = li.inflate(R.layout.df_security, null, false)
                    val dialog =
                        SweetAlertDialog(activity, true, 0).apply {
                            setCustomView(dialogView)
                            setTitleText(activity?.let {
                                getStringRes(
                                    it,
                                    R.string.set_security_mode
                                )
                            })
                            setConfirmButton(activity?.let {
                                getStringRes(
                                    it,
                                    R.string.on
                                )
                            }) {
                                onClick(this, it)
                            }
                            setCancelButton(activity?.let {
                                getStringRes(
                                    it,
                                    R.string.off
                                )
                            }) {
                                onCancelClick(this, it)
                            }

                            setNeutralButton(activity?.let { getStringRes(it, R.string.default_str) }) {
                                onNeutralClick(it)
                            }
                            show()

                        }

                    // Runs after show(), so the pickers are already on screen when the request for
                    // the current timers goes out and its reply fills them.
                    loadTimers(dialog)

                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Posts STOP_PROGRESSING, returns powerButton 300 ms later to its state from before the click,
     * and opens the security dialog. For UDP devices it first requests a UDP response and uses its
     * url as the base URL; a null response shows operation_failed instead. Other connection types,
     * including a null device, get no base URL.
     */
    private fun performToggle(
        activity: Activity?,
        device: Device?,
        powerButton: PowerButton?,
        state: PowerButtonBase.PowerState,
        callback: (Boolean) -> Unit
    ) {
        EventBus.getDefault().post(AppEvent.STOP_PROGRESSING)
        if (device?.connType == Protocol.UDP) {
            // For a UDP device with no activity, nothing more happens, and the button stays in its
            // progress state.
            if (activity != null) {
                activity.requestUdpResponse(device) { response: UdpResponse? ->
                    runDelayed(300) {
                        powerButton?.setState2(state)
                    }
                    if (response != null) {
                        SecurityDialog.create(activity, response.url, device).fetchSecurityState(callback);
                    } else {
                        runOnMainThread {
                            activity.showToast(R.string.operation_failed)
                        }
                    }
                }
            }
        } else {
            runDelayed(300) {
                powerButton?.setState2(state)
            }
            SecurityDialog.create(activity, null, device).fetchSecurityState(callback);
        }
    }

    /**
     * Handles a power-button press. It refuses the press under child lock, drops presses that come
     * too soon after the last one and shows progress. It then connects unless the device is a
     * demo, and calls performToggle once connected.
     */
    fun onPowerClick(
        activity: Activity?,
        tab: BaseDeviceFragment.Tab,
        device: Device?,
        powerButton: PowerButton?,
        secondPowerButton: PowerButton?,
        callback: Function1<Boolean, Unit>
    ) {
        // Non-demo devices are refused while the child lock is fully active; activity must be
        // non-null here, or the !! throws.
        if (device?.isDemo != true && AppPrefs.getInstance(activity!!).isChildLockFullyActive) {
            EventBus.getDefault().post(AppEvent.APP_IS_LOCKED)
            return
        }
        // ignores clicks that follow the previous one too closely
        if (timestamp != 0L && (Clock.now() - timestamp) <= 200L) {
            return
        }
        // The check above drops any press with now - timestamp ≤ 200, and a future timestamp makes
        // that difference negative. So a press at time t blocks further presses until t + 1200.
        timestamp = Clock.now() + 1000
        // Saved before setProgress so that performToggle can return the button to this state.
        val state = powerButton?.getCurrentState() ?: PowerButtonBase.PowerState.OFF
        powerButton?.setProgress()
        // Sets timestamp to now, which leaves a 200 ms window, then reports the connection and
        // continues with the saved state.
        val onConnected: () -> Unit = {
            timestamp = Clock.now()
            EventBus.getDefault().post(AppEvent.CONNECTED)
            performToggle(activity, device, powerButton, state, callback)
        }
        // A null device also goes through ConnMngr; only a demo device skips connecting.
        if (device == null || !device.isDemo) {
            ConnMngr.createForActivity(activity).connect(device, tab) { connectionState: ConnectionState, _: Protocol? ->
                when (connectionState) {
                    app.connection2.ConnectionState.CONNECTING -> {
                        // Stretches the blocked window to 8.2 s while the connection is being
                        // made.
                        timestamp = Clock.now() + 8000
                        runOnMainThread {
                            if (activity != null) {
                                activity.showToast(R.string.connecting)
                            }
                        }
                        EventBus.getDefault().post(AppEvent.CONNECTING)
                    }
                    // NOT_FOUNDE and UNKNOWN_ERROR continue exactly like CONNECTED, so the dialog
                    // flow runs for them too; other states are ignored.
                    app.connection2.ConnectionState.CONNECTED, app.connection2.ConnectionState.NOT_FOUNDE, app.connection2.ConnectionState.UNKNOWN_ERROR -> {
                        onConnected()
                    }
                    else -> {}
                }
            }
        } else {
            onConnected()
        }
    }
}

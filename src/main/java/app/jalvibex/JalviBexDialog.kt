/*
 * Implements a full-screen dialog that sets up battery charging protection on one output of a
 * device: the user picks one of four outputs and a cutoff percentage, then confirms. Confirming
 * first checks the "Main" preferences for an active setup; if one exists, the user can cancel it
 * through a timer command and a database reset before the new setup begins. The new setup connects
 * (or, for demo devices, skips connecting), sends a "Clock" timer request over UDP or MQTT, and
 * picks the created timer out of the returned list. It then marks the channel in the local
 * database, stores the setup in preferences, and fades out. The companion object tracks the most
 * recent instance so that only one visible dialog is created at a time.
 */
package app.jalvibex

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.attr.ViewIds
import app.connect.ActionDialogs
import app.connect.ConnectMode
import app.connection2.ConnectionState
import app.connection2.Protocol
import app.net.DeviceConnector
import app.net.RequestBuilder
import app.ui.base.BaseDeviceFragment.Tab
import app.timer.list.TimerType
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.data.local.models.SwitchMode
import com.brideto.ui.customviews.PowerButton
import com.brideto.ui.customviews.PowerButtonBase
import com.brideto.ui.timer.Timer
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse
import com.brideto.utils.sweetalert.SweetAlertDialog
import ir.midenor.needtool.views.A3RelativeLayout
import ir.midenor.needtool.views.A3SeekBar
import app.ui.DimensionUtils
import app.ui.NetworkUtils
import app.ui.SnackbarHelper
import app.ui.getStringRes
import app.ui.openFragmentPreferences
import app.ui.openPreferences
import app.ui.postDelayed
import util.postToMainThread
import app.ui.setOnBackPressed
import app.ui.showToast
import util.stdOnClick

/**
 * Dialog that drives the setup flow; it also implements the two action interfaces, and each
 * override below simply forwards to the interface default.
 */
class JalviBexDialog : DialogFragment(), ActionDialogs, BatteryProtectActions {
    private var cancelable: Boolean = true
    /**
     * Set only through setPending and read through isPending; nothing in this class acts on it.
     */
    private var pending: Boolean = false
    /**
     * Storage behind the lockUntil property; this class never reads it itself.
     */
    private var timestamp: Long = 0L

    /**
     * Set by newInstance before the dialog is shown; the setup code treats it and tab as non-null
     * and uses the !! operator on both.
     */
    private var device: Device? = null
    private var tab: Tab? = null
    /**
     * Index (0–3) of the selected output, or null when none is chosen; updatePowerSelection writes
     * it and the submit handler checks it before any request reads it with !!.
     */
    private var channel: Int? = null
    /**
     * Cutoff percentage written by the seek bar listener and stored in preferences on success; it
     * starts at 95, the same default the seek bar reads from preferences.
     */
    private var threshold: Int? = 95

    companion object {
        /**
         * Most recent registered dialog, shared across the process through the companion object.
         */
        private var instance: JalviBexDialog? = null

        fun currentInstance(): JalviBexDialog? = instance
        fun register(e: JalviBexDialog?) {
            instance = e
        }

        /**
         * Returns null rather than a second dialog when the registered instance is currently
         * visible. A registered but hidden instance is replaced by the new one.
         */
        fun newInstance(device: Device, tab: Tab): JalviBexDialog? {
            if (currentInstance() != null && currentInstance()?.isVisible == true) return null

            return JalviBexDialog().also { e ->
                register(e)
                currentInstance()!!.device = device
                currentInstance()!!.tab = tab
            }
        }
    }

    /**
     * Demo devices go straight to the timer request. Other devices connect first, and CONNECTED,
     * NOT_FOUNDE and UNKNOWN_ERROR all continue to requestTimers, while any other state ends the
     * flow silently.
     */
    private fun connectDevice(){
        if (device?.isDemo == true) requestTimers()
        else ConnMngr.createForActivity(activity).connect(device, tab!!) { state, _ ->
            when (state) {
                ConnectionState.CONNECTED,
                ConnectionState.NOT_FOUNDE,
                ConnectionState.UNKNOWN_ERROR -> {
                    requestTimers()
                }
                else -> {}
            }
        }
    }

    /**
     * Must run after the view exists, because its first call resolves the lazy powerBtns and
     * powerTexts arrays through requireView.
     */
    private fun setupLayout() {
        updatePowerSelection(null)

        val powersLayout = requireView().findViewById(ViewIds.linrPowers) as LinearLayout
        val powersLayoutParams = powersLayout.layoutParams as LinearLayout.LayoutParams
        // Side margins shrink for devices with more than two channels: 3 channels give 60 dp per
        // side, while 2 channels give 60 + 38 = 98 dp.
        powersLayoutParams.setMargins(
            DimensionUtils.dpToPxInt(60 + (if (device!!.channels!!.size > 2) 0 else 38)),
            powersLayoutParams.topMargin,
            DimensionUtils.dpToPxInt(60 + (if (device!!.channels!!.size > 2) 0 else 38)),
            powersLayoutParams.bottomMargin
        )
        powersLayout.layoutParams = powersLayoutParams

        val powersContainer = requireView().findViewById(ViewIds.linrPowersContainer) as LinearLayout
        // More than two channels lay the outputs out in a horizontal row and show the bottom row;
        // otherwise the outputs stack vertically and the bottom row is hidden.
        powersContainer.orientation = if (device!!.channels!!.size > 2) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

        val powersBottom = requireView().findViewById(ViewIds.linrPowersBottom) as LinearLayout
        powersBottom.visibility = if (device!!.channels!!.size > 2) View.VISIBLE else View.GONE


        val a3SeekBar = requireView().findViewById(ViewIds.seekThreshold) as A3SeekBar
        val preferences = openFragmentPreferences(this, "Main")
        // Starts the seek bar at the last stored threshold, or 95 if none is stored. The progress
        // listener is registered in onViewCreated before this runs, so any callback that
        // setProgress makes updates threshold.
        a3SeekBar.setProgress(preferences?.getInt("battery_charging_protection_threshold", 95) ?: 95)
    }

    /**
     * Fades the background view over 50 ms, but the dismiss is posted after 20 ms, so the dialog
     * closes while the fade is still running.
     */
    private fun dismissAnimated(){
        view?.findViewById<View>(ViewIds.viewBg)?.run {
            animate().alpha(0.0f).setDuration(50).start()
        }
        postDelayed(20) { dismiss() }
    }

    /**
     * Asks the device to create a timer on the selected channel and passes the device's resulting
     * timer list to applyTimers. The transport depends on the device's connection type, and every
     * failure path shows the same top error snackbar, which names the VPN when one is active.
     */
    private fun requestTimers() {
        // Parameters for the "Clock" command; applyTimers later matches the created timer against
        // these same values (u 10800, f 0, r 0, s 1 and the chosen channel c).
        val timers = mapOf(
            "CMD" to 6,
            "u" to "10800".toInt(),
            "t" to "1".toInt(),
            "f" to "0".toInt(),
            "r" to "0".toInt(),
            "s" to "1".toInt(),
            "c" to channel!!.toInt() // selected channel index
        )

        // Only UDP devices take the HTTP-style path; every other connection type falls through to
        // MQTT.
        if (arrayOf(Protocol.UDP).contains(device?.connType)) {
            activity?.run {
                DeviceConnector.sendUdpRequest(this, device) { ipResponse ->
                    if (ipResponse != null) {
                        var url = ipResponse.url
                        // A demo device is served from the loopback address on DemoDevice.port
                        // instead of the address resolved by the UDP lookup.
                        if (device != null && device!!.isDemo) {
                            url =
                                "http://127.0.0.1:" + DemoDevice.port.toString() + "/"
                        }

                        // Builds the URL as base + "Clock?" and adds each map entry as a string
                        // parameter, so the integer values are sent in text form.
                        val f = RequestBuilder(activity)
                            .setUrl("$url" + "Clock" + "?")
                        for ((k, v) in timers) {
                            f.addParam(k, v.toString())
                        }
                        f.send({ response: String ->
                            val timers_ = Gson().fromJson(response, Array<Timer>::class.java)
                            applyTimers(timers_)
                        }) {
                            // Error callbacks may arrive off the main thread, so the snackbar is
                            // posted to it, and activity?.run skips it if the fragment has already
                            // detached.
                            postToMainThread {
                                activity?.run {
                                    SnackbarHelper.showErrorSnackbar(
                                        activity = this,
                                        viewGroup = view?.findViewById(ViewIds.linrRoot),
                                        message = getStringRes(
                                            requireActivity(),
                                            if (NetworkUtils.isVpnActive(requireActivity())) R.string.turn_off_vpn_and_retry else R.string.operation_failed
                                        ),
                                        gravity = Gravity.TOP,
                                        textFont = R.font.font_vazir_medium,
                                        textColor = R.color.gray2,
                                        strokeColor = R.color.warning_stroke_color,
                                    )
                                }
                            }
                        }
                    } else {
                        // A null UDP lookup result means the device's address could not be
                        // resolved, and no request is sent.
                        postToMainThread {
                            activity?.run {
                                SnackbarHelper.showErrorSnackbar(
                                    activity = this,
                                    viewGroup = view?.findViewById(ViewIds.linrRoot),
                                    message = getStringRes(
                                        requireActivity(),
                                        if (NetworkUtils.isVpnActive(requireActivity())) R.string.turn_off_vpn_and_retry else R.string.operation_failed
                                    ),
                                    gravity = Gravity.TOP,
                                    textFont = R.font.font_vazir_medium,
                                    textColor = R.color.gray2,
                                    strokeColor = R.color.warning_stroke_color,
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // The MQTT request's value map is filled with the same parameters, kept as Ints rather
            // than strings.
            val request = MqttRequest("Clock")
            for ((k, v) in timers) {
                (request.value as MutableMap<String, Any>)[k] = v
            }

            activity?.run {
                DeviceConnector.sendMqttRequest(
                    this,
                    true,
                    device,
                    request,
                    false,
                    null,
                    { mqttResponse: MqttResponse ->
                        val timers_ = Gson().fromJson(mqttResponse.arr.toString(), Array<Timer>::class.java)
                        applyTimers(timers_)
                    },
                    {
                        postToMainThread {
                            activity?.run {
                                SnackbarHelper.showErrorSnackbar(
                                    activity = this,
                                    viewGroup = view?.findViewById(ViewIds.linrRoot),
                                    message = getStringRes(
                                        requireActivity(),
                                        if (NetworkUtils.isVpnActive(requireActivity())) R.string.turn_off_vpn_and_retry else R.string.operation_failed
                                    ),
                                    gravity = Gravity.TOP,
                                    textFont = R.font.font_vazir_medium,
                                    textColor = R.color.gray2,
                                    strokeColor = R.color.warning_stroke_color,
                                )
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Runs the shared channel-dismiss action in SYSTEM mode. The onTimersStart callback only
     * reports an error, and onResult records the new protection setup once the action completes.
     */
    private fun applyTimers(timers: Array<Timer>) {
        dismissChannelActions(
            context = activity,
            tab = tab!!,
            channelIndex = channel!!,
            timersCount = 2,
            device = device,
            mode = ConnectMode.SYSTEM,
            onTimersStart = {
                postToMainThread {
                    activity?.run {
                        SnackbarHelper.showErrorSnackbar(
                            activity = this,
                            viewGroup = view?.findViewById(ViewIds.linrRoot),
                            message = getStringRes(
                                requireActivity(),
                                if (NetworkUtils.isVpnActive(requireActivity())) R.string.turn_off_vpn_and_retry else R.string.operation_failed
                            ),
                            gravity = Gravity.TOP,
                            textFont = R.font.font_vazir_medium,
                            textColor = R.color.gray2,
                            strokeColor = R.color.warning_stroke_color,
                        )
                    }
                }
            },
            onResult = { _, _, _, _ ->
                val t =
                    timers.first {
                        // Picks the timer that the request just created by matching every
                        // requested field. remained >= 10790 accepts at most 10 units of countdown
                        // since creation (10800 − 10). If no timer matches, first throws
                        // NoSuchElementException.
                        it.channel == channel && it.type == TimerType.CORNO && it.unix != null && it.unix == 10800L && it.func != null && it.func == 0 && it.repeat == false && it.save == true && it.remained!! >= 10790
                    }
                val id = t.id
                val d = App.database!!.deviceDao.findByIp(device!!.ssid)!!
                val c = d.channels?.get(channel!!)
                c?.batteryChargingProtectionActive = true
                App.database!!.deviceDao.update(d)

                openPreferences(requireActivity(), "Main").edit()
                    .run {
                        putBoolean("battery_charging_protection_enabled", true)
                        putInt("battery_charging_protection_tryes", 0)
                        putString(
                            "battery_charging_protection_device_serial",
                            DeviceConnector.serialFromSsid(d.ssid!!)
                        )
                        putString("battery_charging_protection_device_name", d.name)
                        putInt("battery_charging_protection_device_channel", channel!!)
                        putInt("battery_charging_protection_threshold", threshold!!)
                        putInt("battery_charging_protection_timer_id", id!!)
                        apply()
                    }
                dismissAnimated()
            }
        )
    }

    /**
     * Lazily resolves the four output buttons from the current view on first access; the index in
     * this array is the channel index passed to updatePowerSelection.
     */
    private val powerBtns: Array<AppCompatImageView> by lazy {
        arrayOf(
            requireView().findViewById(ViewIds.imgPower0) as AppCompatImageView,
            requireView().findViewById(ViewIds.imgPower1) as AppCompatImageView,
            requireView().findViewById(ViewIds.imgPower2) as AppCompatImageView,
            requireView().findViewById(ViewIds.imgPower3) as AppCompatImageView
        )
    }
    /**
     * Labels that match powerBtns index for index; the selected output's label is hidden.
     */
    private val powerTexts: Array<AppCompatTextView> by lazy {
        arrayOf(
            requireView().findViewById(ViewIds.txtPower0) as AppCompatTextView,
            requireView().findViewById(ViewIds.txtPower1) as AppCompatTextView,
            requireView().findViewById(ViewIds.txtPower2) as AppCompatTextView,
            requireView().findViewById(ViewIds.txtPower3) as AppCompatTextView
        )
    }

    /**
     * Makes selected the current channel and redraws all four outputs. null clears the selection,
     * and an index outside 0–3 throws when the arrays are indexed.
     */
    private fun updatePowerSelection(selected: Int?) {

        channel = selected

        // Resource 0 removes any image, so every output is cleared before the selected one gets
        // the charger image.
        for (v in powerBtns) v.setImageResource(0)
        for (t in powerTexts) {
            t.visibility = View.VISIBLE
        }

        if (selected != null) {
            powerBtns[selected].setImageResource(R.drawable.img_phone_charger)
            powerTexts[selected].visibility = View.GONE
        }
    }

    // ActionDialogs
    override fun showChannelPicker(activity: FragmentActivity, tab: Tab, channelIndex: Int, timersCount: Int, regime: Int?, timers: Map<String, String>, device: Device, button: PowerButtonBase, mode: ConnectMode, onStart: (() -> kotlin.Unit)?, onTimersStart: (() -> kotlin.Unit)?, onResult: ((channel: String, handler: String, SwitchMode, isComplete: Boolean) -> kotlin.Unit)?) {
        super.showChannelPicker(activity, tab, channelIndex, timersCount, regime, timers, device, button, mode, onStart, onTimersStart, onResult)
    }

    override fun startChannelAction(activity: FragmentActivity, context: Context, channelIndex: Int, timersCount: Int, regime: Int?, timers: Map<String, String>, device: Device, button: PowerButtonBase, mode: ConnectMode, restartTimers: Boolean, doHistory: Boolean, onStart: (() -> kotlin.Unit)?, onResult: ((channel: String, handler: String, SwitchMode, isComplete: Boolean) -> kotlin.Unit)?) {
        super.startChannelAction(activity, context, channelIndex, timersCount, regime, timers, device, button, mode, restartTimers,
            doHistory, onStart, onResult)
    }

    override fun openChannelSetup(activity: FragmentActivity, tab: Tab, channelIndex: Int, timersCount: Int?, device: Device, button: PowerButtonBase, mode: ConnectMode, onStart: (() -> kotlin.Unit)?, onTimersStart: (() -> kotlin.Unit)?, onResult: ((channel: String, handler: String, SwitchMode, isComplete: Boolean) -> kotlin.Unit)?) {
        super.openChannelSetup(activity, tab, channelIndex, timersCount, device, button, mode, onStart, onTimersStart, onResult)
    }

    override fun dismissChannelActions(context: Context?, tab: Tab, channelIndex: Int, timersCount: Int?, device: Device?, button: PowerButtonBase?, mode: ConnectMode, onStart: (() -> kotlin.Unit)?, onTimersStart: (() -> kotlin.Unit)?, onResult: ((channel: String, handler: String, SwitchMode, isComplete: Boolean) -> kotlin.Unit)?) {
        super.dismissChannelActions(context, tab, channelIndex, timersCount, device, button, mode, onStart, onTimersStart, onResult)
    }

    override fun showChannelOptionMenu(activity: FragmentActivity, context: Context, tab: Tab, channelIndex: Int, device: Device, button: PowerButton, mode: ConnectMode, onStart: (() -> kotlin.Unit)?, onTimersStart: (() -> kotlin.Unit)?, onStateChanged: ((String, SwitchMode) -> kotlin.Unit)?): Boolean {
        return super.showChannelOptionMenu(activity, context, tab, channelIndex, device, button, mode, onStart, onTimersStart, onStateChanged)
    }

    override fun runChannelCommand(context: Context, tab: Tab, channelIndex: Int, timersCount: Int, regime: Int?, device: Device, button: PowerButtonBase, mode: ConnectMode, onStart: (() -> kotlin.Unit)?, onTimersStart: (() -> kotlin.Unit)?, onResult: ((channel: String, handler: String, SwitchMode, isComplete: Boolean) -> kotlin.Unit)?) {
        super.runChannelCommand(context, tab, channelIndex, timersCount, regime, device, button, mode, onStart, onTimersStart, onResult)
    }

    override fun setChannelState(activity: FragmentActivity, tab: Tab, channelIndex: Int, device: Device, button: PowerButton, mode: ConnectMode, onStart: (() -> kotlin.Unit)?, onTimersStart: (() -> kotlin.Unit)?, onStateChanged: ((String, SwitchMode) -> kotlin.Unit)?) {
        super.setChannelState(activity, tab, channelIndex, device, button, mode, onStart, onTimersStart, onStateChanged)
    }

    // BatteryProtectActions
    override fun sendTimerCommand(context: Context, device: Device, url: String?, timerId: Int, channelIndex: Int, onResult: (Boolean) -> kotlin.Unit) {
        // Used by the submit handler to cancel a stored protection timer before a new one is set
        // up.
        return super.sendTimerCommand(context, device, url, timerId, channelIndex, onResult)
    }

    /**
     * External flag accessors: the pending flag is set from outside, and cancelable starts true
     * and is never reassigned in this class.
     */
    fun setPending(p: Boolean) {
        pending = p
    }

    fun isCancelAllowed(): Boolean = cancelable

    fun isPending(): Boolean = pending

    /**
     * Maps the interface's lockUntil onto the private timestamp field.
     */
    override var lockUntil: Long
        get() = timestamp
        set(l) {
            timestamp = l
        }

    override fun getTheme(): Int = R.style.FullScreenDialogTheme

    /**
     * Registers on attach as well, so an instance restored by the fragment manager also becomes
     * the current instance.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        register(this)
    }

    /**
     * The identity check keeps a newer dialog registered when an older one is destroyed after it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (currentInstance() === this) register(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        App.addCrashBreadcrumb2("BatchResultsDialog > onCreateView()")
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
        // The title feature must be requested before the dialog window gets its content, which
        // DialogFragment adds after onCreateView returns.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        // setClipToOutline exists on Window only from API 22 (LOLLIPOP_MR1), so older versions
        // skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            dialog?.window?.setClipToOutline(true)
        return inflater.inflate(R.layout.df_battery_protection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.addCrashBreadcrumb2("BatchResultsDialog > onViewCreated()")
        super.onViewCreated(view, savedInstanceState)
        // Back press and a tap on the background both use the same delayed fade-and-dismiss.
        setOnBackPressed(view) {
            dismissAnimated()
        }
        requireView().findViewById<View>(ViewIds.viewBg).stdOnClick {
            dismissAnimated()
        }

        // Each output button selects its own index; tapping the selected output again keeps it
        // selected.
        powerBtns[0].stdOnClick {
            updatePowerSelection(0)
        }
        powerBtns[1].stdOnClick {
            updatePowerSelection(1)
        }
        powerBtns[2].stdOnClick {
            updatePowerSelection(2)
        }
        powerBtns[3].stdOnClick {
            updatePowerSelection(3)
        }

        val a3SeekBar = requireView().findViewById(ViewIds.seekThreshold) as A3SeekBar
        // Each progress change updates threshold and redraws the mid label as "N%". For example,
        // 49 gets the gray color and 50 or more gets the green one.
        a3SeekBar.setOnProgressChangeListener { progress ->
            threshold = progress

            (requireView().findViewById(ViewIds.seekThreshold) as A3SeekBar).apply {
                setMidPlaceholderText("$threshold%")
                setMidPlaceholderTextColor(Color.parseColor(if (threshold!! >= 50) "#075300" else "#cccccc"))
            }
        }

        val actionButton = requireView().findViewById(ViewIds.btnSubmit) as MaterialButton?
        actionButton?.stdOnClick {
            // Both inputs are validated before any network work. A missing choice shakes the
            // matching section, shows a toast, and stops the click.
            if (channel == null) {
                YoYo.with(Techniques.Shake).playOn(requireView().findViewById(ViewIds.linrPowers) as LinearLayout)
                showToast(R.string.select_socket_output)
                return@stdOnClick
            }
            if (threshold == null) {
                YoYo.with(Techniques.Shake).playOn(requireView().findViewById(ViewIds.relThreshold) as A3RelativeLayout)
                showToast(R.string.set_charger_cutoff_threshold)
                return@stdOnClick
            }

            // If protection is already enabled, the user is asked whether to cancel the stored
            // setup first. Otherwise the new setup starts at once.
            val preferences = openPreferences(requireActivity(), "Main")
            val e = preferences.getBoolean("battery_charging_protection_enabled", false)
            if (e
            ) {
                try {
                    val sn = preferences.getString("battery_charging_protection_device_serial", "")
                    val dn = sn?.let { DeviceConnector.ssidFromSerial(it) }

                    // Finds the stored device by the ssid derived from the stored serial. If the
                    // device is missing, !! throws, the catch below logs the error, and the new
                    // setup proceeds without a prompt.
                    val d = App.database!!.deviceDao.findByIp(dn)!!
                    val dc = preferences.getString("battery_charging_protection_device_name", "")
                    val da = preferences.getInt("battery_charging_protection_device_channel", 0)
                    val dt = preferences.getInt("battery_charging_protection_threshold", 0)
                    // A timer id of -1 means no id was stored; it is passed to sendTimerCommand
                    // unchanged.
                    val ti = preferences.getInt("battery_charging_protection_timer_id", -1)

                    val alert = SweetAlertDialog(activity, true, 0)
                    alert.setTitleText(getStringRes(requireActivity(), R.string.battery_charging_protection))
                    // The stored channel is 0-based and shown 1-based: a stored channel of 2
                    // appears as "3". The device name and serial share one argument.
                    alert.setContentText(
                        requireActivity().getString(
                            R.string.battery_charge_protection_is_set_would_you_disable_and_reset,
                            "${da + 1}", "$dc  $sn ", "$dt%"
                        )
                    )
                    alert.setConfirmButton(getStringRes(requireActivity(), R.string.yes)) {


                        // The stored device's address is resolved over UDP first. A null lookup
                        // result passes a null url to sendTimerCommand instead of stopping the
                        // flow.
                        DeviceConnector.sendUdpRequest(requireActivity(), d) { ipResponse ->
                            try {
                                sendTimerCommand(
                                    requireActivity(),
                                    d,
                                    ipResponse?.url,
                                    ti,
                                    da
                                ) {

                                    // The Boolean passed to this callback is not read, so the
                                    // reset below runs on every call. It disables protection in
                                    // preferences and clears the channel flag in the database.
                                    preferences.edit()
                                        .run {
                                            putBoolean(
                                                "battery_charging_protection_enabled",
                                                false
                                            )
                                            putInt("battery_charging_protection_tryes", 0)
                                            apply()

                                            val _d = App.database!!.deviceDao.findByIp(d.ssid)!!
                                            val c = _d.channels?.get(da)
                                            c?.batteryChargingProtectionActive = false
                                            App.database!!.deviceDao.update(_d)

                                            // If the cancelled setup was on this dialog's device,
                                            // the fresh database copy replaces the device field,
                                            // so the new setup works from the cleared channel
                                            // flag.
                                            if (_d.ssid == device?.ssid) device = _d

                                            alert.dismissWithAnimation()

                                            // After the old setup is cleared, the new one starts
                                            // with the current channel and threshold.
                                            connectDevice()

                                        }
                                }
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // Choosing no leaves the existing setup in place and does not start a new one.
                    alert.setCancelButton(getStringRes(requireActivity(), R.string.no)) {
                        it.dismissWithAnimation()
                    }
                    alert.show()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    connectDevice()
                }
            } else {
                connectDevice()
            }
        }

        setupLayout()
    }


    /**
     * Adds the fragment in a plain transaction and logs any exception instead of throwing. For
     * example, commit throws IllegalStateException once the activity's state has been saved.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

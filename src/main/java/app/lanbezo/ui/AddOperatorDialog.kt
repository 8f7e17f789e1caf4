/*
 * Lets the user build one LanbezoOperator rule and send it to the device the dialog was opened
 * for. The rule has a measured quantity and either a target device with a channel and on/off
 * values, or the notification entry with a threshold and a condition. openDialog looks up the
 * device and stores the result callback. onViewCreated and setupViews wire the views and fill the
 * device spinner from the observed device list. Button and picker listeners write into the shared
 * operator field. Submit checks it, and createOperator sends it over HTTP after UDP discovery or
 * over MQTT. Views are looked up through a cache that lasts only as long as the current view
 * hierarchy.
 */
package app.lanbezo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.data.local.models.DeviceType
import com.brideto.data.local.models.DeviceType2
import com.brideto.ui.device.tehumsensor.operators.LanbezoOperator
import com.brideto.utils.connection.mqtt.MqttRequest
import app.connection2.Protocol
import app.data.observeData
import ir.midenor.needtool.views.ForceSelectableSpinner
import ir.midenor.needtool.views.nspicker.NSPicker
import kotlinx.coroutines.launch
import app.net.RequestBuilder
import app.net.UdpResponse
import network.discoverDevice
import network.sendMqttRequest
import network.ssidToDestination
import app.attr.ViewIds
import app.device.tehumsensor.SensorMeasure
import app.ui.dpToPxInt
import app.ui.extractHost
import utils.fragmentScope
import app.ui.getFragmentString
import app.ui.getStringRes
import app.ui.isRtl
import app.ui.onClick
import app.ui.postDelayed
import app.ui.setOnBackPressed
import app.ui.showToast

@SuppressLint("SetTextI18n")
class AddOperatorDialog : DialogFragment() {

    /**
     * Holds one shared reference to the dialog, so a second dialog is not opened while one is
     * visible.
     */
    companion object {

        /**
         * Written both by openDialog and by onAttach. openDialog reads its isVisible to refuse a
         * new dialog.
         */
        var instance: AddOperatorDialog? = null

        /**
         * Returns null when a dialog is already visible or when no device matches the id. A null
         * deviceId is looked up as -1. The caller still has to show the returned dialog itself.
         */
        fun openDialog(
            deviceId: Int?,
            onResult: (success: Boolean) -> Unit
        ): AddOperatorDialog? {
            if (instance?.isVisible == true) return null

            instance = AddOperatorDialog()
            // The device is read from the database synchronously, before the fragment is attached.
            instance!!.device = App.database?.deviceDao?.findById(deviceId ?: -1)
            instance!!.onResultCallback = onResult
            if (instance!!.device == null) return null
            return instance
        }

    }


    /**
     * Maps a view id to the view found for it. The entries belong to the current view hierarchy,
     * which is why onDestroyView clears them.
     */
    private val viewCache = mutableMapOf<Int, View>()
    fun clearViewCache() = viewCache.clear()
    private fun findViewCached(vId: Int): View? {
        // The non-local return inside getOrPut skips caching when there is no view yet or the id
        // is not found, so a later call searches again instead of keeping a null.
        return viewCache.getOrPut(key = vId) { view?.findViewById<View>(vId) ?: return null }
    }


    /**
     * Starts as a no-op. In this dialog it is called only from finishAction, and only with true.
     */
    private var onResultCallback: (success: Boolean) -> Unit = {}
    private var device: Device? = null
    /**
     * Rule state shared by every listener and by createOperator. Each field is overwritten piece
     * by piece as the user changes selections.
     */
    private var operator = LanbezoOperator()


    override fun getTheme() = R.style.FullScreenDialogTheme
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Points the companion reference at the fragment that actually got attached.
        instance = this
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        App.log("AddLanbezoOperatorDlg > onCreateView()")
        // Window features are set here because requestFeature has to run before the dialog's
        // content is set, which DialogFragment does after onCreateView returns.
        dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        // setClipToOutline exists on the window only from API 22, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            dialog?.window?.setClipToOutline(true)
        return inflater.inflate(R.layout.df_add_lanbezo_operator, container, false)
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("AddLanbezoOperatorDlg > onViewCreated()")

        super.onViewCreated(view, savedInstanceState)

        // Without a device nothing is wired and the dialog closes immediately.
        device ?: return dismissWithAnimation()

        // Demo devices are pointed at the loopback address with DemoDevice.port, and the change is
        // saved, so later lookups of this device see the local address.
        device?.let { d ->
            if (d.isDemo) {
                d.connIp = "127.0.0.1:${DemoDevice.port}"
                App.database?.deviceDao?.update(d)
            }
        }

        // Runs before the listeners are attached. It sets picker ranges, initial values and the
        // type buttons from the current operator state.
        setupViews()

        view.setOnBackPressed { dismissWithAnimation() }
        findViewCached(ViewIds.backgroundLayout)?.let { it as? RelativeLayout }?.onClick { dismissWithAnimation() }
        findViewCached(ViewIds.temperatureButton)?.let { it as? MaterialButton }?.onClick {
            // The type is stored as an ordinal, and refreshTypeButtons reads it back through
            // typeEnum to update buttons, ranges and signs.
            operator.type = SensorMeasure.TEMPERATURE.ordinal
            refreshTypeButtons()
        }
        findViewCached(ViewIds.humidityButton)?.let { it as? MaterialButton }?.onClick {
            operator.type = SensorMeasure.HUMIDITY.ordinal
            refreshTypeButtons()
        }
        findViewCached(ViewIds.lightButton)?.let { it as? MaterialButton }?.onClick {
            operator.type = SensorMeasure.LIGHT.ordinal
            refreshTypeButtons()
        }
        // Each picker forwards its new value to a handler that writes operator.on or operator.off.
        findViewCached(ViewIds.onPicker)?.let { it as? NSPicker }?.setOnValueChangedListener { picker, oldVal, newVal -> onOnPickerChanged(picker, oldVal, newVal) }
        findViewCached(ViewIds.offPicker)?.let { it as? NSPicker }?.setOnValueChangedListener { picker, oldVal, newVal -> onOffPickerChanged(picker, oldVal, newVal) }
        findViewCached(ViewIds.thresholdPicker)?.let { it as? NSPicker }?.setOnValueChangedListener { picker, oldVal, newVal -> onThresholdPickerChanged(picker, oldVal, newVal) }
        findViewCached(ViewIds.conditionPicker)?.let { it as? NSPicker }?.setOnValueChangedListener { picker, oldVal, newVal -> onModePickerChanged(picker, oldVal, newVal) }

        findViewCached(ViewIds.submitButton)?.let { it as? MaterialButton }?.onClick {

            // destination is filled in only by the device spinner listener, so a tap is ignored
            // until a device or the notification entry has been picked.
            if (operator.destination.isBlank()) return@onClick

            // A negative channel means a device was picked but no channel yet. The device listener
            // resets channel to -1, and only the channel listener sets a real id.
            if (operator.channel < 0) {

                YoYo.with(Techniques.Shake)
                    .playOn(findViewCached(ViewIds.channelLayout) as? RelativeLayout)

            } else {

                // Demo devices never send anything. The user gets a toast and the dialog closes
                // without calling onResultCallback.
                if (device?.isDemo == true) {
                    showToast(R.string.this_device_is_demo)
                    dismissAllowingStateLoss()
                } else
                    createOperator()

            }

        }

    }


    /**
     * Adds the fragment through a plain transaction. Any exception from building or committing it,
     * such as committing after state was saved, is printed and swallowed, and the dialog simply
     * does not appear.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            with(manager.beginTransaction()) {
                add(this@AddOperatorDialog, tag)
                commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Fades the content to transparent over 50 ms and dismisses after a 20 ms delay. Dismissing
     * with state loss allowed also works after the host has saved its state, and any error is
     * ignored.
     */
    private fun dismissWithAnimation() {
        try {
            findViewCached(ViewIds.contentLayout)?.animate()?.alpha(0.0f)?.setDuration(50)?.start()
            postDelayed(20) {
                dismissAllowingStateLoss()
            }
        } catch (ignored: Throwable) { }
    }

    @SuppressLint("SetTextI18n")
    private fun setupViews() {
        // Decides which icon each input layout shows and which side of each spinner gets 20 dp of
        // padding.
        val isRtl = getResources().isRtl

        refreshTypeButtons()

        (findViewCached(ViewIds.deviceInputLayout) as? TextInputLayout)?.isStartIconVisible = isRtl
        (findViewCached(ViewIds.deviceInputLayout) as? TextInputLayout)?.isEndIconVisible = !isRtl
        (findViewCached(ViewIds.deviceSpinner) as? ForceSelectableSpinner)?.let {
            // Example: in left-to-right layouts the left padding is 0 and the right is 20 dp,
            // matching the visible end icon. Right-to-left layouts mirror this.
            it.setPadding(
                /* left   */ if (isRtl) 20.dpToPxInt() else 0,
                /* top    */ it.paddingTop,
                /* right  */ if (!isRtl) 20.dpToPxInt() else 0,
                /* bottom */ it.paddingBottom
            )
        }

        (findViewCached(ViewIds.channelInputLayout) as? TextInputLayout)?.isStartIconVisible = isRtl
        (findViewCached(ViewIds.channelInputLayout) as? TextInputLayout)?.isEndIconVisible = !isRtl
        (findViewCached(ViewIds.channelSpinner) as? ForceSelectableSpinner)?.let {
            it.setPadding(
                /* left   */ if (isRtl) 20.dpToPxInt() else 0,
                /* top    */ it.paddingTop,
                /* right  */ if (!isRtl) 20.dpToPxInt() else 0,
                /* bottom */ it.paddingBottom
            )
        }

        (findViewCached(ViewIds.onPicker) as? NSPicker)?.value = operator.on
        (findViewCached(ViewIds.offPicker) as? NSPicker)?.value = operator.off
        (findViewCached(ViewIds.thresholdPicker) as? NSPicker)?.value = operator.on
        (findViewCached(ViewIds.conditionPicker) as? NSPicker)?.minValue = 0
        (findViewCached(ViewIds.conditionPicker) as? NSPicker)?.maxValue = 1
        (findViewCached(ViewIds.conditionPicker) as? NSPicker)?.order = 0
        (findViewCached(ViewIds.conditionPicker) as? NSPicker)?.displayedValues = arrayOf(getFragmentString(R.string.greater_equal_than), getFragmentString(R.string.less_equal_than))
        (findViewCached(ViewIds.conditionPicker) as? NSPicker)?.value = 0

        // observeData calls the block again on every emission, so the spinner adapter and its
        // listener are rebuilt each time the device list changes.
        App.database?.deviceDao?.observeDevices()?.observeData(this) {
            // Takes the dialog as an explicit parameter and reaches all fields and views through
            // it.
            fun populateDeviceSpinner(self: AddOperatorDialog, list: List<Device>?) {

                // Lanbezo sensors cannot be a target. A null list closes the dialog, while an empty
                // list still offers the notification entry.
                val devices = list?.filter { it.type != DeviceType.LANBEZO_SENSOR }
                if (devices == null) {
                    self.showToast(R.string.no_device_added)
                    self.dismissWithAnimation()
                    return
                }

                // The notification entry is appended after the device names, so its position
                // always equals devices.size.
                val spinListDevices = devices.map { device -> device.name }.toMutableList()
                spinListDevices.add(self.requireContext().getStringRes(R.string.notification))

                (self.findViewCached(ViewIds.deviceSpinner) as? ForceSelectableSpinner)?.let { spin ->
                    val adapter = ArrayAdapter(self.requireContext(), R.layout.itm_spn_def, spinListDevices.toTypedArray())
                    adapter.setDropDownViewResource(R.layout.itm_spn_dd_def)
                    spin.adapter = adapter
                }

                (self.findViewCached(ViewIds.deviceSpinner) as? ForceSelectableSpinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {

                        // Positions below devices.size are devices. Example: with three devices,
                        // positions 0–2 select a device and position 3 selects the notification
                        // entry.
                        if (pos < devices.size) {
                            val selectedDevice = devices[pos]

                            // Devices without channels, or without an ssid, are refused with a
                            // toast, and operator keeps whatever the previous selection set.
                            if (selectedDevice.channels == null) {
                                self.showToast(self.getString(R.string.no_channel_has_been_created, self.getFragmentString(R.string.output)))
                                return
                            }

                            if (selectedDevice.ssid.isNullOrBlank()) {
                                self.showToast(self.getFragmentString(R.string.unknown_device))
                                return
                            }

                            // Choosing a device clears the channel to -1, so submit insists on a
                            // fresh channel pick for this device. on and off are taken from the
                            // current picker values.
                            self.operator.dev = selectedDevice
                            self.operator.destination = ssidToDestination(selectedDevice.ssid!!)
                            self.operator.channel = -1
                            (self.findViewCached(ViewIds.onPicker) as? NSPicker)?.let { self.operator.on = it.value }
                            (self.findViewCached(ViewIds.offPicker) as? NSPicker)?.let { self.operator.off = it.value }

                            (self.findViewCached(ViewIds.deviceEditText) as? TextInputEditText)
                                ?.setText((self.findViewCached(ViewIds.deviceSpinner) as? ForceSelectableSpinner)?.selectedItem as String?)

                            (self.findViewCached(ViewIds.channelLayout) as? RelativeLayout)?.visibility = View.VISIBLE

                            (self.findViewCached(ViewIds.channelSpinner) as? ForceSelectableSpinner)?.isEnabled = true
                            (self.findViewCached(ViewIds.onCard) as? MaterialCardView)?.visibility = View.VISIBLE
                            (self.findViewCached(ViewIds.offCard) as? MaterialCardView)?.visibility = View.VISIBLE
                            (self.findViewCached(ViewIds.thresholdCard) as? MaterialCardView)?.visibility = View.GONE

                            (self.findViewCached(ViewIds.onTitleText) as? AppCompatTextView)?.text = self.getFragmentString(R.string.turn_on)
                            (self.findViewCached(ViewIds.offTitleText) as? AppCompatTextView)?.text = self.getFragmentString(R.string.turn_off)

                            // Devices in the PSH215 group use the shared default channel list. All
                            // others use their stored channels, already checked for null above.
                            val channels = when (selectedDevice.group) {
                                DeviceType2.PSH215 -> LanbezoOperatorsFragment.defaultChannels(self.requireContext())
                                else -> selectedDevice.channels!!

                            }

                            (self.findViewCached(ViewIds.channelSpinner) as? ForceSelectableSpinner)?.let { spin ->
                                val adapter = ArrayAdapter(self.requireContext(), R.layout.itm_spn_def, channels.map { ch -> ch.name }.toTypedArray())
                                adapter.setDropDownViewResource(R.layout.itm_spn_dd_def)
                                spin.adapter = adapter
                            }

                            (self.findViewCached(ViewIds.channelSpinner) as? ForceSelectableSpinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                                override fun onNothingSelected(parent: AdapterView<*>?) { }
                                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {

                                    (self.findViewCached(ViewIds.channelEditText) as? TextInputEditText)
                                        ?.setText((self.findViewCached(ViewIds.channelSpinner) as? ForceSelectableSpinner)?.selectedItem as String?)

                                    // Stores the id of the channel entry at that position, not the
                                    // position itself.
                                    self.operator.channel = channels[pos].id

                                }
                            }

                        } else {

                            // Notification target: there is no device, the destination is fixed
                            // and the channel is 0. on and off come from the threshold and
                            // condition pickers, split the same way onModePickerChanged does it.
                            self.operator.dev = null
                            self.operator.destination = LanbezoOperator.notificationDestination
                            self.operator.channel = 0
                            // Example: threshold 30 with condition 0 gives on 30 and off -100,
                            // while condition 1 gives on -100 and off 30. These casts are not
                            // null-safe and throw if the view is missing.
                            self.operator.on = if ((self.findViewCached(ViewIds.conditionPicker) as NSPicker).value == 0) {
                                (self.findViewCached(ViewIds.thresholdPicker) as NSPicker).value
                            } else {
                                -100
                            }
                            self.operator.off = if ((self.findViewCached(ViewIds.conditionPicker) as NSPicker).value == 1) {
                                (self.findViewCached(ViewIds.thresholdPicker) as NSPicker).value
                            } else {
                                -100
                            }

                            (self.findViewCached(ViewIds.deviceEditText) as? TextInputEditText)
                                ?.setText((self.findViewCached(ViewIds.deviceSpinner) as? ForceSelectableSpinner)?.selectedItem as String?)

                            (self.findViewCached(ViewIds.channelLayout) as? RelativeLayout)?.visibility = View.GONE

                            (self.findViewCached(ViewIds.channelSpinner) as? ForceSelectableSpinner)?.isEnabled = false
                            (self.findViewCached(ViewIds.onCard) as? MaterialCardView)?.visibility = View.GONE
                            (self.findViewCached(ViewIds.offCard) as? MaterialCardView)?.visibility = View.GONE
                            (self.findViewCached(ViewIds.thresholdCard) as? MaterialCardView)?.visibility = View.VISIBLE

                            (self.findViewCached(ViewIds.onTitleText) as? AppCompatTextView)?.text = self.getFragmentString(R.string.if_greater_equal_than) + "  ≥"
                            (self.findViewCached(ViewIds.offTitleText) as? AppCompatTextView)?.text = self.getFragmentString(R.string.if_less_equal_than) + "  ≤"

                        }

                    }

                    // No selection change leaves operator as it was.
                    override fun onNothingSelected(parent: AdapterView<*>?) {}

                }

            }

            // it is the latest emitted device list and may be null.
            populateDeviceSpinner(self = this, list = it)

        }
    }

    /**
     * Sends the current operator as an "Operator" command. On success the dialog closes and the
     * callback gets true. On any failure a toast is shown and the dialog stays open, so the user
     * can submit again.
     */
    private fun createOperator() {
        fragmentScope.launch {

            fun dismissAction() {
                try {
                    showToast(R.string.failed_to_connect_to_device)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            fun finishAction() {
                try {
                    dismissAllowingStateLoss()
                    onResultCallback(true)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }


            try {
                // channel is sent plus one, so channel id 0, including the notification case, goes
                // out as 1.
                val params = mapOf(
                    "CMD" to 2,
                    "owner" to operator.owner,
                    "type" to operator.type,
                    "destination" to operator.destination,
                    "channel" to (operator.channel + 1),
                    "on" to operator.on,
                    "off" to operator.off
                )

                // UNKNOWN connections are treated like UDP: the device is rediscovered first and
                // the command goes over HTTP.
                if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(device?.connType)) {
                    val context = this@AddOperatorDialog.requireContext()

                    context.discoverDevice(device) { res: UdpResponse? ->
                        if (isAdded) {
                            try {
                                val ip = device?.connIp
                                val resIp = res?.url?.extractHost()

                                // When the discovered host differs from the stored connIp,
                                // including a null response, the connection is updated to UDP with
                                // that host before baseUrl reads device.connIp.
                                if (ip != resIp)
                                    device?.updateConnType(this@AddOperatorDialog.context, Protocol.UDP, resIp)

                                val baseUrl = "http://${device?.connIp}/"
                                val commandUrl = "${baseUrl}Operator?"

                                RequestBuilder(requireActivity()).setUrl(commandUrl).apply {
                                    // Every parameter value is turned into a string before it is
                                    // added to the request.
                                    params.forEach {
                                        addParam(it.key, it.value.toString())
                                    }
                                }.send(
                                    { finishAction() },
                                    { error ->
                                        error.printStackTrace()
                                        dismissAction()
                                    }
                                )
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                dismissAction()
                            }
                        }
                    }

                } else {
                    // The same parameters go into a mutable map for the MQTT request named
                    // "Operator".
                    val commandRequest = MqttRequest("Operator", params.toMutableMap())
                    val context = this@AddOperatorDialog.requireContext()

                    // Runs with a progress indicator. Both outcomes reuse finishAction and
                    // dismissAction from the HTTP path.
                    context.sendMqttRequest(
                        showProgress = true,
                        device = device,
                        request = commandRequest,
                        onSuccess = { finishAction() },
                        onError = { dismissAction() }
                    )

                }

            }

             catch (e: Throwable) {
                // Covers errors thrown while building or dispatching the request, not failures
                // reported later through callbacks.
                e.printStackTrace()
                dismissAction()
            }

        }
    }

    /**
     * Used for device targets, where on is the value that turns the channel on.
     */
    private fun onOnPickerChanged(picker: NSPicker, oldVal: Int, newVal: Int) {
        operator.on = newVal
    }

    /**
     * Counterpart of onOnPickerChanged for the off value.
     */
    private fun onOffPickerChanged(picker: NSPicker, oldVal: Int, newVal: Int) {
        operator.off = newVal
    }

    /**
     * Only one side carries the threshold: condition 0 writes it into on and sets off to -100, and
     * condition 1 does the reverse. Example: condition 1 with new value 40 gives on -100 and off
     * 40.
     */
    private fun onThresholdPickerChanged(picker: NSPicker, oldVal: Int, newVal: Int) {
        if ((findViewCached(ViewIds.conditionPicker) as NSPicker).value == 0) {
            operator.on = newVal
            operator.off = -100
        } else {
            operator.on = -100
            operator.off = newVal
        }
    }

    /**
     * Moves the current threshold to the side matching the new condition and puts -100 on the
     * other side, so the rule stays consistent without touching the threshold picker.
     */
    private fun onModePickerChanged(picker: NSPicker, oldVal: Int, newVal: Int) {
        if (newVal==0) {
            operator.on = (findViewCached(ViewIds.thresholdPicker) as NSPicker).value
            operator.off = -100
        } else {
            operator.on = -100
            operator.off = (findViewCached(ViewIds.thresholdPicker) as NSPicker).value
        }
    }

    /**
     * Marks the selected type checked at full opacity and the other two at 0.3. For temperature
     * the on/off pickers span -20 to 100, and for the other types 0 to 100. The threshold picker
     * gets only its maximum here. The unit signs and the condition title follow typeEnum.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshTypeButtons() {

        findViewCached(ViewIds.temperatureButton)?.let { it as? MaterialButton }?.isChecked = operator.typeEnum == SensorMeasure.TEMPERATURE
        findViewCached(ViewIds.temperatureButton)?.let { it as? MaterialButton }?.alpha = if (operator.typeEnum == SensorMeasure.TEMPERATURE) 1.0f else 0.3f

        findViewCached(ViewIds.humidityButton)?.let { it as? MaterialButton }?.isChecked = operator.typeEnum == SensorMeasure.HUMIDITY
        findViewCached(ViewIds.humidityButton)?.let { it as? MaterialButton }?.alpha = if (operator.typeEnum == SensorMeasure.HUMIDITY) 1.0f else 0.3f

        findViewCached(ViewIds.lightButton)?.let { it as? MaterialButton }?.isChecked = operator.typeEnum == SensorMeasure.LIGHT
        findViewCached(ViewIds.lightButton)?.let { it as? MaterialButton }?.alpha = if (operator.typeEnum == SensorMeasure.LIGHT) 1.0f else 0.3f

        (findViewCached(ViewIds.onPicker) as? NSPicker)?.minValue = if (operator.typeEnum == SensorMeasure.TEMPERATURE) -20 else 0
        (findViewCached(ViewIds.offPicker) as? NSPicker)?.minValue = if (operator.typeEnum == SensorMeasure.TEMPERATURE) -20 else 0
        (findViewCached(ViewIds.onPicker) as? NSPicker)?.maxValue = 100
        (findViewCached(ViewIds.offPicker) as? NSPicker)?.maxValue = 100
        (findViewCached(ViewIds.thresholdPicker) as? NSPicker)?.maxValue = 100

        (findViewCached(ViewIds.onSignText) as? AppCompatTextView)?.text = "${operator.typeEnum.sign}"
        (findViewCached(ViewIds.offSignText) as? AppCompatTextView)?.text = "${operator.typeEnum.sign}"
        (findViewCached(ViewIds.conditionTitleText) as? AppCompatTextView)?.text = "${getFragmentString(R.string._if)} ${operator.typeEnum.getName(requireContext())}"
        (findViewCached(ViewIds.thresholdSignText) as? AppCompatTextView)?.text = "${operator.typeEnum.sign}"

    }

}

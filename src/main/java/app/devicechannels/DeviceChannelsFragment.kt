/*
 * Shows the channels of one device in a list and saves each edit the user makes to them. A
 * ChannelAdapter reports edits through a ChannelListener. Each handler either changes the device's
 * channel array in place and saves the whole device through the device DAO, or first sends a CMD
 * request to the device at baseUrl and saves only after the reply. Every saved change sets
 * RESULT_OK on the host activity. The device and baseUrl come from newInstance or from the
 * arguments, and both must be in place before onViewCreated builds the adapter, because every
 * handler reads them.
 */
package app.devicechannels

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.attr.ViewIds
import app.net.RequestBuilder
import app.power.LearnChannelDialog
import app.connection.AppPrefs
import app.ui.getColorOrNull
import app.ui.getFragmentString
import app.ui.argumentDevice
import app.ui.getOrCreateArguments
import app.ui.keepDeviceId
import app.ui.getStringRes
import app.ui.hideKeyboard
import app.ui.showSnackbar
import app.ui.showToast
import app.ui.valueOrDefault
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType2
import com.brideto.data.local.models.SwitchMode
import com.brideto.ui.setting.device.DeviceSettingAct
import com.brideto.utils.sweetalert.SweetAlertDialog
import iconselector.IconSelectorDialog

@SuppressLint("SetTextI18n")
class DeviceChannelsFragment : Fragment() {
    companion object {
        /**
         * The settings activity, device and base URL are set on fields right after construction,
         * before any view exists. The device's id and the base URL are kept in the arguments too,
         * for a screen that the system re-creates with empty fields.
         */
        fun newInstance(parent: DeviceSettingAct, device: Device?, baseUrl: String?): DeviceChannelsFragment = DeviceChannelsFragment().also {
            it.settingActivity = parent
            it.device = device
            it.baseUrl = baseUrl
            it.getOrCreateArguments().putString("baseUrl", baseUrl)
            it.keepDeviceId(device)
        }
    }

    /**
     * Prefix that "Device?" is appended to, forming the URL of every request this screen sends.
     */
    private var baseUrl: String? = null
    /**
     * The single object whose channels array every handler changes in place before the whole
     * device is saved again.
     */
    private var device: Device? = null
    private var settingActivity: DeviceSettingAct? = null
    /**
     * Created in onViewCreated. Until then every call made through it with ?. does nothing.
     */
    private var channelAdapter: ChannelAdapter? = null
    /**
     * PSH200 devices call their channels functions and others call them outputs. The same label is
     * used in the delete title, the adapter and the empty-list text.
     */
    private fun getGroupLabel() = if (device?.group == DeviceType2.PSH200) getFragmentString(R.string.function) else getFragmentString(R.string.output)

    /**
     * Removes the channel at index locally: copies the array to a mutable list, removes the entry,
     * writes the list back as an array and hands that same list to the adapter. Any exception,
     * such as an index out of range or a missing device, is printed and swallowed, so the screen
     * stays as it was.
     */
    private fun removeChannel(index: Int) {
        try {
            device?.channels?.toMutableList()?.run {
                removeAt(index)
                device!!.channels = toTypedArray()
                channelAdapter?.updateChannels(this)
            }
            App.database?.deviceDao?.update(device!!)
            // Sent after the adapter has the shorter list, so the item count it reports already
            // matches the removal.
            channelAdapter?.notifyItemRemoved(index)
            // The empty-state layout is shown only when the adapter has no items left.
            view?.findViewById<RelativeLayout?>(ViewIds.emptyChannelsLayout)?.visibility = if (channelAdapter?.itemCount.valueOrDefault(0) > 0) View.GONE else View.VISIBLE
            activity?.setResult(Activity.RESULT_OK)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Asks for confirmation before deleting the channel at index. The index is only read when the
     * user confirms.
     */
    private fun requestDeleteChannel(index: Int) {
        SweetAlertDialog(activity, true, 3).apply {
            setTitle("${getFragmentString(R.string.delete)} ${getGroupLabel()}")
            setContentText(getFragmentString(R.string.are_you_sure))
            setCancelButton(getFragmentString(R.string.cancel)) { dismissWithAnimation() }
            setConfirmButton(getFragmentString(R.string.delete)) {
                // PSH200 devices must accept the delete first. The same dialog turns into a wait
                // state that cannot be cancelled and has its buttons hidden, so the delete cannot
                // be confirmed twice.
                if (device?.group == DeviceType2.PSH200) {
                    setCancelable(false)
                    getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.GONE
                    getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE
                    setColor(getColorOrNull(R.color.pek) ?: 0)
                    setAlertType(5)
                    setContentText(getFragmentString(R.string.please_wait))
                    // Sends CMD 30 with the channel's id. Only a reply of exactly "ok" removes the
                    // channel locally. Any other reply or an error leaves the list unchanged and
                    // shows a failure toast.
                    RequestBuilder(activity)
                        .setUrl("${baseUrl}Device?")
                        .addParam("CMD", "30")
                        .addParam("c", device?.channels?.get(index)?.id.toString())
                        .send({ t ->
                            dismissWithAnimation()
                            if (t == "ok") {
                                removeChannel(index)
                            } else {
                                showToast(R.string.operation_failed)
                            }
                        }, { error ->
                            dismissWithAnimation()
                            showToast(R.string.operation_failed)

                        })
                } else {
                    // Devices of other groups are not contacted, and the channel is removed
                    // locally at once.
                    dismissWithAnimation()
                    removeChannel(index)
                }
            }
            // The neutral button is hidden each time the dialog is shown, leaving only cancel and
            // confirm.
            setOnShowListener {
                getButton(DialogInterface.BUTTON_NEUTRAL).visibility = View.GONE
            }
            show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.frg_setting_device_channels, container, false)
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        // The keyboard is hidden before the screen pauses, so it does not stay open over the next
        // screen.
        context?.hideKeyboard(view)
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A re-created screen reads its device (looked up again) and base URL back from the arguments.
        if (device == null) device = argumentDevice()
        if (baseUrl == null) baseUrl = arguments?.getString("baseUrl")
        // Every listener method gets an index i, which it uses both for the channel array and for
        // the row to redraw.
        channelAdapter = ChannelAdapter(getGroupLabel(), device?.type, object : ChannelListener {
            // Sends CMD 9 with the channel id and the new traditional_key_mode. The mode is stored
            // only after a success. On any other error, intResult(false) is called and the row is
            // redrawn with the payload, so it shows the stored mode again.
            override fun setTraditionalKeyMode(i: Int, mode: Int, intResult: (b: Boolean) -> Unit) {
                // Used both by the success callback and by the end-of-stream error path. It
                // confirms to the adapter first, then stores the mode and saves the device.
                fun setTraditionInputModeListener() {
                    intResult(true)
                    device?.channels?.get(i)?.traditionalInputMode = mode
                    App.database?.deviceDao?.update(device!!)
                    activity?.run { setResult(Activity.RESULT_OK) }
                    showToast(R.string.done_successfully)
                }

                RequestBuilder(activity)
                    .setUrl("${baseUrl}Device?")
                    .addParam("CMD", "9")
                    .addParam("c", device?.channels?.get(i)?.id.toString())
                    .addParam("traditional_key_mode", mode.toString())
                    .send({ setTraditionInputModeListener() }, { error ->
                        // An "unexpected end of stream" error is handled like a successful reply
                        if (error?.message?.contains("java.io.IOException: unexpected end of stream on") == true) {
                            setTraditionInputModeListener()
                        } else {
                            intResult(false)
                            channelAdapter?.notifyItemChanged(i, ChannelAdapter.Payload.CHANNEL_TRADITIONAL_INPUT_MODE_CHANGED)
                            showToast(R.string.operation_failed)

                        }
                    })
            }

            // Opens the learn dialog for this device and channel index. Nothing changes unless it
            // reports success.
            override fun learnChannel(i: Int) {
                LearnChannelDialog.create(device?.id, i) { status, value ->
                    if (status) {
                        // The part after the first colon is parsed as a number and stored back as
                        // text. For example, "A:0042" becomes "42".
                        device?.channels?.get(i)?.data = value!!.split(":")[1].toLong().toString()
                        App.database?.deviceDao?.update(device!!)
                        channelAdapter?.notifyItemChanged(i, ChannelAdapter.Payload.CHANNEL_LEARN_STATE_CHANGED)
                        activity?.setResult(Activity.RESULT_OK)
                    }

                }?.show(childFragmentManager, "LearnChannelDialog")
            }

            // Sends the float multiplied by 1000 and truncated. 2.5 is sent as 2500 and 0.0004 as
            // 0, while the unscaled float is what gets stored locally.
            override fun setTimeout(i: Int, value: Float, intResult: (b: Boolean) -> Unit) {
                fun setTimeoutListener() {
                    intResult(true)
                    device?.channels?.get(i)?.timeout = value
                    App.database?.deviceDao?.update(device!!)
                    activity?.run { setResult(Activity.RESULT_OK) }
                    showToast(R.string.done_successfully)
                }

                RequestBuilder(activity)
                    .setUrl("${baseUrl}Device?")
                    .addParam("CMD", "9")
                    .addParam("c", device?.channels?.get(i)?.id.toString())
                    .addParam("timeout", (value * 1000).toInt().toString())
                    .send({ setTimeoutListener() }, { error ->
                        // An "unexpected end of stream" error is handled like a successful reply
                        if (error?.message?.contains("java.io.IOException: unexpected end of stream on") == true) {
                            setTimeoutListener()
                        } else {
                            intResult(false)
                            channelAdapter?.notifyItemChanged(i, ChannelAdapter.Payload.CHANNEL_TIMEOUT_CHANGED)
                            showToast(R.string.operation_failed)

                        }
                    })


            }

            // Stored and saved locally only. No request is sent to the device.
            override fun setClickAction(i: Int, action: SwitchMode) {
                device?.channels?.get(i)?.clickAction = action
                App.database?.deviceDao?.update(device!!)
                activity?.setResult(Activity.RESULT_OK)
            }

            // The chosen icon code goes straight to the adapter's callback. The dialog is shown on
            // the activity's fragment manager, and i is not used.
            override fun pickIcon(i: Int, code: (String) -> Unit) {
                IconSelectorDialog.newInstance(code)?.show(requireActivity().supportFragmentManager, IconSelectorDialog.tagName)
            }

            override fun setIcon(i: Int, code: String) {}
            // Stored and saved locally only, with no request to the device.
            override fun setTwoStepAction(position: Int, enable: Boolean) {
                device?.channels?.get(position)?.twoStepAction = enable
                App.database?.deviceDao?.update(device!!)
                activity?.setResult(Activity.RESULT_OK)
            }

            // Renaming here applies only to devices outside the PSH200 group. For PSH200 the call
            // changes nothing.
            override fun renameChannel(i: Int, name: String) {
                if (device?.group != DeviceType2.PSH200) {
                    device?.channels?.get(i)?.name = name
                    App.database?.deviceDao?.update(device!!)
                    activity?.setResult(Activity.RESULT_OK)
                    // The flag is set to true only while it has never been set. A stored false is
                    // left as it is.
                    if (AppPrefs.get(requireContext()).channelInfoPopupShow == null) AppPrefs.get(requireContext()).channelInfoPopupShow = true
                }
            }

            override fun deleteChannel(i: Int) {
                requestDeleteChannel(i)
            }

            // Same request-then-store pattern as the timeout: CMD 9 with power_onoff_state, and
            // the end-of-stream error treated as success.
            override fun setPowerOnOffState(i: Int, value: Int, intResult: (b: Boolean) -> Unit) {
                fun setPowerOnOffStateListener() {
                    intResult(true)
                    device?.channels?.get(i)?.powerOnOffState = value
                    App.database?.deviceDao?.update(device!!)
                    activity?.run { setResult(Activity.RESULT_OK) }
                    showToast(R.string.done_successfully)
                }

                RequestBuilder(activity)
                    .setUrl("${baseUrl}Device?")
                    .addParam("CMD", "9")
                    .addParam("c", device?.channels?.get(i)?.id.toString())
                    .addParam("power_onoff_state", value.toString())
                    .send({ setPowerOnOffStateListener() }, { error ->
                        // An "unexpected end of stream" error is handled like a successful reply
                        if (error?.message?.contains("java.io.IOException: unexpected end of stream on") == true) {
                            setPowerOnOffStateListener()
                        } else {
                            intResult(false)
                            channelAdapter?.notifyItemChanged(i, ChannelAdapter.Payload.CHANNEL_POWER_ONOFF_STATE_CHANGED)
                            showToast(R.string.operation_failed)

                        }
                    })
            }

            // When showDialog is false, the row is only redrawn from the stored channel, which
            // discards what the row was showing. Otherwise, a progress dialog that cannot be
            // cancelled covers the request until it returns.
            override fun applyConfiguration(i: Int, showDialog: Boolean, keyValues: Map<String, Any?>?) {
                if (showDialog) {
                    SweetAlertDialog(activity, true, 5).apply {
                        setColor(Color.parseColor("#CC0606"))
                        setTitle(this@DeviceChannelsFragment.context?.getStringRes(R.string.configuration))
                        setContentText(this@DeviceChannelsFragment.context?.getStringRes(R.string.configuring))
                        setCancelable(false)
                        show()
                    }.also { progressDialog ->

                        RequestBuilder(activity)
                            .setUrl("${baseUrl}Device?")
                            .addParam("CMD", "9")
                            .addParam("c", device?.channels?.get(i)?.id.toString())
                            .apply {
                                // Only entries with a value are sent
                                keyValues?.filterValues { it != null }?.forEach { (k, v) ->
                                    addParam(k, v.toString())
                                }

                            }.send({ response ->
                                progressDialog.dismissWithAnimation()
                                if (response == "ok") {
                                    // Of the keys that were sent, only "name" and "icon" are
                                    // copied into the stored channel. Other keys reach the device
                                    // but are not kept locally.
                                    keyValues?.filterValues { it != null }?.forEach { (k, v) ->
                                        if (k == "name") device?.channels?.get(i)?.name = v.toString()
                                        if (k == "icon") device?.channels?.get(i)?.icon = v.toString()
                                    }
                                    App.database?.deviceDao?.update(device!!)
                                    // The adapter gets a fresh list copied from the updated array
                                    // before the row is redrawn.
                                    channelAdapter?.updateChannels(device!!.channels!!.toMutableList())
                                    channelAdapter?.notifyItemChanged(i)
                                    activity?.run { setResult(Activity.RESULT_OK) }
                                } else {
                                    showToast(R.string.operation_failed)
                                }
                            }, { error ->
                                progressDialog.dismissWithAnimation()
                                showToast(R.string.operation_failed)
                            })
                    }
                } else {
                    channelAdapter?.notifyItemChanged(i)

                }
            }

            // Returns whether the change was applied. It refuses, with a snackbar, whenever no
            // channel other than i has activeOutput set, and also when the device or its channels
            // are null, because a null result does not equal false. For example, with three
            // channels where only channel 0 is active, a call for channel 0 is refused.
            override fun setActiveOutput(i: Int, isSelected: Boolean): Boolean {
                // At least one output has to stay active
                if (device?.channels?.filterIndexed { index, item -> index != i }?.none { it.activeOutput } != false) {
                    activity?.run {
                        showSnackbar(
                            view,
                            message = getStringRes(R.string.can_not_disable_all_outputs),
                            typefaceRes = R.font.font_vazir_medium,
                            backgroundColorRes = R.color.gray2,
                            strokeColorRes = R.color.warning_stroke_color
                        )
                    }
                    return false
                }
                // Reached only when at least one other channel is active. The new state is stored,
                // the device is saved and true is returned to the adapter.
                device?.channels?.get(i)?.activeOutput = isSelected
                App.database?.deviceDao?.update(device!!)
                activity?.run { setResult(Activity.RESULT_OK) }
                return true
            }
        })
        requireView().findViewById<AppCompatTextView?>(ViewIds.noChannelText)?.text = getString(R.string.no_channel_has_been_created, getGroupLabel())
        requireView().findViewById<RecyclerView?>(ViewIds.channelsRecycler)?.adapter = channelAdapter
        // The adapter is attached first and then given the device's channels, which may be null.
        channelAdapter?.setChannels(device?.channels)
        // Same rule as after a removal: the empty-state layout shows only when the adapter reports
        // no items.
        requireView().findViewById<RelativeLayout?>(ViewIds.emptyChannelsLayout)?.visibility = if (channelAdapter?.itemCount.valueOrDefault(0) > 0) View.GONE else View.VISIBLE
    }

}

/*
 * Drives a device screen with power, water, fan and auto buttons and a temperature display. A
 * refresh connects to the device and passes the returned state into applyState. applyState reads
 * that state either as a JSON Response or as a digit string, then sets each button and the
 * temperature readout. Tapping a button opens the channel action dialog. The dialog's result goes
 * back through applyState. The powerState field holds the last displayed temperature-channel power
 * value and chooses the mode offered by the temperature controls.
 */
package app.ui.coolerctrl

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.ImageViewCompat
import app.attr.ViewIds
import app.ui.base.BaseDeviceFragment
import com.google.gson.Gson
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode
import com.brideto.data.remote.Response
import com.brideto.ui.customviews.PowerButton
import app.connect.ActionDialogs
import app.connect.DeviceHelper
import app.connection.AppPrefs
import events.AppEvent
import ir.midenor.needtool.views.A3ImageView
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import app.remote.ViewMode
import org.greenrobot.eventbus.EventBus
import temperature.TemperatureDialog
import app.ui.AnimationUtils
import app.ui.ClickUtils
import ui.activityFragmentManager
import app.ui.digitValue
import app.ui.getColorCompat
import app.ui.isValidJson
import app.ui.popBackStackByTag
import app.ui.roundToDecimals
import app.ui.runDelayed
import app.ui.toColorStateList

class CoolerControlFragment : BaseDeviceFragment() {

    companion object {
        /**
         * Every fragment built by create is appended here; the list is made on the first call and
         * each fragment removes itself when destroyed.
         */
        var instances: MutableList<CoolerControlFragment>? = null
        /**
         * Fills the shared list lazily and attaches the device before returning, so the fragment
         * has its device before any lifecycle callback runs.
         */
        fun create(device: Device): CoolerControlFragment {
            if (instances == null) {
                instances = ArrayList()
            }
            val coolerControlFragment = CoolerControlFragment()
            coolerControlFragment.device = device
            instances?.add(coolerControlFragment)
            return coolerControlFragment
        }
    }

    /**
     * Last power value seen for the temperature channel: 1 when on or when unknown, as set by
     * updateDisplay.
     */
    private var powerState = 0

    //region button declarations ------------------------------------------------------------------
    override val powerButton: PowerButton?
        get() = view?.findViewById(ViewIds.power)
    private val waterButton: PowerButton?
        get() = view?.findViewById(ViewIds.powerWater)
    private val fanButton: PowerButton?
        get() = view?.findViewById(ViewIds.powerFanSpeed)
    //endregion

    private fun getButtonList(): List<PowerButton?> = listOf(
        powerButton, waterButton, fanButton, view?.findViewById<PowerButton>(ViewIds.btnAuto), null
    )

    /**
     * The button for channelId shows progress while the action runs. On error only that channel is
     * marked as failed. A result is applied as full state.
     */
    private fun showModeDialog(channelId: Int, currentModeId: Int? = null) {
        ActionDialogs.ChannelActions.showChannelActions(
            this, activity, tab, channelId, currentModeId, device, getButtonList()[channelId],
            onStart = {
                getButtonList()[channelId]?.setProgress()
            },
            onError = {
                applyState(integer = channelId, z = true)
            },
            onResult = { secs, from, mode, isOnline ->
                applyState(secs, mode = mode, z1 = isOnline)
                if (channelId == 3) {
                    // The auto channel waits 700 ms and then reloads the whole state from the
                    // device.
                    runDelayed(700) {
                        onRefresh()
                    }
                }
            }
        )
    }

    //region state methods
    private fun applyStateString(value: String?) {
        // Any exception here, such as indexing a digit string shorter than five characters, is
        // caught and only printed, so the buttons keep their previous look.
        try {
            if (value != null && isValidJson(value)) {
                val response = Gson().fromJson(value, Response::class.java)
                // JSON responses from other sections are ignored and change nothing on screen.
                if (response.section == ViewMode.State) {
                    powerButton?.setStateFromInteger(response.powerStateOf(0))
                    waterButton?.setStateFromInteger(response.powerStateOf(1))
                    fanButton?.setStateFromInteger(response.powerStateOf(0))
                    when (response.powerStateOf(0)) {
                        1 -> fanButton?.getImg()?.let {
                            // Blink speed follows channel 2's state: 0 or missing gives 0+1 == 1
                            // and 900 ms, while 1 gives 2 and 450 ms.
                            AnimationUtils.blink(it, infinite = true, duration = if ((response.powerStateOf(2) ?: 0) + 1 == 1) 900L else 450L)
                        }
                        else -> fanButton?.getImg()?.let {
                            AnimationUtils.blink(it, false)
                        }
                    }
                    view?.findViewById<PowerButton>(ViewIds.btnAuto)?.setStateFromInteger(response.powerStateOf(3, 0))
                    updateDisplay(response.dataOf(4))
                }
            } else if (value != null && value.isNotEmpty()) {
                powerButton?.setStateFromChar(value[0])
                waterButton?.setStateFromChar(value[1])
                fanButton?.setStateFromChar(value[0])
                when (value[0].digitValue()) {
                    1 -> fanButton?.getImg()?.let {
                        AnimationUtils.blink(it, infinite = true, duration = if (value[2].digitValue() + 1 == 1) 900L else 450L)
                    }
                    else -> fanButton?.getImg()?.let {
                        AnimationUtils.blink(it, false)
                    }
                }
                view?.findViewById<PowerButton>(ViewIds.btnAuto)?.setStateFromChar(value[3])
                // The digit string carries no temperature, so a fixed 20 is shown.
                updateDisplay(Response.Data(4, value[4].digitValue(), temperature = 20f))
            } else {
                // A null or empty value puts only the main power button into its error state.
                powerButton?.setError()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun updateDisplay(data: Response.Data?) {
        // A missing Data or a missing powerState counts as on (1). The readout then turns green
        // and the label shows 100 when no temperature is present.
        powerState = data?.powerState ?: 1
        //region update temperature
        val ledColor = if (data?.powerState == 1) Color.parseColor("#4FD675") else context?.getColorCompat(R.color.colorPrimaryDark) ?: 0
        try {
            ImageViewCompat.setImageTintList(
                view?.findViewById<A3ImageView>(ViewIds.imgTemperature)!!, ledColor.toColorStateList()
            )
        } catch (e: Throwable) {
        }
        view?.findViewById<AppCompatTextView>(ViewIds.txtTemperature)?.let {
            it.text = (data?.temperature?.roundToDecimals(1) ?: 100f).toString()
            it.setTextColor(ledColor)
        }
        view?.findViewById<AppCompatTextView>(ViewIds.txtTemperatureUnit)?.let {
            it.setTextColor(ledColor)
        }
        view?.findViewById<AppCompatTextView>(ViewIds.txtTemperatureLabel)?.let {
            it.setTextColor(ledColor)
        }
        //endregion

        val channelsHash = device?.channels?.contentHashCode() ?: 0
        // Channels 0 to 3 get a two-step action only while the temperature channel is on. The
        // content hash taken before this step lets the database write happen only when a flag
        // actually changed.
        device?.channels?.filter { it.id < 4 }?.forEach { it.twoStepAction = powerState == 1 }
        if (device?.channels?.contentHashCode() != channelsHash) {
            App.database!!.deviceDao.update(device!!)
        }
    }

    override fun applyState(value: String?, integer: Int?, mode: SwitchMode?, z: Boolean, z1: Boolean, isCheck: Boolean) {
        // With z set, v is null and every path goes to the error branch. Otherwise the value falls
        // back to the device's first stored state, then to an empty string.
        val v = if (z) null else value ?: device?.state?.getOrNull(0) ?: ""
        if (v != null && v.isNotEmpty()) {
            applyStateString(v)
        } else {
            // A null channel marks every button as failed; a given channel marks only its own
            // button.
            when (val btn = integer) {
                null -> for (index in getButtonList().indices) {
                    getButtonList()[index]?.setError()
                }
                else -> getButtonList()[btn]?.setError()
            }
        }
    }
    //endregion state methods


    //region main methods
    override fun onRefresh(refreshLayout: PullRefreshLayout?, z: Boolean): Boolean {
        // The first callback runs on start, the second on failure and the third with the device's
        // reply. A forced refresh (z) shows full progress and a background one shows secondary
        // progress.
        return DeviceHelper.ConnectActions.connect(this, activity, tab, device, z,
            {
                if (z) {
                    powerButton?.setProgress()
                } else {
                    powerButton?.setSecondaryProgress()
                }
            },
            {
                refreshLayout?.finishRefreshing()
                // Ends the pull animation and marks all buttons as failed.
                applyState(z = true)
            },
            { value, _ ->
                try {
                    refreshLayout?.finishRefreshing()
                    applyState(value)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        )
    }

    override fun handleTouch(event: MotionEvent?): Boolean {
        return super.handleTouch(event)
    }

    override fun onBackPressed(): Boolean {
        // Closes the temperature screen opened by a long press, if it is showing, and consumes the
        // back press; otherwise the press is left to the caller.
        if (isAdded && activityFragmentManager.findFragmentByTag("TemperatureFrg") != null) {
            popBackStackByTag(activityFragmentManager, "TemperatureFrg")
            return true
        }
        return false
    }

    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }
    //endregion main methods


    //region lifecycle methods --------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_dev_coolerctrl_c, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Removes itself from the list that create appended to.
        instances?.remove(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unsubscribe in onStop, so the fragment listens only while started.
        subscribe()
    }

    override fun onStop() {
        unsubscribe(getButtonList())
        super.onStop()
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        initViews()
        powerButton?.setColors()
        waterButton?.setColors(on = Color.parseColor("#38A8FF"))
        fanButton?.setColors(on = Color.parseColor("#F7F9FB"))
        requireView().findViewById<PowerButton>(ViewIds.btnAuto)?.setColors(on = Color.parseColor("#5BC3B3"))

        powerButton?.setOnClickListener {
            showModeDialog(0)
        }

        waterButton?.setOnClickListener {
            showModeDialog(1)
        }

        fanButton?.setOnClickListener {
            // The fan dialog opens on the fan channel's current click-action mode, parsed from its
            // code.
            showModeDialog(2, device?.channels?.get(2)?.clickAction?.code()?.toInt())
        }

        requireView().findViewById<PowerButton>(ViewIds.btnAuto)?.let { autoButton ->
            ClickUtils.setClickListener(autoButton) {
                showModeDialog(3)
            }
            // The long press is always consumed. It posts APP_IS_LOCKED only for a non-demo device
            // with the child lock fully active; in every other case it does nothing.
            autoButton.setOnLongClickListener {
                if (device?.isDemo == true || !AppPrefs.get(requireContext()).isChildLockFullyActive) {
                } else {
                    EventBus.getDefault().post(AppEvent.APP_IS_LOCKED)
                }
                true
            }
        }

        requireView().findViewById<LinearLayout>(ViewIds.lytTemperature)?.let { temperatureButton ->
            ClickUtils.setClickListener(temperatureButton) {
                // The tap offers mode 2 while the channel is off (0) and mode 1 otherwise.
                showModeDialog(4, if (powerState == 0) 2 else 1)
            }
            temperatureButton.setOnLongClickListener {
                // A locked, non-demo device gets only the locked event and no temperature screen.
                if (device?.isDemo != true && AppPrefs.get(requireContext()).isChildLockFullyActive) {
                    EventBus.getDefault().post(AppEvent.APP_IS_LOCKED)
                    return@setOnLongClickListener true
                }
                // The temperature screen is added above the drawer under the tag that
                // onBackPressed looks for.
                activityFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.zoom_fade_enter, R.anim.zoom_fade_exit, R.anim.zoom_fade_enter, R.anim.zoom_fade_exit)
                    .add(R.id.drawerLayout,
                        TemperatureDialog.Factory.create(device, tab, powerState) {
                            // The dialog's choice maps 0 to mode 1 and any other value to mode 2.
                            showModeDialog(4, if (it == 0) 1 else 2)
                        },
                        "TemperatureFrg"
                    )
                    .addToBackStack("TemperatureFrg")
                    .commit()
                true
            }
        }
    }

    //endregion lifecycle methods -----------------------------------------------------------------

}

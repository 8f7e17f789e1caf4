/*
 * Keeps one control screen, built by createScreen from the device's type, in the frgDeviceScreen
 * container, and swaps it whenever the shown device changes through paging, reload or a settings
 * edit. The database is the source of the device: on recreation and after returning from settings
 * the device is read back by id, and a device no longer stored closes the screen. While attached,
 * the fragment is published as the companion's instance and as DevicesTabFrg's presenter. Each
 * device it shows is passed to ConnMngr and to the devices list, and the options popup's actions
 * receive this fragment and call back into it.
 */
package app.ui.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.attr.ViewIds
import app.batteryopt.NotifyHelper
import app.childlock.ColorPickerPopup
import app.childlock.DeviceOptionsPopup
import app.connection2.Protocol
import app.controlcenter.ControlCenterFrg
import app.device.dialog.DevicesFragment
import app.device.dialog.DevicesTabFrg
import app.device.tehumsensor.LanbezoSensorFragment
import app.devicesocket.DeviceSocketFragment
import app.ui.isRtl
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.setting.SettingAct
import com.brideto.utils.connection.ConnMngr
import command.CommandSource
import common.DeviceSelector
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import remote.RemoteFragment

/**
 * The screen of one device as the devices tab opens it: a header with the device's name, a
 * loading bar and the options menu, over the control screen that the device's type names. The
 * selector's arrows page it to the next or previous device of the list; a single device has no
 * pages.
 */
class DeviceFragment : Fragment(), DevicePresenter, DeviceSelector {

    /**
     * Set by newInstance, restored by id in onCreate, and replaced by select, reload and
     * updateDevice.
     */
    var device: Device? = null
    /**
     * When true, select does nothing, so the arrows cannot page away from the one device; it is
     * saved across recreation.
     */
    private var single = false

    /** True from opening the device's settings until the screen is back. */
    var isEditing = false

    /**
     * The isAdded check matters because childFragmentManager throws on a fragment that is not
     * attached.
     */
    val baseFragment: BaseDeviceFragment?
        get() = if (isAdded) childFragmentManager.findFragmentById(ViewIds.frgDeviceScreen) as BaseDeviceFragment? else null

    /**
     * Built on first use, after the fragment has a context; its share, edit, color and delete
     * actions all call back into this fragment.
     */
    val optionsPopup: DeviceOptionsPopup by lazy {
        DeviceOptionsPopup(context, ShareBackupAction(this), ::editDevice, ::pickBackgroundColor, DeleteDeviceDialogAction(this))
    }

    override val isRefreshNeeded: Boolean
        get() = shouldReload()

    override val currentDevice: Device?
        get() = device

    /**
     * Registers this fragment before any view exists, so the tab can reach it as soon as it is
     * attached; onDetach and release undo this only while the fields still point here, so a newer
     * screen is not unregistered.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        instance = this
        DevicesTabFrg.instance?.presenter = this
    }

    /**
     * Fields set by newInstance are lost when the system recreates the fragment, so they are read
     * back from the state saved by onSaveInstanceState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) return
        single = savedInstanceState.getBoolean("single")
        // The containsKey check is needed because getInt returns 0 for a missing key, which would
        // look up id 0; if the device was deleted meanwhile, findById leaves device null.
        if (savedInstanceState.containsKey("deviceId")) device = App.database?.deviceDao?.findById(savedInstanceState.getInt("deviceId"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("single", single)
        // Only the id is saved, so a recreated screen always gets the database's copy of the
        // device rather than the copy it held before.
        device?.let { outState.putInt("deviceId", it.id) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_device, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatImageButton>(ViewIds.imgbOptions)?.setOnClickListener {
            optionsPopup.updateVisibility(device)
            ShowOptionsPopupAction(this).invoke()
        }
        // On recreation the child manager restores the control screen by itself, so only the
        // header is filled in; calling showScreen would replace the restored screen.
        if (savedInstanceState == null) showScreen()
        else showHeader()
    }

    /**
     * ConnMngr is told the device on every resume, so it follows this screen when the user comes
     * back from another one.
     */
    override fun onResume() {
        super.onResume()
        ConnMngr.setCurrentDevice(device)
        // editDevice sets isEditing before starting the settings activity, so coming back reloads
        // the edited device exactly once.
        if (isEditing) {
            isEditing = false
            reload()
        }
    }

    override fun onDetach() {
        super.onDetach()
        if (DevicesTabFrg.instance?.presenter === this) DevicesTabFrg.instance?.presenter = null
    }

    /** True when the shown device is no longer stored, so the list must open another one. */
    fun shouldReload(): Boolean = !isDeviceSaved()

    /** Reads the device again and rebuilds its control screen. */
    fun reload() {
        // stored is null when there is no device or it was deleted; refreshDevice then finds it
        // unsaved and closes the screen.
        val stored = device?.let { App.database?.deviceDao?.findById(it.id) }
        if (stored == null) {
            refreshDevice()
            return
        }
        device = stored
        // showScreen uses childFragmentManager, which throws when the fragment is not added.
        if (isAdded) showScreen()
    }

    fun collapse(animate: Boolean) {
        if (optionsPopup.isShowing) optionsPopup.dismiss()
    }

    fun setMessageState(state: Int, channel: Int? = null) {
        baseFragment?.setMessageState(state)
    }

    fun updateConnType(connType: Protocol?) {
        // A null protocol returns before the assignment, so the device keeps its current
        // connection type.
        device?.connType = connType ?: return
    }

    fun release() {
        if (instance === this) instance = null
    }

    /** Pages to the neighbouring device of the notification's list (the stored order), going round at either end. */
    override fun select(side: DeviceSelector.Side, source: CommandSource) {
        // The list excludes the types NotifyHelper names, and a shown device that is not in the
        // list (index -1) leaves the page unchanged.
        if (single) return
        val devices = App.database?.deviceDao?.devices?.filterNot { NotifyHelper.getDeviceTypes().contains(it.type) } ?: return
        val index = devices.indexOfFirst { it.id == device?.id }
        if (devices.isEmpty() || index < 0) return
        // RIGHT moves forward in left-to-right layouts and backward in right-to-left ones, and
        // LEFT does the reverse, so the arrows follow the reading direction.
        val step = if (side == DeviceSelector.Side.RIGHT != resources.isRtl()) 1 else -1
        // Adding size keeps the index non-negative before the modulo: with 3 devices, index 0 and
        // step -1 give (0-1+3)%3 = 2, the last device, and index 2 with step 1 gives 5%3 = 0.
        device = devices[(index + step + devices.size) % devices.size]
        showScreen()
    }

    /**
     * False both when no device is set and when the database no longer has its id.
     */
    fun isDeviceSaved(): Boolean = device?.let { App.database?.deviceDao?.findById(it.id) } != null

    fun closeScreen() {
        // POP_BACK_STACK_INCLUSIVE removes the named entry as well as those above it; the pop is
        // queued rather than done at once.
        if (isAdded) parentFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /** Closes the screen of a device that was deleted, else reloads it. */
    fun refreshDevice() {
        if (isDeviceSaved()) reload() else closeScreen()
    }

    fun showLoading(show: Boolean) {
        view?.findViewById<ProgressBar>(ViewIds.prbDevice)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A null device is ignored, and the control screen is given the same object, so both hold one
     * copy.
     */
    override fun updateDevice(device: Device?) {
        this.device = device ?: return
        baseFragment?.device = device
    }

    /**
     * A changed channel list rebuilds the buttons first; then, unless the stored state is already
     * shown, applyState with no body redraws the buttons from the stored state.
     */
    override fun applyChanges(keepPpk: Boolean, updateChannels: Boolean) {
        if (updateChannels) baseFragment?.onDeviceChanged(deleted = false, updated = true)
        if (!keepPpk) baseFragment?.applyState()
    }

    /**
     * true marks the refresh as the user's pull; with no control screen the answer is false.
     */
    override fun refresh(layout: PullRefreshLayout?): Boolean = baseFragment?.onRefresh(layout, true) == true

    private fun showHeader() {
        view?.findViewById<AppCompatTextView>(ViewIds.txtName)?.text = device?.name
    }

    /**
     * commitNow makes the new screen the child at once, so baseFragment returns it right after
     * this call; a null device returns before the replace and leaves the old screen in place.
     */
    private fun showScreen() {
        showHeader()
        ConnMngr.setCurrentDevice(device)
        DevicesFragment.getInstance()?.updateDeviceSelection(device)
        val screen = device?.let { createScreen(it) } ?: return
        childFragmentManager.beginTransaction().replace(ViewIds.frgDeviceScreen, screen).commitNow()
    }

    private fun editDevice() {
        val device = device ?: return
        isEditing = true
        // The settings activity is started from the activity, so the result goes to the activity;
        // the url is built from the device's connIp.
        activity?.startActivityForResult(
            Intent(context, SettingAct::class.java)
                .putExtra("id", device.id)
                .putExtra("ssid", device.ssid)
                .putExtra("url", "http://${device.connIp}/"), 1998
        )
    }

    private fun pickBackgroundColor() {
        // Returns when the view does not exist yet; the popup is anchored to the options button.
        val anchor = view?.findViewById<View>(ViewIds.imgbOptions) ?: return
        ColorPickerPopup(context, DeviceColorSetter(this)).showOnAnchor(anchor, 3, if (resources.isRtl()) 3 else 4)
    }

    companion object {
        const val tag = "DeviceFrg"

        /**
         * Set in onAttach and cleared by release only while it still points to the same fragment.
         */
        var instance: DeviceFragment? = null

        val current: DeviceFragment?
            get() = instance

        /**
         * Fields are set directly rather than through arguments, so onSaveInstanceState is what
         * carries them through recreation.
         */
        fun newInstance(device: Device?, single: Boolean) = DeviceFragment().also {
            it.device = device
            it.single = single
        }

        /** The control screen of the device's type; a type the app cannot show gets the unknown screen. */
        fun createScreen(device: Device): BaseDeviceFragment = when (device.type ?: DeviceType.fromDevice(device)) {
            // A null stored type is derived by DeviceType.fromDevice, and several types can share
            // one screen class.
            DeviceType.TERMINAL_CH_1, DeviceType.TERMINAL_P_CH_1 -> app.terminal.DeviceTerminalFragment.createFor(device)
            DeviceType.TERMINAL_CH_2, DeviceType.TERMINAL_B_CH_2 -> app.terminal2.DeviceTerminalFragment.newInstance(device)
            DeviceType.TERMINAL_CH_4, DeviceType.TERMINAL_C_CH_4 -> app.ui.terminal.DeviceTerminalFragment.create(device)
            DeviceType.TERMINAL_CH_40 -> app.terminal3.DeviceTerminalFragment.create(device)
            DeviceType.TERMINAL_CH_6, DeviceType.SOCKET_CH_6 -> DeviceSocketFragment.newInstance(device)
            DeviceType.SOCKET_CH_2, DeviceType.SOCKET_B_CH_2 -> channel.SocketChannelFragment.newInstance(device)
            DeviceType.SOCKET_CH_4, DeviceType.SOCKET_B_CH_4 -> app.ui.socket.SocketChannelFragment.createInstance(device)
            DeviceType.COOLER_CTRL, DeviceType.COOLER_CTRL_B, DeviceType.COOLER_CTRL_M -> app.ui.cooler.CoolerControlFragment.newInstance(device)
            DeviceType.COOLER_CTRL_C -> app.ui.coolerctrl.CoolerControlFragment.create(device)
            DeviceType.REMOTE -> RemoteFragment.createFragment(device)
            DeviceType.CONTROL_CENTER -> ControlCenterFrg.newInstance(device)
            DeviceType.LANBEZO_SENSOR -> LanbezoSensorFragment.newInstance(device)
            else -> UnknownDeviceFragment().also { it.device = device }
        }
    }
}

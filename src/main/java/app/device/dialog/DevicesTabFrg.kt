/*
 * Hosts the devices list tab and acts as a static access point for the shared DevicesFragment. The
 * first view creation adds that fragment under the tag "DevicesFrg". The companion holds the last
 * attached tab instance. The refresh helpers combine presenter state with the current
 * DeviceFragment and DevicesFragment. Showing or hiding the tab toggles the list menu and the
 * connection manager's current device.
 */
package app.device.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.transition.Fade
import app.ui.base.DeviceFragment
import app.ui.base.DevicePresenter
import app.ui.fm
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.utils.connection.ConnMngr

internal class DevicesTabFrg : Fragment() {

    var presenter: DevicePresenter? = null

    private fun initView(savedInstanceState: Bundle?) {
        Fade().apply {
            duration = 100
            enterTransition = this
        }

        // Checking the tag first keeps a recreated view from stacking a second list fragment on
        // top of the first.
        if (fm().findFragmentByTag("DevicesFrg") == null)
            fm().beginTransaction()
                .replace(R.id.frgDevicesTab, DevicesFragment.getOrCreate(), "DevicesFrg")
                .commit()
    }

    fun canRefreshDevices(checkForUpdate: Boolean = false): Boolean {
        // With checkForUpdate set and exactly one device, this returns true without consulting the
        // presenter or the editing state.
        if (checkForUpdate && DevicesFragment.peekInstance()?.deviceCount == 1) return true

        var needRefresh = presenter?.isRefreshNeeded == true
        if (!needRefresh) {
           // The presenter flag is checked first, then an active edit, and only then
           // onBackPressed2. This order means onBackPressed2 runs only when neither earlier check
           // asks for a refresh.
           if (DeviceFragment.current?.isEditing == true) needRefresh = true
           else if (DevicesFragment.peekInstance()?.onBackPressed2() == true) needRefresh = true
        }

        return needRefresh
    }

    fun getDeviceCount(): Int {
        return getDevices().size
    }

    fun refreshDevices() {
        // Looks up the stored device whose IP matches the current device's ssid.
        val refreshed: Device? = App.database?.deviceDao?.findByIp(presenter?.currentDevice?.ssid)

        var samePpk: Boolean
        // Despite its name, sameChannels is true when the channels differ.
        var sameChannels: Boolean = refreshed?.channels.contentEquals(presenter?.currentDevice?.channels).not()
        samePpk = sameChannels || refreshed?.state.contentEquals(presenter?.currentDevice?.state).not()
        // After this negation, samePpk is true only when both channels and state match. If only
        // the state changed, both flags are false and applyChanges is skipped.
        samePpk = samePpk.not()

        presenter?.updateDevice(refreshed)
        if (samePpk || sameChannels)
            // If nothing changed, this runs with keepPpk=true and updateChannels=false. If the
            // channels changed, it runs with keepPpk=false and updateChannels=true.
            presenter?.applyChanges(keepPpk = samePpk, updateChannels = sameChannels)
    }

    fun getDevices(): List<Device> {
        // Returns an empty list when no DevicesFragment instance exists, so the count is 0 in that
        // case.
        return DevicesFragment.getInstance()?.deviceList ?: emptyList()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching replaces whatever getOrCreate stored, so the companion always points at the
        // last attached tab.
        instance = this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
       return inflater.inflate(R.layout.frg_devices_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The list menu is enabled when this tab is hidden and disabled when it is shown.
        DevicesFragment.getInstance()?.setMenuEnabled(hidden)
        if (!hidden)
            // Showing the tab hands the connection manager the current DeviceFragment's device.
            // Hiding it leaves any selection mode instead.
            ConnMngr.setCurrentDevice(DeviceFragment.current?.device)
        else {
            val devFrg: DevicesFragment? = DevicesFragment.getInstance()
            devFrg?.exitSelectMode()
        }
    }

    companion object {

        var instance: DevicesTabFrg? = null

        fun getOrCreate(): DevicesTabFrg {
            if (instance == null) instance = DevicesTabFrg()
            return instance!!
        }
    }
}

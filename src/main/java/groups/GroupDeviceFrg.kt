package groups

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import app.attr.ViewIds
import app.ui.base.BaseDeviceFragment
import app.ui.base.DeviceFragment
import app.ui.getFragmentClassName
import app.ui.getOrCreateArguments
import app.ui.popBackStackByTag
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.utils.connection.ConnMngr

/**
 * A device of a group, opened from the group's devices list in its place: the device's name over
 * the control screen of its type, which works for the groups tab, so ConnMngr holds it as the
 * current group device. Back brings the list again.
 */
class GroupDeviceFrg : Fragment() {

    val device: Device?
        get() = arguments?.getSerializable("device") as Device?

    val baseFragment: BaseDeviceFragment?
        get() = if (isAdded) childFragmentManager.findFragmentById(ViewIds.frgDeviceScreen) as BaseDeviceFragment? else null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        instance = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_device, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The options menu belongs to the devices tab's screen.
        view.findViewById<View>(ViewIds.imgbOptions).visibility = View.GONE
        view.findViewById<AppCompatTextView>(ViewIds.txtName).text = device?.name
        val device = device ?: return
        if (savedInstanceState == null)
            childFragmentManager.beginTransaction()
                .replace(ViewIds.frgDeviceScreen, DeviceFragment.createScreen(device).also { it.tab = BaseDeviceFragment.Tab.GROUPS })
                .commit()
    }

    override fun onResume() {
        super.onResume()
        ConnMngr.setCurrentGroupDevice(device)
    }

    fun release() {
        if (instance === this) instance = null
    }

    /** Closes this screen, which brings the group's devices list back. */
    fun handleBack() {
        if (isAdded) parentFragmentManager.popBackStackByTag(getFragmentClassName())
    }

    companion object {

        val tag = GroupDeviceFrg().getFragmentClassName()

        var instance: GroupDeviceFrg? = null

        /** isAlone: the device is its group's only one; the screen is the same either way. */
        fun newInstance(device: Device, isAlone: Boolean) = GroupDeviceFrg().apply {
            getOrCreateArguments().putSerializable("device", device)
        }
    }
}

/*
 * Shows the stored devices in a list so the user can pick which ones belong to one group. Once the
 * view exists, a coroutine waits for the fragment to resume, loads all devices, marks those
 * already in the group and hands them to DeviceAdapter. The search field drives the adapter's
 * filter. A tap toggles a device's selection, and selecting it inserts a group-device row.
 * selectedGroup must come from newInstance or from the saved bundle before the list loads.
 */
package app.ui.groupedit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.db.models.Group
import com.brideto.data.local.db.models.GroupDevice
import app.ui.getActivityFragmentManager
import app.ui.getFragmentClassName
import app.ui.getViewLifecycleScope
import app.ui.hideKeyboard
import app.ui.lengthOf
import app.ui.onEditorSearch
import app.ui.popBackStackByTag
import ir.midenor.needtool.views.A3Toolbar
import app.net.uniqueId
import app.base.ButtonListener

class AddDeviceFragment : Fragment(), ButtonListener<Device> {

    companion object {

        /**
         * Tag for finding this fragment in the activity's back stack; clearSearchOrGoBack pops by
         * the same class name.
         */
        private val TAG = AddDeviceFragment().getFragmentClassName()

        fun getTag() = TAG

        /**
         * Sets selectedGroup on a new fragment; initList and onItemClick dereference it with !!,
         * so the fragment needs it from here or from a saved bundle.
         */
        fun newInstance(selectedGroup: Group): AddDeviceFragment {
            val fragment = AddDeviceFragment()
            fragment.selectedGroup = selectedGroup
            return fragment
        }

    }

    /**
     * Group being edited; written under the "group" key in onSaveInstanceState and read back in
     * initList.
     */
    private var selectedGroup: Group? = null

    /**
     * Initialized with the fragment, so one adapter lives as long as the fragment instance rather
     * than its view.
     */
    private val adapter = DeviceAdapter(this)



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frg_add_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs first so selectedGroup is restored from the bundle before the load coroutine reads
        // its id.
        initList(savedInstanceState)

        requireView().findViewById<A3Toolbar>(R.id.toolbar).onNavigationClick = {
            activity?.onBackPressed()
        }

        val edtSearch = requireView().findViewById<TextInputEditText>(R.id.edtSearch)
        // Every edit re-filters, and clearing the text sends an empty query that brings back the
        // full list.
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                adapter.filter.filter(s.toString())
            }
        })
        // The keyboard search action runs the same filter and reports the action as handled.
        edtSearch.onEditorSearch {
            adapter.filter.filter(edtSearch.text.toString())
            true
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("group", selectedGroup)
    }

    private fun initList(savedInstanceState: Bundle?) {

        // On first creation there is no bundle, so selectedGroup keeps the value newInstance set.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("group"))
                selectedGroup = savedInstanceState.getSerializable("group") as Group?
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        // The block starts only once the fragment is resumed, so the database read waits until the
        // screen is in front.
        getViewLifecycleScope().launchWhenResumed {

            val devices: List<Device> = App.database?.deviceDao?.devices ?: emptyList()
            // These group members are separate objects from the ones in devices, so membership is
            // matched below by uniqueId.
            val selectedGroupDevices = App.database?.modemDao?.findMember(selectedGroup!!.id)

            // Devices already in the group are marked; the others keep their current state
            devices.forEach { device ->
                if (selectedGroupDevices?.devices?.find { it.uniqueId() == device.uniqueId() } != null)
                    device.isSelected = true
            }

            // setItems fills the visible rows, while devices is the unfiltered source for the
            // filter; both hold the same Device objects, so later toggles show in either.
            adapter.setItems(devices)
            adapter.devices.addAll(devices)
        }

    }

    override fun onItemClick(position: Int, item: Device, v: View?) {

        // Flips the flag on the adapter's object at this position, which devices also holds, so
        // the choice survives re-filtering.
        val device = adapter.items[position].apply {
            isSelected = !isSelected
        }

        val isDeviceSelected = device.isSelected
        // This payload makes DeviceViewHolder.bindPayloads redraw only the background and the
        // check icon.
        adapter.notifyItemChanged(position, DeviceAdapter.SelectState.SELECT_STATE_CHANGED)

        // Selecting a device inserts a GroupDevice row that links the group id to the tapped
        // device's id.
        if (isDeviceSelected)
            App.database!!.channelDao.insert(GroupDevice(selectedGroup!!.id, item.id))
        else
            App.database!!.channelDao.findDeviceIdInGroup(selectedGroup!!.id, item.id)

    }

    override fun onItemLongClick(position: Int, item: Device, v: View?): Boolean {
        return false
    }


    /**
     * Back handling. If the box holds text such as "ab", it clears the text, which re-filters to
     * the full list, hides the keyboard and returns true. If the box is empty, it hides the
     * keyboard, pops this fragment by its tag and returns false.
     */
    fun clearSearchOrGoBack(): Boolean {
        val edtSearch = requireView().findViewById<TextInputEditText>(R.id.edtSearch)
        return if (edtSearch.text.lengthOf() > 0) {
            edtSearch.setText("")
            context?.hideKeyboard(view)
            true
        } else {
            context?.hideKeyboard(view)
            getActivityFragmentManager().popBackStackByTag(getFragmentClassName())
            false
        }
    }

}

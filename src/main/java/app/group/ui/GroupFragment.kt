/*
 * Shows one group's screen. It reads the Group from saved state or arguments, titles the view with
 * the group's name, adds a GroupDevicesFrg into frameGroup, and observes the group's device rows
 * through channelDao. On each change it reloads the group with its members from modemDao, and from
 * that result it deletes an emptied group, closes a device screen whose device is gone, renames
 * the title, or leaves when the group no longer exists. Back presses close EditGroupFragment
 * first, then GroupDeviceFrg, then the device list, before popping this fragment by its class
 * name.
 */
package app.group.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.attr.ViewIds
import app.ui.addToTransaction
import app.ui.getActivityFragmentManager
import app.ui.getFragmentClassName
import app.ui.getOrCreateArguments
import app.ui.getViewLifecycleOwner
import app.ui.getViewLifecycleScope
import app.ui.popBackStackByTag
import app.ui.setOnClick
import app.ui.groupedit.EditGroupFragment
import app.util.applyTransaction
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Group
import com.brideto.data.local.db.models.GroupDevice
import com.brideto.data.local.db.models.GroupJoinDevices
import groups.GroupDeviceFrg
import ir.midenor.needtool.views.A3ImageView
import ir.midenor.needtool.views.A3TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GroupFragment : Fragment(), Observer<List<GroupDevice>> {

  /**
   * Set in onCreateView before any other use, and replaced in onChanged whenever the database copy
   * differs.
   */
  private lateinit var group: Group
  /**
   * Holds the latest findMember result; null means the group was not found.
   */
  private var joinDevices: GroupJoinDevices? = null


  private fun refreshTitle() {
    requireView().findViewById<A3TextView>(ViewIds.txtTitle).let { tv ->
      tv.text = group.name
    }
  }


  private fun bindTitle() {
    refreshTitle()
  }


  /**
   * Returns true when an open edit or device screen took the back press. Otherwise it removes the
   * device list if present, pops this fragment's back stack entry and returns false.
   */
  fun handleBackPressed(): Boolean {
    if (getActivityFragmentManager(this).findFragmentByTag(EditGroupFragment.tag) != null) {
      with(getActivityFragmentManager(this).findFragmentByTag(EditGroupFragment.tag)) {
        this as EditGroupFragment
        handleBack()
      }
      return true
    }
    if (parentFragmentManager.findFragmentByTag(GroupDeviceFrg.tag) != null) {
      with(parentFragmentManager.findFragmentByTag(GroupDeviceFrg.tag)) {
        this as GroupDeviceFrg
        handleBack()
      }
      return true
    } else if (parentFragmentManager.findFragmentByTag(GroupDevicesFrg.TAG) != null) {
      parentFragmentManager
        .beginTransaction()
        .remove(parentFragmentManager.findFragmentByTag(GroupDevicesFrg.TAG)!!)
        .commit()
    }
    popBackStackByTag(parentFragmentManager, getFragmentClassName(this))
    return false
  }


  // Reloads the group with its devices; leaves the screen when the group is gone.
  override fun onChanged(list: List<GroupDevice>) {
    // Runs in the view lifecycle scope, so the work is cancelled when the view is destroyed.
    getViewLifecycleScope(this).launch {
      joinDevices = App.db!!.modemDao.findMember(group.id)
      if (joinDevices != null) {
        // An empty group is deleted only while the edit screen is not open.
        if (joinDevices!!.devices.isEmpty() &&
          getActivityFragmentManager(this@GroupFragment)
            .findFragmentByTag(EditGroupFragment.tag) == null
        ) {
          App.db!!.modemDao.delete(joinDevices!!.group)
          return@launch
        }
        // If the device screen is open and its device is not among the group's devices, it is
        // closed. It also closes when GroupDeviceFrg.instance or its device is null, because none
        // then matches.
        if (GroupDeviceFrg.instance?.isAdded == true) {
          joinDevices!!.devices.let { devices ->
            if (devices.none { device ->
                GroupDeviceFrg.instance?.baseFragment?.device?.let {
                  device.id == it.id
                } ?: false
              }) {
              GroupDeviceFrg.instance!!.handleBack()
            }
          }
        }
        joinDevices!!.group.let {
          // Compares by Group equality, so the title is only rewritten when the stored group
          // differs.
          if (it != group) {
            group = it
            refreshTitle()
          }
        }
      } else {
        // The group is gone, so any open device screen is closed first, with a 300 ms pause on
        // Main before this screen leaves too.
        if (GroupDeviceFrg.instance?.isAdded == true) {
          GroupDeviceFrg.instance?.handleBack()
          withContext(Dispatchers.Main) { delay(300) }
        }
        handleBackPressed()
      }
    }
  }


  override fun onAttach(context: Context) {
    super.onAttach(context)
    instance = this
  }


  override fun onDetach() {
    // Clears the reference only if it still points here, so a newer registered instance is kept.
    if (instance === this) instance = null
    super.onDetach()
  }


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // Saved state wins over arguments, so a group replaced in onChanged survives recreation. The
    // cast throws if neither bundle holds a group.
    group = (savedInstanceState?.getSerializable("group")
      ?: arguments?.getSerializable("group")) as Group
    return inflater.inflate(R.layout.frg_group, container, false)
  }


  override fun onDestroyView() {
    super.onDestroyView()
  }


  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Saves the current group, which may differ from the one given in the arguments.
    outState.putSerializable("group", group)
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    bindTitle()

    requireView().findViewById<A3ImageView>(ViewIds.imgBack).setOnClick {
      handleBackPressed()
    }
    requireView().findViewById<A3ImageView>(ViewIds.imgEdit).setOnClick {
      // The edit screen is added only once the view lifecycle reaches resumed.
      getViewLifecycleScope(this).launchWhenResumed {
        applyTransaction(
          getActivityFragmentManager(this@GroupFragment).beginTransaction()
            .addToTransaction(R.id.frameGlob, EditGroupFragment.createFragment(group))
        )
          .commit()
      }
    }

    // Skips adding when a device list already exists under the tag, such as one restored after
    // recreation.
    parentFragmentManager.findFragmentByTag(GroupDevicesFrg.TAG) ?: run {
      parentFragmentManager
        .beginTransaction()
        .add(
          R.id.frameGroup,
          GroupDevicesFrg.newInstance(group),
          GroupDevicesFrg.TAG
        ).commit()
    }

    // Bound to the view lifecycle, and every emitted list reaches onChanged.
    App.db!!.channelDao
      .observeByGroup(group.id)
      .observe(getViewLifecycleOwner(this), this)
  }


  companion object {

    /**
     * Computed from a throwaway instance built only to read its class name.
     */
    val tag = getFragmentClassName(GroupFragment())

    private var instance: GroupFragment? = null

    fun newInstance(group: Group): GroupFragment {
      return GroupFragment().apply {
        getOrCreateArguments(this).putSerializable("group", group)
        // Registers the instance before it is attached; onAttach sets it again.
        registerInstance(this)
      }
    }

    fun registerInstance(frg: GroupFragment) {
      instance = frg
    }

  }

}

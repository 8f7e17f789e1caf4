/*
 * Lets the user create or edit a group with a name and a list of devices. The shared state is the
 * held GroupJoinDevices. createFragment or initFromBundle fills it. Each name edit saves its group
 * through modemDao: it inserts while the id is not positive and updates after that. btnAdd stores
 * the group if needed, starts observing its device rows and opens AddDeviceFragment. Each change
 * to those rows runs onChanged, which reloads the group and refreshes the adapter. handleBack and
 * showConfirmDialog decide how leaving goes, and a confirmed discard sets hasPendingSave for
 * onDestroyView to act on.
 */
package app.ui.groupedit

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.db.models.Group
import com.brideto.data.local.db.models.GroupDevice
import com.brideto.data.local.db.models.GroupJoinDevices
import com.brideto.utils.sweetalert.SweetAlertDialog
import kotlinx.android.synthetic.main.frg_edit_group.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.base.ButtonListener
import app.ext.configure
import app.ui.NameMutex
import app.ui.addToTransaction
import app.ui.getFragmentClassName
import app.ui.getFragmentString
import app.ui.getViewLifecycleScope
import app.ui.getViewOwner
import app.ui.hideKeyboard
import app.ui.lengthOf
import app.ui.onClick
import app.ui.popBackStackByTag
import app.ui.sfm
import app.ui.showKeyboard
import app.ui.showToast

/**
 * Acts as the click listener for its own device list and as the observer of its own group's device
 * rows.
 */
class EditGroupFragment : Fragment(), ButtonListener<Device>, Observer<List<GroupDevice>> {

    // Runs the name saves one after another
    private val nameLock = NameMutex<Unit>()
    /**
     * Every use dereferences this with !!, so initFromBundle must set it before any listener runs.
     * A group id of zero or less means the group is not stored yet.
     */
    private var groupJoinDevices: GroupJoinDevices? = null
    /**
     * Built from channelDao.observeByGroup only once the group has a positive id. It is kept as a
     * field so btnAdd can tell whether an observer is already attached.
     */
    private var groupDevicesData: LiveData<List<GroupDevice>>? = null
    // Set when the user confirms leaving; the group is deleted once the view is destroyed
    private var hasPendingSave = false
    /**
     * Gets this fragment as its listener, so row taps arrive in onItemClick.
     */
    private val devicesAdapter = DeviceAdapter(this)

    companion object {
        // Builds a throwaway instance just to read its class-derived name, which serves as the log
        // tag.
        val tag = EditGroupFragment().getFragmentClassName()

        suspend fun createFragment(group: Group): EditGroupFragment {
            val fragment = EditGroupFragment()
            // Loads the group together with its devices before the fragment is shown.
            fragment.groupJoinDevices = App.database!!.modemDao.findMember(group.id)
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frg_edit_group, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (hasPendingSave) {
            hasPendingSave = false
            App.database!!.modemDao.delete(groupJoinDevices!!.group)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same key that initFromBundle reads back, which lets the group and its devices
        // survive recreation.
        outState.putSerializable("groupJoinDevices", groupJoinDevices)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come first, because the listeners below and the id checks all dereference
        // groupJoinDevices.
        initFromBundle(savedInstanceState)

        toolbar.onNavigationClick = {
            activity?.onBackPressed()
        }

        imgName.onClick {
            context?.showKeyboard()
            edtName.requestFocus()
            // Puts the cursor after the current text.
            edtName.setSelection(edtName.text.lengthOf())
        }

        edtName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each text change launches its own coroutine, and nameLock runs them in order. So
                // a later edit waits until an earlier insert has assigned the id, then takes the
                // update path instead of inserting the group twice.
                getViewLifecycleScope().launch {
                    nameLock.execute {
                        groupJoinDevices!!.group.name = s?.trim().toString()
                        if (groupJoinDevices!!.group.id > 0) {
                            // The pause spaces out saves while typing. The lock stays held during
                            // it, so queued edits keep waiting.
                            withContext(Dispatchers.IO) { delay(700) }
                            // Any update count other than 1 is shown as an error on the field; a
                            // count of 1 clears the error.
                            if (App.database!!.modemDao.update(groupJoinDevices!!.group) != 1) {
                                edtName.error = "نام تکراری است"
                            } else
                                edtName.error = null
                        } else {
                            withContext(Dispatchers.IO) { delay(200) }
                            // The row id returned by insert becomes the group id. For example, an
                            // insert returning 7 makes every later edit update row 7.
                            groupJoinDevices!!.group.id = App.database!!.modemDao.insert(groupJoinDevices!!.group).toInt()

                            if (groupJoinDevices!!.group.id <= 0) {
                                // Resetting a non-positive id to 0 keeps the group marked as
                                // unsaved, so the next edit tries insert again.
                                groupJoinDevices!!.group.id = 0
                                edtName.error = "خطا در ثبت، ممکن است نام تکراری باشد"
                            } else
                                edtName.error = null
                        }
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })


        btnAdd.onClick {
            getViewLifecycleScope().launch {
                // Same insert-if-new rule as the name watcher. If the insert fails, the name card
                // shakes and the tap does nothing else.
                if (groupJoinDevices!!.group.id <= 0) {
                    groupJoinDevices!!.group.id = App.database!!.modemDao.insert(groupJoinDevices!!.group).toInt()
                    if (groupJoinDevices!!.group.id <= 0) {
                        groupJoinDevices!!.group.id = 0
                        YoYo.with(Techniques.Shake).playOn(cardName)
                        return@launch
                    }
                }

                // Starts observing a group that had no id when the view was created. The
                // active-observer check below stops repeated taps from attaching this fragment
                // twice.
                if (groupDevicesData == null)
                    groupDevicesData = App.database!!.channelDao.observeByGroup(groupJoinDevices!!.group.id)

                if (groupDevicesData!!.hasActiveObservers().not())
                    groupDevicesData!!.observe(getViewOwner(), this@EditGroupFragment)

                edtName.clearFocus()

                context?.hideKeyboard(view)

                // A missing or empty device list shows a toast instead of opening
                // AddDeviceFragment.
                if (App.database?.deviceDao?.loadDevices().isNullOrEmpty())
                    showToast(R.string.no_device_added)
                else
                    sfm.beginTransaction()
                            .addToTransaction(R.id.frameGlob, AddDeviceFragment.newInstance(groupJoinDevices!!.group))
                            .configure()
                            .commit()
            }
        }

        btnDelete.onClick {
            // Reuses the leave dialog with a different title and button text. Confirming sets
            // hasPendingSave and pops this fragment.
            showConfirmDialog(getFragmentString(R.string.delete_group), submitText = getFragmentString(R.string.delete))
        }

        // Detaches this fragment from a LiveData kept from an earlier view of the same instance.
        groupDevicesData?.takeIf { it.hasActiveObservers() }?.removeObserver(this)

        // A stored group is observed right away; a new group waits until btnAdd has stored it.
        if (groupJoinDevices!!.group.id > 0) {
            groupDevicesData = App.database!!.channelDao.observeByGroup(groupJoinDevices!!.group.id)
            groupDevicesData!!.observe(getViewOwner(), this@EditGroupFragment)
        }
    }

    /**
     * Ignores the delivered list and reads the group again through findMember, and does nothing if
     * the group is gone. A group that differs from the held one replaces it and is written back.
     * The device list is replaced and pushed to the adapter when it differs, or when the adapter's
     * count disagrees, such as 3 stored devices against 2 rows shown.
     */
    override fun onChanged(list: List<GroupDevice>?) {
        getViewLifecycleScope().launch {
            val group = App.database!!.modemDao.findMember(groupJoinDevices!!.group.id) ?: return@launch
            var groupChanged = false
            var dvcChanged = false
            if (group.group != groupJoinDevices!!.group) {
                groupJoinDevices!!.group = group.group
                App.database!!.modemDao.update(groupJoinDevices!!.group)
                groupChanged = true
            }
            if (group.devices != groupJoinDevices!!.devices || group.devices.size != devicesAdapter.itemCount) {
                groupJoinDevices!!.devices = group.devices
                App.database!!.modemDao.update(groupJoinDevices!!.group)
                devicesAdapter.setItems(groupJoinDevices!!.devices)
                dvcChanged = true
            }
            if (groupChanged || dvcChanged)
                Log.d(EditGroupFragment.tag, "onChanged()  groupChanged: $groupChanged  devicesChanged: $dvcChanged")
        }
    }

    override fun onItemLongClick(position: Int, item: Device, view: View?): Boolean {
        // Returning false leaves long clicks unconsumed.
        return false
    }

    override fun onItemClick(position: Int, item: Device, view: View?) {
        val confirmDlg = SweetAlertDialog(activity, true, 3)
        confirmDlg.setTitle(getFragmentString(R.string.exclude_device_from_group))
        confirmDlg.setCancelButton(getFragmentString(R.string.cancel)) { confirmDlg.closeDialog() }
        confirmDlg.setConfirmButton(getFragmentString(R.string.exclude)) {
            App.database!!.channelDao.findDeviceIdInGroup(groupJoinDevices!!.group.id, item.id)
            confirmDlg.closeDialog()
        }
        // The dialog's third (neutral) button is hidden, so only the buttons set above remain.
        confirmDlg.setOnShowListener { confirmDlg.getButton(DialogInterface.BUTTON_NEUTRAL).visibility = View.GONE }
        confirmDlg.show()
    }

    /**
     * Returns true when this fragment has dealt with the back press, and false after it has popped
     * itself. An open AddDeviceFragment gets the press first. A blank name with devices, or a name
     * with no devices, shows the leave dialog with a message saying what is missing.
     */
    fun handleBack(): Boolean {
        when {
            sfm.findFragmentByTag(AddDeviceFragment.getTag()) != null -> {
                (sfm.findFragmentByTag(AddDeviceFragment.getTag()) as AddDeviceFragment).clearSearchOrGoBack()
            }
            groupJoinDevices!!.group.name.isNullOrBlank() && groupJoinDevices!!.devices.isNotEmpty() ->
                showConfirmDialog(errMessage = getFragmentString(R.string.fill_group_name))
            groupJoinDevices!!.devices.isEmpty() && !groupJoinDevices!!.group.name.isNullOrBlank() ->
                showConfirmDialog(errMessage = getFragmentString(R.string.include_device_to_the_group))
            else -> {
                // Upserts only a stored group whose name is blank and whose device list is empty.
                if (groupJoinDevices!!.group.name.isNullOrBlank() && groupJoinDevices!!.devices.isEmpty() && groupJoinDevices!!.group.id > 0)
                    App.database!!.modemDao.upsert(groupJoinDevices!!.group)
                context?.hideKeyboard(view)
                sfm.popBackStackByTag(getFragmentClassName())
                return false
            }
        }
        return true
    }

    private fun initFromBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState != null && savedInstanceState.containsKey("groupJoinDevices"))
            // Saved state takes priority over what createFragment set. If neither exists, an empty
            // GroupJoinDevices is used, and its id counts as unsaved.
            groupJoinDevices = savedInstanceState.getSerializable("groupJoinDevices") as GroupJoinDevices
        else if (groupJoinDevices == null)
            groupJoinDevices = GroupJoinDevices()

        toolbar.setTitle(getFragmentString(if (groupJoinDevices!!.group.id > 0) R.string.edit_group else R.string.new_group))

        // Once the fragment is resumed and a further 200 ms have passed, the name field is filled.
        // setText fires the TextWatcher, so a new group is saved under a default name right away.
        // For example, 4 stored groups give the group string followed by 5.
        getViewLifecycleScope().launchWhenResumed {
            delay(200)
            // A null DAO or result counts as zero groups.
            val groupCount = App.database?.modemDao?.getAll()?.size ?: 0
            edtName.setText(
                 if (groupJoinDevices!!.group.id > 0) groupJoinDevices!!.group.name
                 else "${getFragmentString(R.string.group)} ${groupCount + 1}"
             )
        }

        recyclerView.adapter = devicesAdapter
        // Only a stored group can be deleted.
        btnDelete.visibility = if (groupJoinDevices!!.group.id > 0) View.VISIBLE else View.GONE
    }

    /**
     * With the defaults this is an exit dialog offering to discard the group. handleBack passes
     * only errMessage, while btnDelete replaces the title and the submit text.
     */
    private fun showConfirmDialog(
        title: String = getFragmentString(R.string.exit),
        errMessage: String? = null,
        submitText: String = getFragmentString(R.string.discard_group)
    ) {
        val confirmDlg = SweetAlertDialog(activity, true, 3)
        confirmDlg.setTitle(title)
        if (errMessage != null) confirmDlg.setContentText(errMessage)
        // Cancelling clears the flag so that no deletion happens when the view is destroyed.
        confirmDlg.setCancelButton(getFragmentString(R.string.cancel)) { hasPendingSave = false; confirmDlg.closeDialog() }
        confirmDlg.setConfirmButton(submitText) {
            // The flag has to be set before the pop, so that onDestroyView sees it when the view
            // is torn down.
            hasPendingSave = true
            confirmDlg.closeDialog()
            sfm.popBackStackByTag(getFragmentClassName())
        }
        confirmDlg.setOnShowListener { confirmDlg.getButton(DialogInterface.BUTTON_NEUTRAL).visibility = View.GONE }

        confirmDlg.show()
    }
}

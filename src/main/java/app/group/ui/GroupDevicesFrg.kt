/*
 * Shows the devices of one group in a RecyclerView and keeps that list in step with the local
 * database. onCreateView resolves the group from the fragment itself, saved state or arguments.
 * onViewCreated then builds or re-attaches the adapter and registers the fragment as observer of
 * channelDao.observeByGroup. Each emission runs onChanged, which reloads the group through
 * modemDao.findMember and patches the adapter: it adds new devices, removes departed ones and
 * replaces changed ones. The device count and the last clicked position are cached in fields,
 * where -1 means not yet read, and persisted in the "Main" preferences per group id; the count
 * picks one or two columns.
 */
package app.group.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.base.ButtonListener
import app.device.dialog.DeviceAdapter
import app.main.TopFragmentTracker
import app.ui.filterMatching
import app.ui.getFragmentClassName
import app.ui.getOrCreateArguments
import app.ui.hide
import app.ui.isRtl
import app.ui.openPreferences
import app.ui.popBackStackByTag
import app.ui.readInt
import app.ui.replaceInTransaction
import app.ui.show
import app.ui.viewLifecycleScope
import app.ui.viewOwner
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.db.models.Group
import com.brideto.data.local.db.models.GroupDevice
import com.brideto.ui.MainAct
import groups.GroupDeviceFrg
import groups.addButton
import ir.midenor.needtool.views.recyclerview.RtlStaggeredLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GroupDevicesFrg : Fragment(), Observer<List<GroupDevice>> {

    /**
     * Filled in onCreateView and replaced in onChanged when the database returns a different
     * group; setupAdapter and onChanged use group!!, so they rely on onCreateView having run
     * first.
     */
    private var group                                                             : Group? = null
    var adapter                                                                   : DeviceAdapter? = null
        private set

    /**
     * Read lazily once: for group id 7 the first call reads "group_7_counts", and later calls
     * return the field. A missing context or group caches 0, and that 0 is not retried.
     */
    private var deviceCount = -1
    fun getDeviceCount(): Int {
        if (deviceCount == -1) {
            deviceCount = if (group != null)
                context?.openPreferences("Main")?.readInt("group_${group?.id}_counts") ?: 0
            else
                0
        }
        return deviceCount
    }
    /**
     * The field is updated even without a group, so getDeviceCount returns this value in that
     * case; only the preference write needs the group.
     */
    fun saveDeviceCount(count: Int) {
        deviceCount = count
        if (group != null) {
            context?.openPreferences("Main")
                ?.edit()
                ?.putInt("group_${group?.id}_counts", count)
                ?.apply()
        }
    }

    /**
     * Same lazy cache as deviceCount, under the key "GroupFrg-<id>-currentPage" with default 0.
     */
    private var currentPage = -1
    fun getCurrentPage(context: Context?): Int {
        if (currentPage == -1)
            currentPage =
                if (group != null && context != null)
                    context.openPreferences("Main")?.getInt("GroupFrg-${group?.id}-currentPage", 0) ?: 0
                else
                    0
        return currentPage
    }
    fun saveCurrentPage(context: Context?, page: Int) {
        currentPage = page
        if (group != null && context != null) {
            context.openPreferences("Main")
                ?.edit()
                ?.putInt("GroupFrg-${group?.id}-currentPage", page)
                ?.apply()
        }
    }

    /**
     * Null while the fragment is detached, so every use goes through safe calls.
     */
    private val mainActivity get() = activity as MainAct?

    private fun setupRecycler() {

        mainActivity?.addButton?.hide()

        setupAdapter()

        // The scroll listener and the check below nudge the list to offset 1 whenever it rests at
        // 0. The listener finds the RecyclerView again through the fragment view, so it does
        // nothing once the view is gone, and it acts only while the fragment is resumed.
        with(requireView().findViewById<RecyclerView>(R.id.rvGroups)) {
            this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    val offset = this@GroupDevicesFrg.view
                        ?.findViewById<RecyclerView>(R.id.rvGroups)
                        ?.computeVerticalScrollOffset() ?: 0

                    if (this@GroupDevicesFrg.isResumed && offset == 0)
                        try {
                            this@GroupDevicesFrg.view?.findViewById<RecyclerView>(R.id.rvGroups)?.scrollTo(0, 1)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                }
            })

            if (this.computeVerticalScrollOffset() == 0)
                this.scrollTo(0, 1)
        }

    }

    private fun setupAdapter() {

        // The adapter outlives the view; when the view is recreated, the existing adapter and its
        // items are attached to the new RecyclerView instead of being rebuilt.
        if (adapter == null) {
            adapter = DeviceAdapter(
                requireView().findViewById<RecyclerView>(R.id.rvGroups),
                false,
                object : ButtonListener<Device> {

                    override fun onItemClick(position: Int, item: Device, view: View?) {

                        // launchWhenResumed holds the transaction until the fragment is resumed,
                        // so it is never committed while the fragment is paused.
                        viewLifecycleScope.launchWhenResumed {

                            val isAlone = group!!.count == 1

                            // Stores the clicked position before this fragment is replaced by
                            // GroupDeviceFrg in frameGroup.
                            saveCurrentPage(context, position)

                            val transaction = parentFragmentManager.beginTransaction()
                            transaction
                                .replaceInTransaction(R.id.frameGroup, GroupDeviceFrg.newInstance(item, isAlone))
                                .setReorderingAllowed(true)
                                .commit()

                        }

                    }

                    // Returns true, which consumes the long click without doing anything.
                    override fun onItemLongClick(position: Int, item: Device, view: View?): Boolean {
                        return true
                    }

                }
            )
        } else
            adapter!!.attachTo(requireView().findViewById(R.id.rvGroups))

        requireView().findViewById<RecyclerView>(R.id.rvGroups).apply {

            // The columns follow the cached count, not the current list: 2 devices give one column
            // and 3 give two. Before the first onChanged has saved a count, the stored value or 0
            // applies, which gives one column.
            layoutManager = RtlStaggeredLayoutManager(
                if (getDeviceCount() <= 2) 1 else 2,
                RecyclerView.VERTICAL, { this@GroupDevicesFrg.resources.isRtl }
            )

            setItemViewCacheSize(-2)
            setHasFixedSize(true)

            this.adapter = this@GroupDevicesFrg.adapter
        }

        // The observer is bound to the view lifecycle owner, so each database change calls
        // onChanged only while a view exists.
        App.focused!!
            .channelDao
            .observeByGroup(group!!.id)
            .observe(viewOwner(), this)
    }

    companion object {

        /**
         * Builds a throwaway instance just to compute the tag.
         */
        val TAG = GroupDevicesFrg().getFragmentClassName()

        /**
         * Set both by newInstance and by onAttach, so it holds the most recently created or
         * attached fragment.
         */
        var instance                                                                : GroupDevicesFrg? = null

        fun newInstance(group: Group) = GroupDevicesFrg().apply {
            getOrCreateArguments().putSerializable("group", group)
            instance = this
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        instance = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // An existing group wins, then saved state, then arguments; if all three are absent, the
        // cast to non-null Group throws.
        group = group ?: (savedInstanceState?.getSerializable("group") ?: arguments?.getSerializable("group")) as Group
        return inflater.inflate(R.layout.frg_group_devices, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Undoes the disabling done in onResume.
        mainActivity?.refreshLayout?.isEnabled = true
    }

    override fun onResume() {
        super.onResume()
        TopFragmentTracker.getInstance()?.setCurrent(null)
        viewLifecycleScope.launch {
            // The coroutine gives up when the tracker is missing or reports hidden; otherwise it
            // waits 200 ms and then disables the activity's refresh layout.
            if (TopFragmentTracker.getInstance()?.isHidden != false) return@launch
            withContext(Dispatchers.IO) { delay(200) }
            mainActivity?.refreshLayout?.isEnabled = false
        }
    }

    fun setReady(ready: Boolean) {
    }

    /**
     * Only a demo device shows the add button; null or a non-demo device hides it.
     */
    fun updateActionButton(device: Device?) {
        if (device?.isDemo == true)
            mainActivity?.addButton?.show()
        else
            mainActivity?.addButton?.hide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that onCreateView prefers it over the arguments after recreation.
        outState.putSerializable("group", group)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
    }

    /**
     * Besides adding devices at the top, the body removes adapter items whose id no longer appears
     * in the response. It looks up each removed item's index on the current list, because earlier
     * removals shift positions.
     */
    override fun onChanged(t: List<GroupDevice>?) {
        viewLifecycleScope.launch {

            val response = App.focused!!.modemDao.findMember(group!!.id)
            if (response == null) {
                // The group no longer resolves, so the fragment pops itself by its class-name tag.
                parentFragmentManager.popBackStackByTag(getFragmentClassName())
                return@launch
            }

            // Saving the count here lets the next layout setup choose the column count from it.
            saveDeviceCount(response.devices.size)
            if (response.group != group) group = response.group
            // Skips all patching when the adapter already holds an equal list of the same size.
            if (response.devices == adapter!!.items && response.devices.size == adapter!!.itemCount)
                return@launch

            // add devices the adapter does not show yet
            var newItemAdded = false
            // Each new device is inserted at index 0 in turn, so new devices A then B end up on
            // top as B, A.
            response.devices
                .filter { newItem -> adapter?.items?.none { it.id == newItem.id } == true }
                .forEach { newItem ->
                    adapter?.addItem(0, newItem)
                    newItemAdded = true
                }
            if (newItemAdded)
                // Scrolls to the top after 800 ms; the view is looked up again when the delay
                // ends.
                view?.findViewById<RecyclerView>(R.id.rvGroups)?.postDelayed({
                    view?.findViewById<RecyclerView>(R.id.rvGroups)?.scrollToPosition(0)
                }, 800)

            // remove devices that left the group
            adapter?.items
                ?.filter { item -> response.devices.none { it.id == item.id } }
                ?.forEach { deletedItem ->
                    adapter
                        ?.removeItemAt(
                            adapter?.items?.indexOf(deletedItem) ?: -1
                        )
                }

            // replace devices whose content changed
            response.devices
                .filterMatching(adapter?.items) { newItem, oldItem -> newItem.id == oldItem.id }
                .forEach { item ->

                    val find =
                        adapter?.items
                            ?.first { it.id == item.id }

                    // find comes from the adapter by id, so the index points at the slot to
                    // overwrite.
                    val index =
                        adapter?.items
                            ?.indexOf(find) ?: 0

                    // Change is judged by hashCode alone; equal hashes leave the item as it is,
                    // and a different hash replaces it in place and notifies with the UPDATE
                    // payload.
                    if (find?.hashCode() != item.hashCode()) {
                        adapter?.items?.also { it[index] = item }
                        adapter?.notifyItemChanged(index, DeviceAdapter.DevicePayload.UPDATE)
                    }

                }

        }
    }

}

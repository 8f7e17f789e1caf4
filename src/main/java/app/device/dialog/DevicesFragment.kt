/*
 * Shows the saved devices as a list that mirrors the device table and handles the fragment's
 * device actions: opening a device, multi-select with bulk delete, and a Wi-Fi scan that adds
 * devices. initRecycler registers the fragment as the database observer, and onChanged then adds,
 * removes and refreshes adapter items by uniqueId. Clicks and long clicks go through the adapter's
 * ButtonListener, either to openDevice2 or into select mode, which showActions3 reflects in the
 * main activity's panel and add button. Removals unsubscribe messaging topics first and delete
 * rows after a delay, and the observer removes the items afterwards. The device count and the
 * opened page index are cached in fields and also written to the "Main" preferences.
 */
package app.device.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.doOnPreDraw
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import com.google.android.material.transition.MaterialFadeThrough
import com.google.android.material.transition.MaterialSharedAxis
import org.greenrobot.eventbus.EventBus
import kotlin.jvm.internal.Ref
import app.childlock.PopupCallbacks
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.messaging.FirebaseMessaging
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.MainAct
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.sweetalert.SweetAlertDialog
import app.ui.base.DeviceFragment
import events.AppEvent
import ext.fadeView
import app.ui.filterMatching
import app.ui.getColorRes
import app.ui.getFragmentClassName
import ext.getSafeViewLifecycleOwner
import app.ui.getStringRes
import app.ui.getViewLifecycleScope
import ext.hideButton
import app.ui.isRtl
import app.ui.now
import app.ui.openPreferences
import app.ui.readInt
import app.ui.runDelayed
import app.ui.runInBackground
import ext.runOnMainNowOrPost
import ext.runOnMainSafe
import app.ui.runOnUiDelayed
import utils.setSafeOnClickListener
import ext.showButton
import app.ui.showSnackbar
import ext.toggle
import app.attr.ViewIds
import ir.midenor.needtool.views.recyclerview.RtlStaggeredLayoutManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import app.batteryopt.NotifyHelper
import app.base.ButtonListener
import wifi.connect
import wifi.displaySsid
import wifi.matchScanResults
import wifi.normalizeSsid
import app.ui.scanWifi
import app.ui.isWifiEnabled

class DevicesFragment : Fragment(), PopupCallbacks, Observer<List<Device>> {

    /**
     * Created once in initRecycler and kept across view recreations; a new view only reattaches
     * it, so items and selection survive.
     */
    var adapter: DeviceAdapter? = null
        private set

    /**
     * True until the first non-null database emission has been handled; onDevicesAdded2 may set it
     * back to true so the next emission runs that step again.
     */
    private var firstOpen: Boolean = true

    /**
     * Cache of the stored device count; -1 means not yet read from preferences.
     */
    private var devicesSize: Int = -1

    private var devices: MutableList<Device>? = null


    private val mainAct: MainAct?
        get() = activity as MainAct?

    val deviceList: List<Device>
        get() = adapter?.items ?: emptyList()

    val deviceCount: Int
        get() = deviceList.size

    /**
     * Reads "devices_size" from preferences only on first use and returns the cache after that;
     * with no context it caches 0.
     */
    private fun getDevicesSize(): Int {
        if (devicesSize == -1) devicesSize = context?.openPreferences("Main")?.readInt("devices_size") ?: 0
        return devicesSize
    }

    /**
     * Reverses the UI changes made by addDevice3: unlocks the drawer, re-enables the menu button,
     * shows the add button and list, hides the scanning panel and clears App.isSyncing so another
     * scan may start. If any view lookup returns null, the thrown exception skips the remaining
     * steps and only gets logged.
     */
    fun finishAddDevice() {
        @Suppress("TooGenericExceptionCaught")
        try {
            if (!isAdded) return
            Logger.log("Me-MainAct", "addDevice() > onEnd() > onUI()")
            mainAct?.menuButton?.isEnabled = true
            mainAct?.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            TransitionManager.beginDelayedTransition(view?.findViewById<RelativeLayout?>(ViewIds.rlRoot)!!)
            view?.findViewById<ExtendedFloatingActionButton?>(ViewIds.fabAddDevice)!!.show()
            view?.findViewById<RecyclerView?>(ViewIds.rcl)!!.visibility = View.VISIBLE
            view?.findViewById<RelativeLayout?>(ViewIds.rlScanning)!!.visibility = View.GONE
            App.isSyncing = false
            // The scan images are stopped 200 ms later, after the delayed transition has started
            // on the root layout.
            runOnUiDelayed(200) {
                @Suppress("TooGenericExceptionCaught")
                try {
                    view?.findViewById<AppCompatImageView?>(ViewIds.imgScan1)!!.fadeView(animate = false)
                    view?.findViewById<AppCompatImageView?>(ViewIds.imgScan2)!!.fadeView(animate = false)
                    view?.findViewById<AppCompatImageView?>(ViewIds.imgScan3)!!.fadeView(animate = false)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Logger.error("Me-MainAct", "addDevice() > onEnd() > onUI() > onUI(200)", e)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.error("Me-MainAct", "addDevice() > onEnd() > onUI()", e)
        }
    }

    private fun setupViews() {
        // Installs a scroll listener that keeps the list from resting at offset 0: whenever a
        // resumed list scrolls back to the top it is moved to offset 1, and the same nudge is done
        // once right here.
        mainAct?.secondaryButton?.hideButton()
        view?.findViewById<RecyclerView?>(ViewIds.rcl)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (isResumed && (view?.findViewById<RecyclerView?>(ViewIds.rcl)?.computeVerticalScrollOffset() ?: 0) == 0) {
                    try {
                        view?.findViewById<RecyclerView?>(ViewIds.rcl)?.scrollTo(0, 1)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        })
        try {
            view?.findViewById<RecyclerView?>(ViewIds.rcl)?.takeIf { recycler -> recycler.computeVerticalScrollOffset() == 0 }?.scrollTo(0, 1)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        view?.findViewById<RelativeLayout?>(ViewIds.rlEmpty)?.visibility = View.GONE
        initRecycler()
        // The add button may replace the panel only if the tab fragment is visible, the list is
        // scrolled less than 20 px and no selection is active; temporallyPanel is false, so no
        // order is saved here.
        showActions3(false, false, DevicesTabFrg.instance?.takeIf { !it.isHidden && (view?.findViewById<RecyclerView?>(ViewIds.rcl)?.computeVerticalScrollOffset() ?: 0) < 20 && adapter?.isSelectMode() != true } != null)
    }

    private fun initRecycler() {
        Logger.log(getFragmentClassName(), "initRcl() first open: $firstOpen")
        // The listener is built only with a new adapter; a reused adapter keeps the one it was
        // given first.
        if (adapter == null) {
            val buttonListener = object : ButtonListener<Device> {
                // In select mode a tap changes the item's selection; otherwise it opens the
                // device. Negative positions, as for a holder that is no longer bound, are
                // ignored.
                override fun onItemClick(position: Int, item: Device, view: View?) {
                    if (position < 0) return
                    App.addCrashBreadcrumb2("DevicesFrg > adapter onClick")
                    try {
                        if (adapter?.isSelectMode() != true) openDevice2(position)
                        else toggleSelection(position)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }

                // A long click only enters selection when select mode is off; it always returns
                // true, so no plain click follows.
                override fun onItemLongClick(position: Int, item: Device, view: View?): Boolean {
                    if (position < 0 || adapter?.isSelectMode() == true) return true
                    App.addCrashBreadcrumb2("DevicesFrg > adapter onLongClick")
                    toggleSelection(position)
                    return true
                }

                // Flips one device's selection and then redraws every item for the resulting mode:
                // while any selection stays active, items get SORT_MODE_ACTIVE and the action
                // panel is shown; once it ends they get SORT_MODE_LOCKED and showActions3 saves
                // the current list order.
                private fun toggleSelection(position: Int) {
                    try {
                        val device = deviceList[position]
                        device.isSelected = device.isSelected.toggle()
                        adapter?.notifyItemChanged(position, DeviceAdapter.DevicePayload.SELECT_STATE_CHANGED)
                        if (adapter?.isSelectMode() == true) {
                            adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, DeviceAdapter.DevicePayload.SORT_MODE_ACTIVE)
                            showActions3(true, true, false)
                        } else if (adapter?.isSelectMode() == false) {
                            adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, DeviceAdapter.DevicePayload.SORT_MODE_LOCKED)
                            showActions3(false, true, (view?.findViewById<RecyclerView?>(ViewIds.rcl)?.computeVerticalScrollOffset() ?: 0) < 20 && adapter?.isSelectMode() != true)
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
            adapter = DeviceAdapter(view?.findViewById<RecyclerView>(ViewIds.rcl)!!, onClickListener = buttonListener)
        } else adapter!!.attachTo(view?.findViewById<RecyclerView>(ViewIds.rcl)!!)
        // Two columns when more than three devices are stored, one otherwise: 4 devices give 2
        // spans, 3 give 1. The count comes from the cached preference, not from the adapter.
        view?.findViewById<RecyclerView?>(ViewIds.rcl)?.layoutManager = RtlStaggeredLayoutManager(if (getDevicesSize() > 3) 2 else 1, RecyclerView.VERTICAL, { resources.isRtl() })
        view?.findViewById<RecyclerView?>(ViewIds.rcl)?.setItemViewCacheSize(-2)
        view?.findViewById<RecyclerView?>(ViewIds.rcl)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView?>(ViewIds.rcl)?.adapter = adapter
        view?.findViewById<RecyclerView?>(ViewIds.rcl)?.layoutDirection = if (resources.isRtl()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        // Releases the enter transition postponed in onCreateView once the list is about to draw,
        // so shared elements find their views.
        view?.findViewById<RecyclerView?>(ViewIds.rcl)?.doOnPreDraw { startPostponedEnterTransition() }
        // Observed with the view lifecycle owner, so onChanged stops when the view is destroyed
        // and is registered again on the next view.
        App.database?.deviceDao?.observeDevices()?.observe(getSafeViewLifecycleOwner(), this)
    }

    /**
     * Runs once per firstOpen: a single device opens straight away. With several devices and a
     * visible DeviceFragment that asks to reload, firstOpen is set again so the next emission
     * repeats this check.
     */
    private fun onDevicesAdded2() {
        Logger.log(getFragmentClassName(), "onDevicesAdded() itemSize=$deviceCount")
        if (deviceCount == 1) openDevice2(0)
        else if (deviceCount > 1) if (DeviceFragment.instance?.takeIf { it.isAdded && it.isVisible }?.shouldReload() == true) firstOpen = true
    }

    /**
     * Saves the wrapped page index and replaces the tab container with a DeviceFragment for that
     * device, using the item's views as shared elements. With no devices it only resets the saved
     * page to 0.
     */
    private fun openDevice2(position: Int) {
        @Suppress("TooGenericExceptionCaught")
        App.addCrashBreadcrumb2("DevicesFrg > openDevice() $position")
        Logger.log("Me-DevicesFrg", "openDevice() $position")
        try {
            if (deviceCount == 0) saveCurrentPage(context, 0)
            else {
                // Holder of the page opened before; its transition names are cleared so that only
                // one holder carries the shared names.
                var viewHolder = view?.findViewById<RecyclerView?>(ViewIds.rcl)?.findViewHolderForAdapterPosition(getSavedPage(context)) as DeviceViewHolder?
                // Clears the shared element names of the previously opened item
                viewHolder?.run {
                    rootLayout.transitionName = null
                    nameText.transitionName = null
                    deviceImage.transitionName = null
                    typeText.transitionName = null
                    serialText.transitionName = null
                    optionsImage.transitionName = null
                }
                // Wraps the index around: with 3 devices, position 3 becomes 0 and position -1
                // becomes 2.
                saveCurrentPage(context = context, index = when {
                    position >= deviceCount -> 0
                    position < 0 -> deviceCount - 1
                    else -> position
                })
                val device = deviceList[getSavedPage(context)]
                // The holder may be null if the item is off screen or not laid out; the
                // transaction then runs without shared elements.
                viewHolder = view?.findViewById<RecyclerView?>(ViewIds.rcl)?.findViewHolderForAdapterPosition(getSavedPage(context)) as DeviceViewHolder?
                val singleDevice = deviceCount == 1
                runOnMainNowOrPost {
                    App.addCrashBreadcrumb2("DevicesFrg > openDevice() $position > runIfPost")
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        val transaction = parentFragmentManager.beginTransaction()
                        viewHolder?.run {
                            rootLayout.transitionName = DeviceViewHolder.layoutTransition
                            nameText.transitionName = DeviceViewHolder.nameTransition
                            deviceImage.transitionName = DeviceViewHolder.deviceImageTransition
                            typeText.transitionName = DeviceViewHolder.typeTransition
                            serialText.transitionName = DeviceViewHolder.serialTransition
                            optionsImage.transitionName = DeviceViewHolder.optionsTransition
                            transaction.addSharedElement(rootLayout, rootLayout.transitionName)
                            transaction.addSharedElement(nameText, nameText.transitionName)
                            transaction.addSharedElement(deviceImage, deviceImage.transitionName)
                            transaction.addSharedElement(typeText, typeText.transitionName)
                            transaction.addSharedElement(serialText, serialText.transitionName)
                            transaction.addSharedElement(optionsImage, optionsImage.transitionName)
                        }
                        // Reordering is allowed so the shared-element transition can run with
                        // postponed transitions, and the back stack entry lets back return to this
                        // list.
                        transaction.replace(R.id.frgDevicesTab, DeviceFragment.newInstance(device, singleDevice), "DeviceFrg").setReorderingAllowed(true).addToBackStack("DeviceFrg").commit()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Called after each database sync; the empty view appears only when there are no devices and
     * no scan is running.
     */
    private fun onDevicesFilled() {
        Logger.log(getFragmentClassName(), "rclFilled()")
        view?.findViewById<RelativeLayout?>(ViewIds.rlEmpty)?.visibility = if (deviceCount == 0 && !App.isSyncing) View.VISIBLE else View.GONE
        runInBackground {
            // The quoted display SSIDs, for example ["A", "B"] for two devices, are written to the
            // logger only when they differ from its last message.
            val newSsidLog = deviceList.map { "\"" + (it.ssid?.displaySsid() ?: "") + "\"" }.toString()
            if (Logger.lastMessage() != newSsidLog) Logger.setLastMessage(newSsidLog)
        }
    }

    /**
     * Bulk version of removeDevice for the confirm dialog. The "have_N" topic is left using the
     * count from before the delete, since the adapter still holds every item at this point.
     */
    private fun deleteDevices(listToDelete: List<Device>?) {
        @Suppress("TooGenericExceptionCaught")
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("have_${deviceCount}_devices")
            devices?.addAll(listToDelete!!)

            // Devices that stay after the delete, matched by uniqueId; each shared group or type
            // topic is left only when none of them still uses it.
            val remainingDevices = deviceList.filter { device -> listToDelete?.none { it.uniqueId == device.uniqueId } ?: true }
            listToDelete?.forEach { device ->
                @Suppress("TooGenericExceptionCaught")
                try {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(device.ssid!!.normalizeSsid())
                    if (remainingDevices.none { it.type?.group == device.type?.group }) FirebaseMessaging.getInstance().unsubscribeFromTopic(device.type!!.group.typeName)
                    if (remainingDevices.none { it.type == device.type }) FirebaseMessaging.getInstance().unsubscribeFromTopic(device.type!!.typeName)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            saveDevicesSize(deviceCount - (listToDelete?.size ?: 0))
            var i: Int = deviceCount
            // Leaves every "morethan_i" topic from the old count down to the new count. With 5
            // devices and 2 deleted the new size is 3, so morethan_5, morethan_4 and morethan_3
            // are left, and the loop stops at i = 2.
            while (getDevicesSize() <= i) FirebaseMessaging.getInstance().unsubscribeFromTopic("morethan_${i--}_devices")

            // Rows are deleted 600 ms later, and the observer then removes the items from the
            // adapter.
            runDelayed(600) {
                listToDelete?.let { App.database?.deviceDao?.deleteList(it) }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Keeps the in-memory cache and the stored value equal, so getDevicesSize does not return a
     * stale count.
     */
    private fun saveDevicesSize(size: Int) {
        devicesSize = size
        context?.openPreferences("Main")?.edit()?.putInt("devices_size", size)?.apply()
    }

    /**
     * Switches between the selection panel (isMoreOptions) and the normal state with the add
     * button, then hands both flags to the main activity. When leaving selection with
     * temporallyPanel set, the adapter order is stored first.
     */
    private fun showActions3(isMoreOptions: Boolean, temporallyPanel: Boolean, replaceFab: Boolean) {
        if (!isMoreOptions) {
            // Stores the current list order, the first item getting the highest value
            var position = Int.MAX_VALUE
            if (temporallyPanel) adapter?.items?.forEach {
                // The first item gets Int.MAX_VALUE, the second Int.MAX_VALUE - 1 and so on. Each
                // order and id is passed to deviceDao.countDevices.
                it.order = position--
                App.database?.deviceDao?.countDevices(it.order, it.id)
            }
            view?.findViewById<ExtendedFloatingActionButton?>(ViewIds.fabAddDevice)!!.show()
        } else {
            view?.findViewById<ExtendedFloatingActionButton?>(ViewIds.fabAddDevice)!!.hide()
        }
        mainAct!!.showActions(isMoreOptions, replaceFab)
    }

    /**
     * Returns true when there was a selection or a visible bottom panel to close, so a back press
     * is consumed; otherwise false, and the caller handles back as usual.
     */
    fun exitSelectMode(): Boolean {
        @Suppress("ComplexCondition")
        if (adapter?.isSelectMode() == true || (mainAct?.bottomPanel != null && mainAct?.bottomPanel?.visibility == View.VISIBLE)) {
            showActions3(false, true, (view?.findViewById<RecyclerView?>(ViewIds.rcl)?.computeVerticalScrollOffset() ?: 0) < 20 && adapter?.isSelectMode() != true)
            // Every device is deselected and all items are redrawn twice, once for the selection
            // state and once for the locked sort mode.
            deviceList.forEach { it.isSelected = false }
            adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, DeviceAdapter.DevicePayload.SELECT_STATE_CHANGED)
            adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, DeviceAdapter.DevicePayload.SORT_MODE_LOCKED)
            return true
        }
        return false
    }

    /**
     * Starts a scan for new devices unless one is already running: it locks navigation, shows the
     * scanning animation, scans Wi-Fi, builds a Device for each matched result and passes them to
     * the broadcast discovery chain.
     */
    fun addDevice3() {
        if (App.isSyncing) return
        App.isSyncing = true
        Logger.log("Me-MainAct", "addDevice() scanning=" + App.isSyncing)
        view?.findViewById<ExtendedFloatingActionButton?>(ViewIds.fabAddDevice)?.hide()
        mainAct?.menuButton?.isEnabled = false
        mainAct?.drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Watchdog checked once, 20 s after the start. It ends the scan only if
        // App.lastActiveMillis is older than 19 s: with the last activity 3 s after the start, the
        // gap at 20 s is 17 s and the scan continues.
        runOnUiDelayed(1000 * 20) {
            // Ends a scan that has been running too long
            if (App.isSyncing && now() - App.lastActiveMillis > 1000 * 19) {
                Logger.log("Me-MainAct", "addDevice() scanning=" + App.isSyncing + " dismiss auto")
                finishAddDevice()
                view?.findViewById<RelativeLayout?>(ViewIds.rlEmpty)?.visibility = if (deviceCount != 0) View.GONE else View.VISIBLE
            }
        }
        @Suppress("MagicNumber", "NestedBlockDepth", "DestructuringDeclarationWithTooManyEntries")
        val startScanMillis = now()
        // Errors while animating are ignored, since the scan can go on without the animation.
        val showScanning = {
            @Suppress("TooGenericExceptionCaught")
            try {
                if (isAdded) {
                    val transition: Transition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
                    transition.duration = 500L
                    TransitionManager.beginDelayedTransition(view?.findViewById<RelativeLayout?>(ViewIds.rlRoot)!!, transition)
                    // INVISIBLE instead of GONE keeps the list's layout in place while the
                    // scanning panel covers it.
                    view?.findViewById<RecyclerView?>(ViewIds.rcl)?.visibility = View.INVISIBLE
                    view?.findViewById<RelativeLayout?>(ViewIds.rlEmpty)?.visibility = View.GONE
                    view?.findViewById<RelativeLayout?>(ViewIds.rlScanning)?.visibility = View.VISIBLE
                    view?.findViewById<AppCompatImageView?>(ViewIds.imgScan1)?.fadeView(duration = 3_000L)
                    view?.findViewById<AppCompatImageView?>(ViewIds.imgScan2)?.fadeView(loop = false, duration = 25_000L)
                    view?.findViewById<AppCompatImageView?>(ViewIds.imgScan3)?.fadeView(loop = false, duration = 15_000L)
                }
            } catch (t: Throwable) {
            }
        }
        showScanning()
        activity?.scanWifi({ success, scanResults ->
            if (!isAdded) return@scanWifi
            // A failure with no results within the first second is reported as limited Wi-Fi
            // scanning.
            if (isAdded && now() - startScanMillis < 1000L && success == false && scanResults == null) {
                requireContext().showSnackbar(view, message = context?.getStringRes(R.string.wifi_scan_limited), gravity = Gravity.TOP, typefaceRes = App.regularFontRes(requireContext()))
            }
            val newPeks = mutableListOf<Device>()
            val newPeksInScanResult = scanResults?.matchScanResults(deviceList)
            Logger.log("Me-MainAct", "addDevice() > scanResults=" + scanResults?.joinToString { it.SSID } + "  scanning=" + App.isSyncing)
            Logger.log("Me-MainAct", "addDevice() > peksInScanResults=" + newPeksInScanResult?.joinToString { it.SSID })

            newPeksInScanResult?.forEach { result ->
                val ssid = result.SSID
                // Upper-cased with Locale.US so the MAC text is the same on devices with any
                // default locale.
                val mac = result.BSSID?.uppercase(Locale.US)
                var type: DeviceType = DeviceType.fromSsid(ssid)
                var partialMatch = false
                // When the exact SSID gives no known type, the normalized SSID is tried, and a
                // type found that way is flagged as a partial match.
                if (type == DeviceType.VARIOUS) {
                    type = DeviceType.fromNormalizedSsid(ssid)
                    if (type != DeviceType.VARIOUS) partialMatch = true
                }
                val device = Device(
                    type.knownName(context), ssid, mac, ConnMngr.getSecurityType(result), null, type, partialMatch, 0,
                    channels = Channel.createDefaultChannels(type, context, null), apState = 1, mqttUsername = "", mqttPassword = "",
                    backgroundColor = context?.getColorRes(R.color.colorPrimary)!!)
                newPeks.add(device)
            }
            // Each broadcast reply adds one to the counter and its chain takes it off again; the
            // end of the replies takes one more. A null scan result sets it to -1, which still
            // ends the scan UI and saves no device.
            val counter = Ref.IntRef()
            val scanEndCheck = ScanEndCheck(counter, this@DevicesFragment, newPeks)
            if (scanResults == null) {
                counter.element = -1
                scanEndCheck()
                return@scanWifi
            }
            val networkKinds = arrayListOf<Byte>(2, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
            // The first connect attempt waits 2 s when Wi-Fi is already on and 5 s otherwise.
            // Every reply runs the discovery chain, which adds the device to newPeks; the null
            // reply after them ends the replies.
            val broadcastCallback = BroadcastCallback(counter, scanEndCheck, this@DevicesFragment, newPeks)
            // Waits longer for the first connect when Wi-Fi is still off, giving it time to come
            // up.
            connect(networkScan = networkKinds, firstAttemptDelay = if (context?.isWifiEnabled == true) 2000L else 5000L, callback = { responses ->
                responses.forEach { broadcastCallback(it, null) }
                broadcastCallback(null, null)
            })
        })
    }

    /**
     * Removes one device: leaves its SSID topic, the count topics for the current count, and its
     * group and type topics, including the version-specific ones, when no other device shares
     * them. It then lowers the stored count and deletes the row after delay milliseconds (600 by
     * default).
     */
    fun removeDevice(device: Device?, delay: Int = 600) {
        @Suppress("TooGenericExceptionCaught")
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("have_${deviceCount}_devices")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("morethan_${deviceCount}_devices")

            FirebaseMessaging.getInstance().unsubscribeFromTopic(device!!.ssid!!.normalizeSsid())
            val remainingDevices = deviceList.filter { it.uniqueId != device.uniqueId }
            if (remainingDevices.isEmpty() || remainingDevices.none { it.type?.group == device.type?.group }) FirebaseMessaging.getInstance().unsubscribeFromTopic(device.type!!.group.typeName)
            if (remainingDevices.none { it.type == device.type }) FirebaseMessaging.getInstance().unsubscribeFromTopic(device.type!!.typeName)

            @Suppress("MaxLineLength")
            try {
                // Versioned topics are named typeName + "__v_" + version; for group name "g" and
                // version 1.0 this is "g__v_1.0". They are left only if no remaining device has
                // the same group or type at that version.
                if (remainingDevices.none { it.type?.group == device.type?.group && it.version == device.version }) FirebaseMessaging.getInstance().unsubscribeFromTopic(device.type?.group?.typeName + "__v_" + device.version)
                if (remainingDevices.none { it.type == device.type && it.version == device.version }) FirebaseMessaging.getInstance().unsubscribeFromTopic(device.type?.typeName + "__v_" + device.version)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        devices?.add(device!!)
        saveDevicesSize(deviceCount - 1)
        runDelayed(delay) {
            App.database?.deviceDao?.delete(device!!)
        }
    }

    /**
     * Works as select-all or select-none: if any device is unselected all become selected; if all
     * are selected all are cleared. With 2 of 3 selected, all 3 end up selected.
     */
    override fun onHide() {
        if (!isAdded) return
        runOnMainSafe {
            val selected = deviceList.any { !it.isSelected }
            deviceList.forEach { it.isSelected = selected }
            adapter?.notifyItemRangeChanged(0, deviceList.size, DeviceAdapter.DevicePayload.SELECT_STATE_CHANGED)
        }
    }

    /**
     * Asks to confirm deleting the selected devices. Confirming deletes them and leaves select
     * mode; the negative button is hidden after show(), since only then does the dialog have its
     * buttons.
     */
    override fun onShow() {
        if (!isAdded) return
        @Suppress("TooGenericExceptionCaught")
        try {
            val dialog = SweetAlertDialog(context, true, 3)
            dialog.setTitleText(context?.getStringRes(R.string.delete_device))
            dialog.setContentText(context?.getStringRes(R.string.want_to_delete_the_selected_devices))
            dialog.setCancelButton(context?.getStringRes(R.string.no)) {
                dialog.dismissWithAnimation()
            }
            dialog.setConfirmButton(context?.getStringRes(R.string.yes)) {
                it.dismissWithAnimation()
                deleteDevices(deviceList.filter { device -> device.isSelected })
                onBackPressed2()
            }
            dialog.show()
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun onBackPressed2(): Boolean {
        App.addCrashBreadcrumb2("DevicesFrg > onBackPressed()")
        return exitSelectMode()
    }

    /**
     * Brings the adapter in line with the emitted table by uniqueId: new rows go in at the top,
     * missing rows are taken out, and changed rows are replaced in place. Then the empty view, the
     * count topics and the first-open step are updated. A null list skips all of this and only
     * runs the delayed steps at the end.
     */
    override fun onChanged(list: List<Device>?) {
        Logger.log(getFragmentClassName(), "onChanged() > observed ${list?.size} devices")

        list?.run {
            EventBus.getDefault().post(AppEvent.OBSERVE_DATABASE)
            saveDevicesSize(size)
            // Stores the SSIDs of non-demo devices as one comma-separated string under "devices".
            context?.openPreferences("Main")?.edit()?.putString("devices", filter { device -> !device.isDemo }.map { device -> device.ssid }.joinToString(", "))?.apply()

            var added = false
            filter { device -> adapter?.items?.none { it.uniqueId == device.uniqueId } == true }.forEach { itemAdded ->
                added = true
                // Each new device is put at index 0, so several new ones end up in reverse order:
                // new A and B in the list give B, A at the top.
                adapter?.addItem(index = 0, item = itemAdded)
            }
            if (added) runOnUiDelayed(800) {
                view?.findViewById<RecyclerView?>(ViewIds.rcl)?.post { view?.findViewById<RecyclerView?>(ViewIds.rcl)?.smoothScrollToPosition(0) }
            }

            // Drops items that are no longer in the database
            adapter?.items?.filter { device -> none { it.uniqueId == device.uniqueId } }?.forEach { adapter?.removeItemAt(adapter?.items?.indexOf(it) ?: -1) }

            // Existing items are swapped only when their hashCode differs from the emitted copy,
            // and they then get the UPDATE payload instead of a full rebind.
            filterMatching(adapter?.items) { device, other -> device.uniqueId == other.uniqueId }.forEach { newDevice ->
                val deviceToRefresh = adapter?.items?.first { it.uniqueId == newDevice.uniqueId }
                val index = adapter?.items?.indexOf(deviceToRefresh) ?: 0
                if (deviceToRefresh == null || deviceToRefresh.hashCode() != newDevice.hashCode()) {
                    adapter?.items?.set(index, newDevice)
                    adapter?.notifyItemChanged(index, DeviceAdapter.DevicePayload.UPDATE)
                }
            }
            onDevicesFilled()
            // The count topics follow the list the adapter now holds.
            DeviceCountLogger(this, this@DevicesFragment)()
            if (firstOpen) {
                firstOpen = false
                onDevicesAdded2()
            }
        }
        runOnUiDelayed(500) {
            if (!devices.isNullOrEmpty()) {
                devices!!.forEach { device -> DevicesTabFrg.instance?.presenter?.updateDevice(device) }
            }
        }
        runDelayed(500) {
            // With no devices nothing may draw, so the enter transition postponed in onCreateView
            // is released here.
            if (list.isNullOrEmpty()) startPostponedEnterTransition()
        }
    }

    /**
     * Subscribes to the device's SSID, group, type and versioned topics, the same names
     * removeDevice leaves, unless the version is 0.0 or it is a demo device. The secondary button
     * is shown only for a demo device.
     */
    fun updateDeviceSelection(device: Device?) {
        if (device?.version != 0.0 && device?.isDemo != true) try {
            FirebaseMessaging.getInstance().subscribeToTopic(device?.ssid?.normalizeSsid().toString())
            FirebaseMessaging.getInstance().subscribeToTopic(device?.type?.group?.typeName.toString())
            FirebaseMessaging.getInstance().subscribeToTopic(device?.type?.typeName.toString())
            FirebaseMessaging.getInstance().subscribeToTopic(device?.type?.group?.typeName + "__v_" + device?.version)
            FirebaseMessaging.getInstance().subscribeToTopic(device?.type?.typeName + "__v_" + device?.version)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        NotifyHelper.show2(activity, device)
        @Suppress("ComplexCondition")
        if (device?.isDemo == true) mainAct?.secondaryButton?.showButton()
        else mainAct?.secondaryButton?.hideButton()
    }

    /**
     * Does nothing when enabled is true. When disabling, the refresh layout and settings button
     * follow whether a DeviceFragment is added.
     */
    fun setMenuEnabled(enabled: Boolean) {
        if (!enabled) {
            mainAct?.refreshLayout?.isEnabled = DeviceFragment.instance?.isAdded == true
            mainAct?.settingsButton?.run { visibility = if (DeviceFragment.instance?.isAdded == true) View.VISIBLE else View.GONE }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers this fragment as the shared instance used by the companion's accessors.
        instance = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        App.addCrashBreadcrumb2("DevicesFrg > onCreateView()")
        Logger.log(getFragmentClassName(), "onCreateView()")
        super.onCreateView(inflater, container, savedInstanceState)
        reenterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.move_fade)
        exitTransition = MaterialFadeThrough().apply {
            duration = 100L
            startDelay = 0L
        }
        // Delays the enter transition until initRecycler's pre-draw hook, or onChanged with an
        // empty list, releases it.
        postponeEnterTransition()
        // Restores firstOpen so a recreated view does not open the single device again.
        savedInstanceState?.run { firstOpen = getBoolean("firstOpen") }
        return inflater.inflate(R.layout.frg_devices, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStop() {
        // Leaves select mode when the fragment stops, so a selection is not kept after returning.
        exitSelectMode()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.log(getFragmentClassName(), "onViewCreated()")

        App.addCrashBreadcrumb2("DevicesFrg > onViewCreated()")
        setupViews()

        view.findViewById<ExtendedFloatingActionButton?>(ViewIds.fabAddDevice)?.setSafeOnClickListener {
            App.addCrashBreadcrumb2("MainAct > onCreate() > imgbAddDevice setSafeOnClickListener")
            Logger.log("Me-MainAct", "imgbAddDevice OnClick()  scanning=" + App.isSyncing)
            addDevice3()
        }
        // Consumes long clicks on the add button so they do nothing.
        view.findViewById<ExtendedFloatingActionButton?>(ViewIds.fabAddDevice)?.setOnLongClickListener { true }

        NotifyHelper.show2(activity)
    }

    fun openCurrentDevice() {
        openDevice2(getSavedPage(context))
    }

    /**
     * Gives the refresh layout and settings button back to the main activity. The settings part
     * runs even if the view scope has been cancelled.
     */
    override fun onPause() {
        super.onPause()
        getViewLifecycleScope().launch {
            mainAct?.refreshLayout?.isEnabled = true
            withContext(NonCancellable) {
                mainAct?.settingsButton?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * While the tab is visible, hides the settings button at once and disables pull-to-refresh 300
     * ms later. If the view is destroyed before then, the scope is cancelled and refresh stays as
     * it was.
     */
    override fun onResume() {
        App.addCrashBreadcrumb2("DevicesFrg > onResume()")
        super.onResume()
        Logger.log(getFragmentClassName(), "onResume()")

        DevicesTabFrg.instance?.presenter = null

        getViewLifecycleScope().launch {
            if (DevicesTabFrg.instance?.takeIf { !it.isHidden } == null) return@launch

            mainAct?.settingsButton?.visibility = View.GONE
            withContext(Dispatchers.IO) {
                delay(300)
            }
            mainAct?.refreshLayout?.isEnabled = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("firstOpen", firstOpen)
    }

    companion object {

        /**
         * Set in onAttach or setInstance and never cleared by this class.
         */
        private var instance: DevicesFragment? = null

        /**
         * Cache of the opened page index; -1 means not yet read from preferences.
         */
        private var currentPage: Int = -1

        /**
         * Returns the shared instance, creating and storing a new fragment when there is none.
         */
        fun getOrCreate(): DevicesFragment {
            if (getInstance() == null) setInstance(DevicesFragment())
            return getInstance()!!
        }

        /**
         * Reads "DevicesFrg-currentPage" (default 0) only once and returns the cache after that.
         */
        fun getSavedPage(context: Context?): Int {
            if (currentPage == -1) currentPage = context?.openPreferences("Main")?.getInt("DevicesFrg-currentPage", 0) ?: 0
            return currentPage
        }

        fun getInstance(): DevicesFragment? = instance

        /** The list only while it is shown (has its view). */
        fun peekInstance(): DevicesFragment? = instance?.takeIf { it.view != null }

        /**
         * Writes the cache and the preference together so getSavedPage stays in step with the
         * stored value.
         */
        fun saveCurrentPage(context: Context?, index: Int) {
            currentPage = index
            context?.openPreferences("Main")?.edit()?.putInt("DevicesFrg-currentPage", index)?.apply()
        }

        fun setInstance(devicesFragment: DevicesFragment?) {
            instance = devicesFragment
        }
    }
}

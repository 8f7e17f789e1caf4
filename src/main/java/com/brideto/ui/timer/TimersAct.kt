/*
 * Runs the timer screen for one device. Each channel gets a ViewPager2 page with a matching tab, a
 * floating action menu opens dialogs that create general, alarm and cyclic timers, and a toolbar
 * action removes every timer. Requests go over HTTP to serverUrl + "Clock?" when the device's
 * connection type is UDP or UNKNOWN, and over MQTT through DeviceConnector otherwise. The JSON
 * reply is turned by getSortedTimers into a timer array, which is pushed on the UI thread to the
 * refreshers held in tabTimers. As TimerActions, the activity lets pages and dialogs fetch, delete
 * and import timers. setupTabs must run before mirrorIndex is used, because that mapping depends
 * on the adapter's page count.
 */
package com.brideto.ui.timer

import adapters.TimerPagerAdapter
import app.ui.timerdialog.TimerAlarmDialog
import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager2.widget.ViewPager2
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.data.local.models.DeviceGroup
import com.brideto.data.local.models.DeviceType
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse
import com.brideto.utils.sweetalert.AlertPopup
import app.connection2.Protocol
import ui.timer.cyclic.CyclicTimerDialog
import ui.timerdialog.TimerDialogFragment
import ir.midenor.needtool.views.A3Toolbar
import ly.count.android.sdk.Countly
import app.net.DeviceConnector
import app.net.RequestBuilder
import app.connection.AppPrefs
import app.attr.ViewIds
import app.timer.list.TimerActions
import app.timer.list.TimerAlert
import app.timer.list.TimerFragment
import app.timer.list.TimerRefreshable
import app.timer.list.TimerSchedule
import app.timer.list.TimerType
import app.ui.TransitionActivity
import app.ui.dpToPxInt
import app.ui.getColorRes
import app.ui.getStringRes
import app.ui.isRtl
import app.ui.runDelayed
import utils.setSafeOnClickListener
import app.ui.toast
import util.uiThread
import java.util.Calendar

@SuppressLint("SetTextI18n")
class TimersAct : TransitionActivity(), TimerActions
{
    // One refresher slot per page, sized in setupTabs and created with every entry null. Each
    // refresh loop skips null entries, so only slots that have been filled receive timer lists.
    var tabTimers: Array<TimerRefreshable?>? = null
        private set
    // Read from the launching intent in onCreate. If it is missing, the activity finishes before
    // any setup runs.
    private var device: Device? = null
    private var pagerAdapter: TimerPagerAdapter? = null
    // Base URL for HTTP requests, taken from the intent. For demo devices it is replaced by a
    // local address, and each request appends "Clock?" to it.
    private var serverUrl: String? = null
    private val tag = "TimersAct"

    companion object
    {
        // Held in the companion object, so every instance of this activity shares this one flag
        // rather than each keeping its own.
        var destroyed = false
        var canRefresh = true

        init { AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); destroyed = true }

        // Plain timers sorted; paired cyclic and security timers are merged and put in front.
        fun getSortedTimers(json: String, device: Device?): Array<Timer>
        {
            // Gson fills an Array<Timer> from the reply, and the copy is sorted by Timer's natural
            // ordering. Parse failures throw here and are caught by the try blocks of the callers,
            // which then report failure.
            App.addCrashBreadcrumb("TimersAct > getSortedTimers()")
            val timers = Gson().fromJson(json, Array<Timer>::class.java)
            val list = timers.toMutableList()
            list.sort()
            // The result list starts with only the plain timers. Cyclic and security timers are
            // kept in list and are added back below only as merged pairs.
            val list2 = list.filter { it.type != TimerType.CYCLIC && it.type != TimerType.SECURITY }.toMutableList()
            // hide the battery charging protection timer of the protected channel
            device?.channels?.firstOrNull { it.batteryChargingProtectionActive }?.let {
                // Only the first channel with the protection flag is checked. The timer must match
                // every listed field, and if none does, remove(null) leaves the list unchanged.
                val channel = it.id
                val removeTimer = list2.firstOrNull { timer ->
                    timer.channel == channel && timer.type == TimerType.CORNO && timer.unix == 10800L && timer.func == 0 && timer.repeat == false && timer.save == true
                }
                list2.remove(removeTimer)
            }
            // Handles one channel per pass and then drops that channel's timers, so each pass
            // shrinks the list and the loop ends.
            var cyclic = list.filter { it.type == TimerType.CYCLIC }
            while (cyclic.isNotEmpty())
            {
                val channel = cyclic[0].channel
                val ins = cyclic.filter { it.func == 0 && it.channel == channel }
                val ins2 = cyclic.filter { it.func == 1 && it.channel == channel }
                // A channel forms a schedule only with exactly one func 0 and one func 1 cyclic
                // timer. For example, channel 0 with both gives a TimerSchedule, while channel 1
                // with only a func 0 timer adds nothing, so that timer is not shown.
                if (ins.size == 1 && ins2.size == 1)
                {
                    // Each schedule is inserted at index 0, so the channel handled last ends up
                    // first among the schedules.
                    list2.add(0, TimerSchedule(ins[0], ins2[0]))
                }
                cyclic = cyclic.filter { it.channel != channel }.toMutableList()
                if (cyclic.size == 0) break
            }
            // Security timers are paired across all channels, not per channel. A pair needs
            // exactly one func 0 and one func 1 timer, and any other count drops them all.
            val group4 = list.filter { it.type == TimerType.SECURITY }
            val intrusion = group4.filter { it.func == 0 }.let { if (it.size == 1) it[0] else null }
            val motion = group4.filter { it.func == 1 }.let { if (it.size == 1) it[0] else null }
            if (intrusion != null && motion != null)
            {
                // Added after the cyclic schedules and also at index 0, so the alert pair sits
                // ahead of them at the very front.
                list2.add(0, TimerAlert(intrusion, motion))
            }
            return list2.toTypedArray()
        }
    }

    // Converts between page position and channel order, because setupTabs reverses the pages in
    // right-to-left layouts. With 3 pages, RTL maps 0 to 2 and 2 to 0, while LTR returns i
    // unchanged. Before the adapter exists the count is 0, so RTL would give -i-1.
    private fun mirrorIndex(i: Int): Int =
        if (resources.isRtl())
            ((pagerAdapter?.itemCount ?: 0) - i - 1)
        else
            i

    private fun setupFabIcons(savedInstanceState: Bundle?)
    {
        // Must come first, because the visibility check below reads the pager's current item
        // through mirrorIndex, which needs pagerAdapter.
        setupTabs()
        findViewById<FloatingActionButton?>(ViewIds.fabTimerGeneral)?.setIconDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_timer)!!)
        findViewById<FloatingActionButton?>(ViewIds.fabTimerAlarm)?.setIconDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_alarm_clock)!!)
        findViewById<FloatingActionButton?>(ViewIds.fabTimerCyclic)?.setIconDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_squre_wave)!!)
        // PSH215 devices label the cyclic button with a different string resource. The button and
        // its click handler stay the same.
        findViewById<FloatingActionButton?>(ViewIds.fabTimerCyclic)?.setTitle(
            if (device?.type?.group == DeviceGroup.PSH215)
                getStringRes(R.string.power_consumption_optimization)
            else
                getStringRes(R.string.cyclic)
        )
        // Only ever makes the cyclic button visible. Hiding it on the B_PATROM page at
        // mirrorIndex(1) is left to the page callback in setupTabs.
        if (AppPrefs.get(this).showCyclicTimer
            && (device?.type != DeviceType.B_PATROM || findViewById<ViewPager2>(ViewIds.viewPager).currentItem != mirrorIndex(1)))
        {
            findViewById<FloatingActionButton?>(ViewIds.fabTimerCyclic)?.visibility = View.VISIBLE
        }
    }

    private fun setupTabs()
    {
        val tabs = ArrayList<TimerFragment>()
        val tabs2 = mutableListOf<String>()
        // Builds the fragment list and the tab titles in the same order, so tabs2[i] labels page
        // i.
        device?.channels?.forEach lit1@{
            if (device?.type?.group == DeviceGroup.PSH215)
            {
                // On PSH215 devices only channels with id 0 or 1 get a page. All other channels
                // are skipped.
                if (!arrayOf(0, 1).contains(it.id)) return@lit1
            }
            // The last argument is the page's position before any RTL reversal, since tabs.size
            // grows by one for each channel added.
            tabs.add(TimerFragment.create(device?.type, it.id, it.name, tabs.size))
            tabs2.add(it.name)
        }
        // Both lists are reversed together so titles stay matched to pages, and the first channel
        // appears at the right-hand end.
        if (resources.isRtl())
        {
            tabs.reverse()
            tabs2.reverse()
        }
        tabTimers = arrayOfNulls(tabs.size)
        pagerAdapter = TimerPagerAdapter(this, tabs)
        findViewById<ViewPager2?>(ViewIds.viewPager)?.adapter = pagerAdapter
        TabLayoutMediator(findViewById<TabLayout>(ViewIds.tabLayout), findViewById<ViewPager2>(ViewIds.viewPager)) { tab, i -> tab.text = tabs2[i] }.attach()
        for (i in 0 until findViewById<TabLayout>(ViewIds.tabLayout).tabCount) {
            // Child 0 of the TabLayout is the strip that holds the tab views, and each tab view
            // gets 8 dp of horizontal margin.
            val layout: View = (findViewById<TabLayout>(ViewIds.tabLayout).getChildAt(0) as ViewGroup).getChildAt(i)
            val params = layout.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(8.dpToPxInt(), 0, 8.dpToPxInt(), 0)
            layout.requestLayout()
        }
        // The tab row is hidden when there is a single page, except on PSH200 devices, which
        // always show it.
        findViewById<TabLayout?>(ViewIds.tabLayout)?.visibility = if (tabs2.size > 1 || device?.group == DeviceGroup.PSH200) View.VISIBLE else View.GONE
        // Keeps every page attached so all fragments exist together. With zero pages it falls back
        // to -1, ViewPager2's default limit.
        findViewById<ViewPager2?>(ViewIds.viewPager)?.offscreenPageLimit = pagerAdapter?.itemCount?.takeIf { it > 0 } ?: -1
        findViewById<ViewPager2?>(ViewIds.viewPager)?.let { DeviceConnector.configurePager(it) }
        findViewById<ViewPager2?>(ViewIds.viewPager)?.let {
            it.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
                // Hides the cyclic button while the B_PATROM page at mirrorIndex(1) is selected,
                // and also whenever the showCyclicTimer preference is off.
                override fun onPageSelected(position: Int) {
                    findViewById<FloatingActionButton?>(ViewIds.fabTimerCyclic)?.visibility =
                        if ((device?.type != DeviceType.B_PATROM || position != mirrorIndex(1)) && AppPrefs.get(this@TimersAct).showCyclicTimer) View.VISIBLE else View.GONE
                }
            })
        }
        // Opens on the first channel without animation. In RTL this is the last page position.
        findViewById<ViewPager2?>(ViewIds.viewPager)?.setCurrentItem(mirrorIndex(0), false)
    }

    private fun clearAllTimers() {
        App.addCrashBreadcrumb("TimersAct > clearAllTimers()")
        // Confirmation dialog. The request is sent only from the confirm action, after the buttons
        // are hidden and the dialog has switched to a progress state.
        val dialog = AlertPopup(this, true, 3)
        dialog.setTitle(getStringRes(R.string.remove_all_timers))
        dialog.setContentText(getStringRes(R.string.all_timers_set_for_the_device_will_be_removed))
        dialog.setCancelButton(getStringRes(R.string.no)) { it.close() }
        dialog.setConfirmButton(getStringRes(R.string.yes)) { alert ->
            alert.getButton(-1).visibility = View.GONE
            alert.getButton(-2).visibility = View.GONE
            alert.setProgressColor(getColorRes(R.color.pek))
            alert.changeAlertType(5)
            alert.setContentText(getStringRes(R.string.please_wait))
            // Shows a toast and closes the dialog on the UI thread. The dismiss is wrapped because
            // the dialog may no longer be attached.
            val onFailure: () -> Unit = {
                uiThread {
                    toast(R.string.unsuccessful)
                    try {
                        alert.dismiss()
                    } catch (err: Throwable) {
                        // the dialog may already be gone
                    }
                }
            }
            // The reply is the device's remaining timer list. Every tab refreshes from it, and the
            // success state stays on screen for 700 ms before the dialog closes.
            val handleResponse: (String) -> Unit = { response ->
                uiThread {
                    try {
                        val timers = getSortedTimers(response, device)
                        tabTimers?.forEach { it?.refresh(timers) }
                        alert.changeAlertType(2)
                        alert.getButton(-1).visibility = View.GONE
                        alert.getButton(-2).visibility = View.GONE
                        alert.getButton(-1).visibility = View.GONE
                        alert.setContentText(getStringRes(R.string.successfully_deleted))
                        runDelayed(700) {
                            try {
                                alert.dismiss()
                            } catch (err: Throwable) {
                                // the dialog may already be gone
                            }
                        }
                    } catch (err: Throwable) {
                        err.printStackTrace()
                        onFailure()
                    }
                }
            }
            // Sends the same request shape as deleteTimer, but with both id and c set to 255.
            if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(device?.connType)) {
                RequestBuilder(this)
                    .setUrl(serverUrl + "Clock?")
                    .addParam("CMD", "8")
                    .addParam("id", "255")
                    .addParam("c", "255")
                    .send({ handleResponse(it) }, { it.printStackTrace(); onFailure() })
            } else {
                DeviceConnector.sendMqtt(this, true, device, MqttRequest(
                    "Clock", mapOf(
                        "CMD" to 8,
                        "id" to 255,
                        "c" to 255
                    )
                ), onResponse = { ret ->
                    try {
                        // If the MQTT reply is not an MqttResponse, the cast throws and the error
                        // is only printed. No failure toast is shown and the dialog stays open.
                        handleResponse((ret as MqttResponse).arr.toString())
                    } catch (err: Throwable) {
                        err.printStackTrace()
                    }
                }, onError = {
                    onFailure()
                })
            }
        }
        dialog.show()
    }

    override fun screenName() = tag

    // Deletes one timer and reports the refreshed list twice: once to the caller through req, then
    // to the refresher at index channel in tabTimers.
    override fun deleteTimer(
        channel: Int,
        type: Int,
        id: Int,
        req: (Array<Timer>?) -> Unit
    ) {
        App.addCrashBreadcrumb("TimersAct > deleteTimer()")
        // Unlike clearAllTimers, failure here only shows a toast, because this method opens no
        // dialog to close.
        val onFailure: () -> Unit = { uiThread { toast(R.string.unsuccessful) } }
        val handleResponse: (String) -> Unit = {
            uiThread {
                try {
                    val timers = getSortedTimers(it, device)
                    req(timers)
                    tabTimers?.get(
                        channel
                    )?.refresh(timers)
                } catch (err: Throwable) {
                    err.printStackTrace()
                    onFailure()
                }
            }
        }
        if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(
                device?.connType
            )) {
            RequestBuilder(this)
                .setUrl(serverUrl + "Clock?")
                .addParam("CMD", "8")
                .addParam("id", id.toString())
                .addParam("c", type.toString())
                .send({ handleResponse(it) }, { it.printStackTrace(); onFailure() })
        } else {
            // MQTT path: the reply array is turned back into a JSON string so both transports
            // share handleResponse. A reply of the wrong type is caught and only printed.
            DeviceConnector.sendMqtt(this, true, device, MqttRequest(
                "Clock", mapOf(
                    "CMD" to 8,
                    "id" to id,
                    "c" to type
                )
            ), onResponse = { ret ->
                try {
                    handleResponse((ret as MqttResponse).arr.toString())
                } catch (err: Throwable) {
                    err.printStackTrace()
                }
            }, onError = {
                onFailure()
            })
        }
    }

    // Deletes a timer together with its peer, when it has one, by sending one delete per timer.
    // Success is reported once, after all replies are in.
    override fun deleteTimers(channel: Int, timer: Timer?, req: (Array<Timer>?) -> Unit)
    {
        App.addCrashBreadcrumb("TimersAct > deleteTimer()")
        val list: List<Timer?>
        if (timer?.peerTimerId != null)
        {
            // The peer is a new Timer holding only the id and channel, which are the only fields
            // the delete request reads.
            list = listOf(
                timer,
                Timer().also {
                    it.id = timer.peerTimerId
                    it.channel = timer.peerTimerChannel
                }
            )
        }
        else
        {
            list = listOf(timer)
        }
        // Shared by every callback: remaining counts replies still due, and result becomes true on
        // the first success.
        var result: Boolean? = null
        var remaining: Int = list.size
        val onFailure: () -> Unit = { uiThread { toast(R.string.unsuccessful) } }
        val onSuccess: () -> Unit = { uiThread { req(null); getTimers() } }
        // Acts only on the last reply. Any single success counts as success: of two deletes where
        // one fails, req(null) is still called and the list is reloaded. If every delete fails, a
        // toast is shown instead.
        val onDone: () -> Unit = { if (remaining == 0) if (result != null) onSuccess() else onFailure() }
        list.forEach {
            if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(device?.connType))
            {
                RequestBuilder(this)
                    .setUrl(serverUrl + "Clock?")
                    .addParam("CMD", "8")
                    .addParam("id", it?.id.toString())
                    .addParam("c", it?.channel.toString())
                    .send({ --remaining; result = true; onDone() }, { err -> err.printStackTrace(); --remaining; onDone() })
            }
            else
            {
                // The MQTT request sends id and channel as strings, unlike deleteTimer, which
                // sends numbers.
                DeviceConnector.sendMqtt(this, true, device, MqttRequest(
                    "Clock", mapOf(
                        "CMD" to 8,
                        "id" to it?.id.toString(),
                        "c" to it?.channel.toString()
                    )
                ), onResponse = { _ ->
                    --remaining
                    result = true
                    onDone()
                }, onError = { err ->
                    err.printStackTrace()
                    --remaining
                    onDone()
                })
            }
        }
    }

    // Fetches the full timer list and hands each tab its own copy, so a tab that changes its array
    // does not affect the others.
    override fun getTimers()
    {
        App.addCrashBreadcrumb("TimersAct > getTimers()")
        // Calendar fields: 7 is DAY_OF_WEEK, 11 is HOUR_OF_DAY, 12 is MINUTE and 13 is SECOND.
        val c = Calendar.getInstance()
        // Seconds since the start of the week, with Saturday as day 0, since Saturday (7) % 7 = 0
        // and Sunday is 1. For example, Monday (2) at 10:30:15 gives 2*86400 + 36000 + 1800 + 15 =
        // 210615.
        val unix = (c[7] % 7) * 24 * 3600 + c[11] * 3600 + c[12] * 60 + c[13]
        val onFailure: () -> Unit = {
            uiThread {
                try {
                    toast(R.string.unsuccessful)
                    // Each tab is refreshed with no timers and the extra true flag, so pages are
                    // updated even when the request fails.
                    tabTimers?.forEach { it?.refresh(null, true) }
                } catch (err: Throwable) {
                    err.printStackTrace()
                }
            }
        }
        val handleResponse: (String) -> Unit = {
            uiThread {
                try {
                    val timers = getSortedTimers(it, device)
                    // copyOf makes a shallow copy, so each tab gets its own array, but the tabs
                    // still share the Timer objects inside it.
                    tabTimers?.forEach { tab -> tab?.refresh(timers.copyOf()) }
                } catch (err: Throwable) {
                    err.printStackTrace()
                    onFailure()
                }
            }
        }
        if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(device?.connType))
        {
            RequestBuilder(this)
                .setUrl(serverUrl + "Clock?")
                .addParam("CMD", "1")
                .addParam("unix", unix.toString())
                .send({ handleResponse(it) }, { it.printStackTrace(); onFailure() })
        }
        else
        {
            DeviceConnector.sendMqtt(this, true, device, MqttRequest(
                "Clock", mapOf(
                    "CMD" to 1,
                    "unix" to unix
                )
            ), onResponse = { ret ->
                try {
                    handleResponse((ret as MqttResponse).arr.toString())
                } catch (err: Throwable) {
                    err.printStackTrace()
                }
            }, onError = {
                onFailure()
            })
        }
    }

    // Sends one request per parameter map, each map's entries becoming query parameters or MQTT
    // values. Completion is counted the same way as in deleteTimers. An empty list sends nothing,
    // and neither req nor a toast ever fires.
    override fun importTimers(
        parametrsList: List<Map<String, Any>>,
        req: (Array<Timer>?) -> Unit
    )
    {
        App.addCrashBreadcrumb("TimersAct > addTimer()")
        var result: Boolean? = null
        var remaining: Int = parametrsList.size
        val onFailure: () -> Unit = { uiThread { toast(R.string.unsuccessful) } }
        val onSuccess: () -> Unit = { uiThread { req(null); getTimers() } }
        val onDone: () -> Unit = { if (remaining == 0) if (result != null) onSuccess() else onFailure() }
        parametrsList.forEach {
            if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(device?.connType))
            {
                // Values are turned into strings for HTTP. The MQTT path below adds them to the
                // request unchanged.
                RequestBuilder(this)
                    .setUrl(serverUrl + "Clock?")
                    .also { builder ->
                        it.entries.forEach { e ->
                            builder.addParam(e.key, e.value.toString())
                        }
                    }
                    .send({ --remaining; result = true; onDone() }, { --remaining; onDone() })
            }
            else
            {
                val request = MqttRequest("Clock")
                it.entries.forEach { e ->
                    request.value += e.key to e.value
                }
                DeviceConnector.sendMqtt(this, true, device, request, onResponse = { _ ->
                    --remaining
                    result = true
                    onDone()
                }, onError = {
                    --remaining
                    onDone()
                })
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only on a press: while the menu is expanded, a touch outside its visible rect collapses it.
        // The event is still dispatched as usual.
        if (ev?.action == MotionEvent.ACTION_DOWN && findViewById<FloatingActionsMenu?>(ViewIds.fabMenu)?.isExpanded == true) {
            val outRect = Rect()
            findViewById<FloatingActionsMenu?>(ViewIds.fabMenu)?.getGlobalVisibleRect(outRect)
            if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                findViewById<FloatingActionsMenu?>(ViewIds.fabMenu)?.collapse()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        // Back collapses the expanded menu instead of leaving.
        if (findViewById<FloatingActionsMenu?>(ViewIds.fabMenu)?.isExpanded == true) {
            findViewById<FloatingActionsMenu?>(ViewIds.fabMenu)?.collapse()
        } else
            super.onBackPressed()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        App.addCrashBreadcrumb("TimersAct > onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_timers)
        destroyed = false
        // The device comes in as a Parcelable extra. A missing extra leaves it null, and the check
        // below finishes the activity.
        device = intent?.getParcelableExtra("device")
        serverUrl = intent?.getStringExtra("url")
        if (device == null)
        {
            finish()
            return
        }
        // Demo devices are served by a local HTTP server on the DemoDevice port in place of the
        // passed URL.
        if (device!!.isDemo) serverUrl = "http://127.0.0.1:" + DemoDevice.CREATOR.port + "/"
        // That server answers as the demo device named last.
        if (device!!.isDemo) DemoDevice.activeSsid = device!!.ssid
        // Builds the tabs and buttons before the first load, so getTimers has a filled tabTimers
        // array to refresh.
        setupFabIcons(savedInstanceState)
        // Timers are loaded only when checkConnection returns true. Otherwise the screen stays
        // empty until another action loads them.
        if (device?.let { DeviceConnector.checkConnection(it, this, findViewById<RelativeLayout>(ViewIds.rlMain)) } == true) {
            getTimers()
        }
        findViewById<A3Toolbar?>(ViewIds.toolbar)?.onNavigationClick = { onBackPressed() }
        findViewById<A3Toolbar?>(ViewIds.toolbar)?.onMenuClick = { _, itemId, _ ->
            App.addCrashBreadcrumb("TimersAct > onCreate() > toolbar onItmClick " + itemId)
            if (itemId != null) when (itemId) {
                R.id.itmTrash -> {
                    if (device?.let { DeviceConnector.checkConnection(it, this, findViewById<RelativeLayout>(ViewIds.rlMain)) } == true) {
                        clearAllTimers()
                    }
                }
            }
        }
        // Each add button closes the menu and checks the connection, then opens its dialog 150 ms
        // later for the channel of the page now shown.
        findViewById<FloatingActionButton?>(ViewIds.fabTimerGeneral)?.setSafeOnClickListener {
            App.addCrashBreadcrumb("TimersAct > onCreate() > fabTimerGeneral setSafeOnClickListener")
            findViewById<FloatingActionsMenu?>(ViewIds.fabMenu)?.collapse()
            if (device?.let { DeviceConnector.checkConnection(it, this@TimersAct, findViewById<RelativeLayout>(ViewIds.rlMain)) } == true) {
                runDelayed(150) {
                    val dialog = TimerDialogFragment.newInstance(
                        this@TimersAct,
                        device?.type,
                        device?.channels?.get(mirrorIndex(findViewById<ViewPager2>(ViewIds.viewPager).currentItem))?.name,
                        device?.channels?.get(mirrorIndex(findViewById<ViewPager2>(ViewIds.viewPager).currentItem))?.id ?: 0
                    )
                    dialog.show(supportFragmentManager, "TimerGeneralDialog")
                }
            }
        }
        findViewById<FloatingActionButton?>(ViewIds.fabTimerAlarm)?.setSafeOnClickListener {
            App.addCrashBreadcrumb("TimersAct > onCreate() > fabTimerAlarm setSafeOnClickListener")
            findViewById<FloatingActionsMenu?>(ViewIds.fabMenu)?.collapse()
            if (device?.let { DeviceConnector.checkConnection(it, this@TimersAct, findViewById<RelativeLayout>(ViewIds.rlMain)) } == true) {
                runDelayed(150) {
                    val dialog = TimerAlarmDialog.create(
                        this@TimersAct,
                        device?.type,
                        device?.channels?.get(mirrorIndex(findViewById<ViewPager2>(ViewIds.viewPager).currentItem))?.name,
                        device?.channels?.get(mirrorIndex(findViewById<ViewPager2>(ViewIds.viewPager).currentItem))?.id ?: 0,
                        device?.version ?: 4.0
                    )
                    dialog.show(supportFragmentManager, "TimerAlarmDialog")
                }
            }
        }
        findViewById<FloatingActionButton?>(ViewIds.fabTimerCyclic)?.setSafeOnClickListener {
            App.addCrashBreadcrumb("TimersAct > onCreate() > fabTimerCyclic setSafeOnClickListener")
            findViewById<FloatingActionsMenu?>(ViewIds.fabMenu)?.collapse()
            if (device?.let { DeviceConnector.checkConnection(it, this@TimersAct, findViewById<RelativeLayout>(ViewIds.rlMain)) } == true) {
                runDelayed(150) {
                    val dialog = CyclicTimerDialog.newInstance(
                        this@TimersAct,
                        device?.type,
                        device?.channels?.get(mirrorIndex(findViewById<ViewPager2>(ViewIds.viewPager).currentItem))?.id ?: 0
                    )
                    dialog.show(supportFragmentManager, "TimerCyclicDialog")
                }
            }
        }
    }

    override fun onDestroy() {
        // Open dialogs are closed before the activity is torn down, and destroyed is set only
        // after super.onDestroy returns.
        App.dismissAllDialogs()
        super.onDestroy()
        destroyed = true
    }

    override fun onResume()
    {
        super.onResume()
        destroyed = false
        // Makes sure a shared connection manager exists and points at this activity: it is created
        // if missing, otherwise its activity is replaced with this one.
        ConnMngr.let { connMngr ->
            if (connMngr.peekValue() == null)
            {
                connMngr.createForActivity(this)
            }
            else
            {
                connMngr.peekValue()?.activity = this
            }
        }
    }
    override fun onStart()
    {
        App.addCrashBreadcrumb("TimersAct > onStart()")
        super.onStart()
        // Dialogs left open by an earlier screen are dismissed each time this activity becomes
        // visible.
        App.dismissAllDialogs()
        destroyed = false
        App.testMode = true
        // Starts Countly analytics tracking for this activity. onStop closes it with the matching
        // call.
        Countly.sharedInstance().onStart(this)
    }
    override fun onStop()
    {
        App.addCrashBreadcrumb("TimersAct > onStop()")
        super.onStop()
        destroyed = false
        Countly.sharedInstance().onStop()
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Records window focus in an app-wide flag, so it holds the focus of whichever activity
        // last reported a change.
        App.isFocused = hasFocus
    }
}

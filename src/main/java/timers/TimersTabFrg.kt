package timers

import adapters.TimerPagerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.attr.ViewIds
import app.connection2.Protocol
import app.net.DeviceConnector
import app.net.RequestBuilder
import app.timer.list.TimerActions
import app.timer.list.TimerAlert
import app.timer.list.TimerFragment
import app.ui.toast
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.ui.timer.Timer
import com.brideto.ui.timer.TimersAct
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import util.uiThread
import java.util.Calendar

/** MainAct calls the Timers tab by both names. */
typealias TimersFragment = TimersTabFrg

/**
 * The Timers tab of the main screen: the timers of the device open in the Devices tab (ConnMngr's
 * current device), one TimerFragment page per channel, read and changed with the same Clock
 * requests as TimersAct, which its button opens to add timers. While selecting, a tapped timer
 * leaves the list and is deleted only by onToolbarDelete; clearing the selection brings it back.
 */
class TimersTabFrg : Fragment(), TimerActions {

    private var device: Device? = null
    private var pages: List<TimerFragment> = emptyList()
    private var mediator: TabLayoutMediator? = null
    private var timers: Array<Timer> = emptyArray()
    private val selection = mutableListOf<Timer>()
    private var selecting = false
    private var refreshLayout: PullRefreshLayout? = null

    val controller: TimersTabFrg
        get() = this

    /**
     * Reloads the timers for MainAct's pull to refresh, which this finishes; false when there is no
     * device to ask.
     */
    fun refresh(layout: PullRefreshLayout?): Boolean {
        if (device == null) return false
        refreshLayout = layout
        getTimers()
        return true
    }

    /**
     * Builds a page per channel when the current device changed, then loads its timers.
     */
    fun refreshTimers() {
        val view = view ?: return
        val current = ConnMngr.getCurrentDevice()
        if (current?.ssid != device?.ssid || current?.channels?.size != pages.size) {
            device = current
            pages = current?.channels?.mapIndexed { i, it -> TimerFragment.create(current.type, it.id, it.name, i) } ?: emptyList()
            val pager = view.findViewById<ViewPager2>(ViewIds.viewPager)
            mediator?.detach()
            pager.adapter = TimerPagerAdapter(this, pages)
            pager.offscreenPageLimit = pages.size.coerceAtLeast(1)
            mediator = TabLayoutMediator(view.findViewById<TabLayout>(ViewIds.tabLayout), pager) { tab, i -> tab.text = pages[i].channelName }.also { it.attach() }
        }
        getTimers()
    }

    fun reloadTimers() = refreshTimers()

    /** A command that could not be sent ends a pull to refresh that waits for it. */
    fun updateMessageState(state: Int, channel: Int? = null) {
        if (state != 0) return
        refreshLayout?.finishRefreshing()
        refreshLayout = null
    }

    fun onConnTypeChanged(connType: Protocol?) {
        device?.connType = connType ?: return
    }

    fun onToolbarSelect() {
        if (selecting) clearTimerSelection() else selecting = true
    }

    fun selectAllTimers() {
        selecting = true
        selection.clear()
        // security timers are cleared by turning home security off, not here
        selection += timers.filter { it !is TimerAlert }
        pages.forEach { it.refresh(timers.filter { timer -> timer is TimerAlert }.toTypedArray()) }
    }

    fun onToolbarDelete() {
        val list = selection.toList()
        selecting = false
        selection.clear()
        list.forEach { deleteTimers(it.channel ?: 0, it) }
    }

    /**
     * Ends the selection and shows the unselected list again. True when there was a selection, or
     * when reload asks the caller to reload the list anyway.
     */
    fun clearTimerSelection(reload: Boolean = false): Boolean {
        val selected = selecting
        selecting = false
        selection.clear()
        if (selected) getTimers()
        return selected || reload
    }

    private fun show(list: Array<Timer>) {
        timers = list
        refreshLayout?.finishRefreshing()
        refreshLayout = null
        pages.forEach { it.refresh(list.copyOf()) }
    }

    private fun url(device: Device) = "http://" + (if (device.isDemo) "127.0.0.1:" + DemoDevice.CREATOR.port else device.connIp) + "/"

    private fun send(params: Map<String, Any>, onAnswer: (Array<Timer>) -> Unit = { show(it) }) {
        val device = device ?: return
        val context = context ?: return
        val onFailure: () -> Unit = {
            uiThread {
                toast(R.string.unsuccessful)
                refreshLayout?.finishRefreshing()
                refreshLayout = null
            }
        }
        val handleResponse: (String) -> Unit = {
            uiThread {
                try {
                    onAnswer(TimersAct.getSortedTimers(it, device))
                } catch (err: Throwable) {
                    err.printStackTrace()
                    onFailure()
                }
            }
        }
        if (arrayOf(Protocol.UDP, Protocol.UNKNOWN).contains(device.connType)) {
            // The demo server answers as the demo device named last.
            if (device.isDemo) DemoDevice.activeSsid = device.ssid
            RequestBuilder(context)
                .setUrl(url(device) + "Clock?")
                .also { builder -> params.forEach { builder.addParam(it.key, it.value.toString()) } }
                .send({ handleResponse(it) }, { it.printStackTrace(); onFailure() })
        } else {
            DeviceConnector.sendMqtt(context, true, device, MqttRequest("Clock", params), onResponse = { ret ->
                handleResponse((ret as MqttResponse).arr.toString())
            }, onError = {
                onFailure()
            })
        }
    }

    override fun getTimers() {
        // seconds since the start of the week, as TimersAct sends them
        val c = Calendar.getInstance()
        send(mapOf("CMD" to 1, "unix" to (c[7] % 7) * 24 * 3600 + c[11] * 3600 + c[12] * 60 + c[13]))
    }

    override fun deleteTimer(channel: Int, type: Int, id: Int, callback: (Array<Timer>?) -> Unit) {
        send(mapOf("CMD" to 8, "id" to id, "c" to type)) { callback(it); show(it) }
    }

    override fun importTimers(maps: List<Map<String, Any>>, callback: (Array<Timer>?) -> Unit) {
        maps.forEach { send(it) { list -> callback(list); show(list) } }
    }

    override fun deleteTimers(channel: Int, timer: Timer?, callback: (Array<Timer>?) -> Unit) {
        if (timer == null) return
        if (selecting) {
            selection += timer
            return
        }
        // a timer is deleted together with its peer, as in TimersAct
        val peer = timer.peerTimerId?.let { Timer(it, channel = timer.peerTimerChannel) }
        listOfNotNull(timer, peer).forEach {
            send(mapOf("CMD" to 8, "id" to (it.id ?: 0), "c" to (it.channel ?: 0))) { list -> callback(list); show(list) }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        instance = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_timers_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // the device's own timers screen, where timers are added
        view.findViewById<View>(ViewIds.fab).setOnClickListener {
            device?.let { startActivity(Intent(context, TimersAct::class.java).putExtra("device", it as Parcelable).putExtra("url", url(it))) }
        }
        refreshTimers()
    }

    override fun onDestroyView() {
        mediator?.detach()
        mediator = null
        pages = emptyList()
        device = null
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshTimers()
    }

    companion object {

        var instance: TimersTabFrg? = null

        fun getOrCreate(): TimersTabFrg {
            if (instance == null) instance = TimersTabFrg()
            return instance!!
        }
    }
}

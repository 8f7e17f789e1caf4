/*
 * Hosts the timer list for one channel of a device and fills it from timer arrays pushed in
 * through refresh. The factory sets device type, channel id, channel name and tab index as fields,
 * and onSaveInstanceState and onActivityCreated carry them across recreation. onViewCreated builds
 * the adapter and the pull-to-refresh, and a pull asks the TimerActions listener for timers. The
 * list itself changes only when refresh is called. onActivityCreated runs after onViewCreated; it
 * registers the fragment in the activity's tab slot and hands the found listener to the adapter,
 * replacing the one the adapter was built with.
 */
package app.timer.list

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.attr.ViewIds
import logging.Logger
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.timer.Timer
import com.brideto.ui.timer.TimersAct
import ir.midenor.pullrefreshlayout.PullRefreshLayout

@SuppressLint("SetTextI18n")
class TimerFragment : Fragment(), TimerRefreshable{

    /**
     * These four are set by Factory.create or restored from saved state and passed to the adapter
     * when the view is created, so later changes do not reach an existing adapter.
     */
    var deviceType: DeviceType? = null
    var channelId: Int? = null
    var channelName: String = ""
    var index: Int = 0

    private var adapter: TimerAdapter? = null
    /**
     * Last timers shown by a non-silent refresh, already filtered to this channel; reused when the
     * view is recreated.
     */
    private var timers: Array<Timer>? = null
    private var listener: TimerActions? = null

    override fun refresh(timers: Array<Timer>?, silent: Boolean) {
        try {
            App.log("TimerFrg > refresh()")
            // The spinner is stopped first, so it ends even when timers is null or a silent
            // refresh skips the list update.
            view?.findViewById<PullRefreshLayout?>(ViewIds.prl)?.finishRefreshing()

            if (deviceType in arrayOf(DeviceType.COOLER_CTRL_B, DeviceType.COOLER_CTRL_C)) {
                // On channel 0 of COOLER_CTRL_B or COOLER_CTRL_C, each channel 2 timer is paired
                // with the first channel 0 timer that has the same unix time and whose func is not
                // already 100 or 101. This changes the Timer objects in the passed array itself.
                if (channelId == 0
                    && timers != null
                ) {
                    timers
                        .filter { it.channel == 2 }
                        .forEach { timer ->
                            timers
                                .firstOrNull { it.channel == 0
                                        && it.unix == timer.unix
                                        && it.func !in 100..101 }
                                ?.let {
                                    // Example: a channel 2 timer with id 7, func 1 and unix 1000
                                    // meets a channel 0 timer with unix 1000 and func 0. The
                                    // channel 0 timer gets func 101, peerTimerId 7 and
                                    // peerTimerChannel 2. Any other func on the channel 2 timer
                                    // leaves its match unchanged.
                                    if (timer.channel == 2
                                        && timer.func == 0
                                    ) {
                                        it.func = 100
                                        it.peerTimerId = timer.id
                                        it.peerTimerChannel = timer.channel
                                    } else if (timer.channel == 2
                                        && timer.func == 1
                                    ) {
                                        it.func = 101
                                        it.peerTimerId = timer.id
                                        it.peerTimerChannel = timer.channel
                                    }
                                }
                        }
                }
            }

            // Only timers whose channel equals channelId are kept, and this filter runs after the
            // pairing above.
            timers
                ?.filter { it.channel == channelId }
                ?.toTypedArray()
                ?.also {
                    // A silent refresh still pairs and filters, but leaves the cache, the empty
                    // view and the adapter untouched.
                    if (!silent) {
                        this.timers = it

                        val llNoTimer = view?.findViewById<LinearLayout?>(ViewIds.llNoTimer)
                        // An empty result shows the no-timer view and clears the list; otherwise
                        // the view is hidden and the list is replaced.
                        if (it.isEmpty()) {
                            llNoTimer?.isVisible = true
                            adapter?.clearItems()
                        } else {
                            llNoTimer?.isGone = true
                            adapter?.setItems(it.asList())
                        }
                    }
                }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun onRefreshRequested() {
        App.log("TimerFrg > onViewCreated() > prl setOnRefreshListener")
        // Nothing is loaded here; the list changes only when refresh is called.
        listener?.getTimers()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        App.log("TimerFrg > onActivityCreated() $savedInstanceState")
        if (savedInstanceState != null) {
            // Restored values overwrite those set by the factory; getInt returns 0 for a missing
            // key.
            deviceType = savedInstanceState.getSerializable("device_type") as DeviceType?
            channelId = savedInstanceState.getInt("channel_id")
            channelName = savedInstanceState.getString("channel_name").toString()
            index = savedInstanceState.getInt("index")
        }
        super.onActivityCreated(savedInstanceState)

        (activity as? TimersAct)?.tabTimers?.set(index, this)
        // A parent fragment takes precedence over the activity; if the chosen host does not
        // implement TimerActions, the listener becomes null.
        listener = (parentFragment ?: activity) as? TimerActions
        // This is needed because the adapter was built in onViewCreated, before this runs, while
        // the listener was still unset on first creation.
        adapter?.listener = listener
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        App.log("TimerFrg > onCreateView()")
        return inflater.inflate(R.layout.frg_timer, container, false)
    }

    override fun onDestroyView() = super.onDestroyView()

    override fun onSaveInstanceState(outState: Bundle) {
        App.log("TimerFrg > onSaveInstanceState()")
        outState.putSerializable("device_type", deviceType)
        // channelId must be set by this point; a null value throws here.
        outState.putInt("channel_id", channelId!!)
        outState.putString("channel_name", channelName)
        outState.putInt("index", index)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("TimerFrg > onViewCreated() $savedInstanceState")
        Logger.log("TimerFrg", "onViewCreated() $savedInstanceState")
        super.onViewCreated(view, savedInstanceState)

        adapter = TimerAdapter(this, deviceType, channelName, channelId, listener)
        // Stable ids come from the adapter's getItemId, which uses each timer's id.
        adapter!!.setHasStableIds(true)

        requireView().findViewById<RecyclerView?>(ViewIds.recycler)?.adapter = adapter

        requireView().findViewById<PullRefreshLayout?>(ViewIds.prl)?.timeoutEnabled = true
        // With the timeout enabled at 5000, a pull does not depend on refresh alone to end.
        requireView().findViewById<PullRefreshLayout?>(ViewIds.prl)?.timeoutMs = 5000
        requireView().findViewById<PullRefreshLayout?>(ViewIds.prl)
            ?.setOnRefreshListener { onRefreshRequested() }

        // Re-shows the timers cached from the last non-silent refresh. On first creation the cache
        // is null, so only the spinner is stopped.
        refresh(timers, false)

    }

    companion object Factory {
        /**
         * Arguments are kept as plain fields, not in an arguments bundle, so they survive
         * recreation only through onSaveInstanceState.
         */
        fun create(deviceType: DeviceType?, channelId: Int, channelName: String, index: Int): TimerFragment {
            val timerFragment = TimerFragment()
            timerFragment.deviceType = deviceType
            timerFragment.channelId = channelId
            timerFragment.channelName = channelName
            timerFragment.index = index
            return timerFragment
        }
    }
}

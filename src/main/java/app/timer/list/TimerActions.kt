package app.timer.list

import com.brideto.ui.timer.Timer
import timers.TimersTabFrg

/**
 * Timer operations whose results arrive as an array in the callback; the default callbacks do
 * nothing.
 */
interface TimerActions {
    fun getTimers()
    fun deleteTimer(channel: Int, type: Int, id: Int, callback: (Array<Timer>?) -> Unit = {})
    fun importTimers(maps: List<Map<String, Any>>, callback: (Array<Timer>?) -> Unit)
    fun deleteTimers(channel: Int, timer: Timer?, callback: (Array<Timer>?) -> Unit = {})

    companion object {
        /** The Timers tab, which MainAct tells of changed devices, messages and connections. */
        val instance: TimersTabFrg?
            get() = TimersTabFrg.instance
    }
}

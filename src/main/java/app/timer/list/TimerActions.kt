package app.timer.list

import com.brideto.ui.timer.Timer

/**
 * Timer operations whose results arrive as an array in the callback; the default callbacks do
 * nothing.
 */
interface TimerActions {
    fun clearTimers()
    fun deleteTimer(id: Int, type: Int, state: Int, callback: (Array<Timer>) -> Unit = {})
    fun importTimers(maps: List<Map<String, Any>>, callback: (Array<Timer>) -> Unit)
    fun deleteTimer(id: Int, timer: Timer, callback: (Array<Timer>) -> Unit = {})

}

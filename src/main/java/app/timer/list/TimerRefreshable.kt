/*
 * Callback to redraw from a timer array; hasToggle defaults false.
 */
package app.timer.list

import com.brideto.ui.timer.Timer

interface TimerRefreshable {
    fun refresh(array: Array<Timer>?, hasToggle: Boolean = false)
}

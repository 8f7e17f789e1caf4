/*
 * Pairs an off timer with an on timer as one schedule entry. It copies id, type, state, channel
 * and flags from the off timer and keeps both timestamps as unixOff and unixOn. The hours, minutes
 * and seconds of each time of day are computed lazily, once on first read, and combined into
 * offText and onText, which include seconds.
 */
package app.timer.list

import com.brideto.ui.timer.Timer
import utils.toTwoDigits

class TimerSchedule(timer: Timer?, onTimer: Timer?) : Timer(
    timer?.id,
    timer?.type,
    timer?.state,
    0L,
    timer?.channel,
    timer?.func,
    timer?.repeat,
    timer?.save,
    timer?.notification,
    timer?.remained
) {

    /**
     * A null timer or a null unix is treated as 0 in every derived field, so both texts are built
     * from zero parts.
     */
    var unixOff: Long? = timer?.unix
        private set
    var unixOn: Long? = onTimer?.unix
        private set

    // Time of day of the off and on timestamps, split into hours, minutes and seconds
    private val offHoursHolder = lazy {
        ((unixOff ?: 0L) % 86400).toInt() / 3600
    }
    val offHours
        get() = offHoursHolder.value

    private val offMinutesHolder = lazy {
        ((unixOff ?: 0L) % 3600).toInt() / 60
    }
    val offMinutes
        get() = offMinutesHolder.value

    private val offSecondsHolder = lazy {
        ((unixOff ?: 0L) % 60).toInt()
    }
    val offSeconds
        get() = offSecondsHolder.value

    private val offTextHolder = lazy {
        "${offHours.toTwoDigits()}:${offMinutes.toTwoDigits()}:${offSeconds.toTwoDigits()}"
    }
    val offText
        get() = offTextHolder.value

    private val onHoursHolder = lazy {
        ((unixOn ?: 0L) % 86400).toInt() / 3600
    }
    /**
     * Example: unixOn 45296 gives 45296 % 86400 = 45296, so 12 hours. Then 45296 % 3600 = 2096, so
     * 34 minutes, and 45296 % 60 = 56 seconds. Modulo keeps the sign, so a negative timestamp
     * gives negative parts.
     */
    val onHours
        get() = onHoursHolder.value

    private val onMinutesHolder = lazy {
        ((unixOn ?: 0L) % 3600).toInt() / 60
    }
    val onMinutes
        get() = onMinutesHolder.value

    private val onSecondsHolder = lazy {
        ((unixOn ?: 0L) % 60).toInt()
    }
    val onSeconds
        get() = onSecondsHolder.value

    private val onTextHolder = lazy {
        "${onHours.toTwoDigits()}:${onMinutes.toTwoDigits()}:${onSeconds.toTwoDigits()}"
    }
    val onText
        get() = onTextHolder.value

    override fun toString(): String =
        "Timer(id=$id, type=$type, state=$state, unix=$unix, unixOff=$unixOff, unixOn=$unixOn, channel=$channel, func=$func, repeat=$repeat, save=$save, remained=$remained)"

}

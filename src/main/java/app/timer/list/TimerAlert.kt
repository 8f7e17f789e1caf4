/*
 * Merges an off timer and an on timer into one alert entry. Identity and flags come from the off
 * timer, the base timestamp is passed as 0L, and each timer's unix value is kept on its own. Hours
 * and minutes of each timestamp are computed lazily, once on first read, and joined into offText
 * and onText.
 */
package app.timer.list

import com.brideto.ui.timer.Timer
import utils.toTwoDigits

class TimerAlert(timer: Timer?, onTimer: Timer?) : Timer(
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
     * A null timer or a null unix counts as 0 below, which gives hour 0 and minute 0.
     */
    var unixOff: Long? = timer?.unix
        private set
    var unixOn: Long? = onTimer?.unix
        private set

    // Time of day of the off and on timestamps, split into hours, minutes and seconds
    private val offHoursHolder = lazy {
        ((unixOff ?: 0L) % 86400).toInt() / 3600
    }
    /**
     * Example: unixOff 90061 gives 90061 % 86400 = 3661, so 1 hour, and 90061 % 3600 = 61, so 1
     * minute. The plain modulo applies no time zone, and a negative value gives negative parts.
     */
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

    private val offTextHolder = lazy {
        "${offHours.toTwoDigits()}:${offMinutes.toTwoDigits()}"
    }
    val offText
        get() = offTextHolder.value

    private val onHoursHolder = lazy {
        ((unixOn ?: 0L) % 86400).toInt() / 3600
    }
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

    private val onTextHolder = lazy {
        "${onHours.toTwoDigits()}:${onMinutes.toTwoDigits()}"
    }
    val onText
        get() = onTextHolder.value

    override fun toString(): String =
        "Timer(id=$id, type=$type, state=$state, unix=$unix, unixOff=$unixOff, unixOn=$unixOn, channel=$channel, func=$func, repeat=$repeat, save=$save, remained=$remained)"

}

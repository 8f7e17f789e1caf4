package time

import java.util.TimeZone

/** The time zones the app treats specially: Tehran's picks Persian by default. */
enum class Zone(val timeZone: TimeZone) {
    ASIA_TEHRAN(TimeZone.getTimeZone("Asia/Tehran"))
}

package com.brideto.ui.timer

import app.timer.list.TimerAlert
import app.timer.list.TimerSchedule
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How a device's Clock list becomes the timers the screens show. */
@RunWith(RobolectricTestRunner::class)
class SortedTimersTest {

    private fun timer(id: Int, type: Int, channel: Int, func: Int, unix: Long, remained: Long = unix, repeat: Int = 0, save: Int = 1) =
        """{"id":$id,"type":"$type","state":1,"unix":$unix,"channel":$channel,"func":$func,"repeat":$repeat,"save":$save,"notification":0,"remained":$remained}"""

    // Countdowns by time left; a cyclic on/off pair becomes one schedule and the security pair one
    // alert, both in front; a lone cyclic timer is left out.
    @Test
    fun pairsGoInFrontAndCountdownsBySoonest() {
        val json = "[" + listOf(
            timer(0, 1, 0, 1, 600), timer(1, 1, 1, 0, 60),
            timer(2, 3, 0, 1, 120), timer(3, 3, 0, 0, 240), timer(4, 3, 1, 1, 30),
            timer(5, 4, 0, 1, 100), timer(6, 4, 0, 0, 200),
        ).joinToString(",") + "]"

        val shown = TimersAct.getSortedTimers(json, null)

        assertTrue(shown[0] is TimerAlert)
        assertTrue(shown[1] is TimerSchedule)
        assertEquals(listOf(1, 0), shown.drop(2).map { it.id })
    }

    // The battery protection's 3-hour "turn off" countdown is hidden on the protected channel only.
    @Test
    fun theBatteryProtectionTimerIsHidden() {
        val device = Device().apply { channels = arrayOf(Channel(0).apply { batteryChargingProtectionActive = true }, Channel(1)) }
        val json = "[" + listOf(timer(0, 1, 0, 0, 10800), timer(1, 1, 1, 0, 10800), timer(2, 1, 0, 0, 10800, repeat = 1)).joinToString(",") + "]"

        assertEquals(listOf(1, 2), TimersAct.getSortedTimers(json, device).map { it.id!! }.sorted())
    }
}

package ui.chart

import android.view.View
import com.brideto.R
import com.brideto.data.local.models.DeviceType
import com.github.mikephil.charting.charts.LineChart
import demodata.getDemoDevices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.MainScreen

/** The demo sensor's statistics button opens the chart of today's temperatures. */
@RunWith(RobolectricTestRunner::class)
class LanbezoStatisticsFragmentTest {

    @Test
    fun theChartShowsTodaysTemperatures() {
        val act = MainScreen.startOnline()
        val sensor = getDemoDevices(RuntimeEnvironment.getApplication()).first { it.type == DeviceType.LANBEZO_SENSOR }
        MainScreen.openDevice(act, sensor)

        act.findViewById<View>(R.id.btnStatistics).performClick()
        MainScreen.settle(1)
        val chart = act.findViewById<LineChart>(R.id.chartPortrait)
        assertTrue(MainScreen.waitFor { chart.visibility == View.VISIBLE && chart.data != null })

        // the demo sensor's 24 hourly readings, from 16.0 to 28.5 degrees
        val readings = chart.data!!.dataSets.single().entries.map { it.y }
        val values = readings.sorted()
        assertEquals(listOf(24, 16.0f, 28.5f), listOf(values.size, values.first(), values.last()))
        // in the order they were read: the first hour's 18.5 first, the last hour's 17.9 last
        assertEquals(listOf(18.5f, 17.9f), listOf(readings.first(), readings.last()))
        assertEquals(View.GONE, act.findViewById<View>(R.id.layProgress).visibility)
    }
}

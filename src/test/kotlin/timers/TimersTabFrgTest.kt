package timers

import android.view.View
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.timer.TimersAct
import com.google.android.material.tabs.TabLayout
import demodata.getDemoDevices
import nl.joery.animatedbottombar.AnimatedBottomBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.MainScreen

/** The Timers tab shows the device open in the Devices tab, a page per channel, and its + opens the device's TimersAct. */
@RunWith(RobolectricTestRunner::class)
class TimersTabFrgTest {

    @Test
    fun theTabShowsTheOpenDevicesChannelsAndOpensItsTimersScreen() {
        val main = MainScreen.start()
        val device = MainScreen.openDevice(main, getDemoDevices(RuntimeEnvironment.getApplication()).first { it.type == DeviceType.TERMINAL_CH_2 })
        main.findViewById<AnimatedBottomBar>(R.id.bottombar).selectTabAt(1)
        MainScreen.settle(1)

        val tab = TimersTabFrg.instance!!.requireView()
        val pages = tab.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(device.channels!!.map { it.name }, (0 until pages.tabCount).map { pages.getTabAt(it)!!.text.toString() })

        tab.findViewById<View>(R.id.fab).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TimersAct::class.java.name, intent.component!!.className)
        assertEquals(device.ssid, intent.getParcelableExtra<Device>("device")!!.ssid)
        assertEquals("http://127.0.0.1:8070/", intent.getStringExtra("url"))
    }
}

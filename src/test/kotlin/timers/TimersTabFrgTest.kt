/*
 * Starts the full main screen through MainScreen, opens a two-channel demo terminal and switches
 * to the Timers tab. It checks the tab's channel pages, its timer list after a timer is added over
 * HTTP, and the intent its + button sends. An HTTP request on another thread takes part, so the
 * steps poll with MainScreen.waitFor instead of idling the looper once.
 */
package timers

import android.view.View
import androidx.recyclerview.widget.RecyclerView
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
import java.net.URL
import kotlin.concurrent.thread

/** The Timers tab shows the device open in the Devices tab, a page per channel with its timers, and its + opens the device's TimersAct. */
@RunWith(RobolectricTestRunner::class)
class TimersTabFrgTest {

    @Test
    fun theTabShowsTheOpenDevicesChannelsAndOpensItsTimersScreen() {
        val main = MainScreen.start()
        // The demo list is rebuilt only to pick the TERMINAL_CH_2 entry; the checks below use the
        // device that openDevice gives back.
        val device = MainScreen.openDevice(main, getDemoDevices(RuntimeEnvironment.getApplication()).first { it.type == DeviceType.TERMINAL_CH_2 })
        main.findViewById<AnimatedBottomBar>(R.id.bottombar).selectTabAt(1)
        MainScreen.settle(1)

        val tab = TimersTabFrg.instance!!.requireView()
        val pages = tab.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(device.channels!!.map { it.name }, (0 until pages.tabCount).map { pages.getTabAt(it)!!.text.toString() })

        // A countdown added on the device (as from another phone) is listed once the tab reloads.
        var added = false
        // The request runs on its own thread while waitFor keeps idling the main looper, so the
        // main thread is never blocked while the request is answered.
        thread { URL("http://127.0.0.1:8070/Clock?CMD=6&t=1&u=600&c=0&f=1&r=0&s=1").readText(); added = true }
        MainScreen.waitFor { added }
        TimersTabFrg.instance!!.refreshTimers()
        // The list may fill after refreshTimers returns, so it is polled first, and the assertion
        // below then fails plainly if it never reaches 1.
        MainScreen.waitFor { tab.findViewById<RecyclerView>(R.id.recycler)?.adapter?.itemCount == 1 }
        assertEquals(1, tab.findViewById<RecyclerView>(R.id.recycler)?.adapter?.itemCount)

        tab.findViewById<View>(R.id.fab).performClick()
        // Robolectric records started intents instead of launching them, so TimersAct is not
        // really created.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TimersAct::class.java.name, intent.component!!.className)
        assertEquals(device.ssid, intent.getParcelableExtra<Device>("device")!!.ssid)
        assertEquals("http://127.0.0.1:8070/", intent.getStringExtra("url"))
    }
}

package app.power

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.connection2.Protocol
import app.devicechannels.DeviceChannelsFragment
import app.devicesocket.DeviceSocketFragment
import app.ui.base.DeviceFragment
import com.brideto.ui.customviews.PowerButton
import com.brideto.ui.customviews.PowerButtonBase
import app.net.Hosts
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.setting.device.DeviceSettingAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.DeviceServer
import testing.MainScreen

/** A device's channels on the stand-in: a key learned from the outputs settings, a socket's channel switched from its screen. */
@RunWith(RobolectricTestRunner::class)
class LearnChannelDialogTest {

    private val server = DeviceServer(udpPort = 0).start()
    private val socket = DeviceServer(model = "PSH214-6", serial = "87654321", channelCount = 6, udpPort = 0).start()
    /**
     * Read at construction, before a test changes it, so that tearDown can restore the value later
     * tests rely on.
     */
    private val udpPort = Hosts.udpPort

    @After
    fun tearDown() {
        server.stop()
        socket.stop()
        Hosts.udpPort = udpPort
        Hosts.deviceHttpPort = 80
    }

    @Test
    fun aLearnedKeyIsStoredWithTheChannel() {
        MainScreen.reach(server)
        // This value is what channel 1's data must hold once the key is learned.
        server.remoteKey = 905412
        val device = Device().apply {
            name = "Hall"; ssid = server.ssid; mac = server.mac; type = DeviceType.TERMINAL_CH_4; version = 5.0
            connIp = server.reportedIp; connType = Protocol.UDP
            channels = Array(4) { Channel(it, name = "Key $it").apply { learnEnabled = true } }
        }
        // The id comes from the insert, so the intent extra and the later lookups find this row.
        device.id = App.database!!.deviceDao.insert(device).toInt()
        val intent = Intent(RuntimeEnvironment.getApplication(), DeviceSettingAct::class.java).putExtra("id", device.id).putExtra("url", server.baseUrl)
        val act = Robolectric.buildActivity(DeviceSettingAct::class.java, intent).setup().get()
        MainScreen.settle(1)

        val outputs = act.supportFragmentManager.fragments.first { it is DeviceChannelsFragment }
        val rows = outputs.requireView().findViewById<RecyclerView>(R.id.channelsRecycler)
        // Position 1 is the second channel; the !! fails the test if that row has no laid-out
        // holder.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btnChannelLearn).performClick()

        // Learning finishes asynchronously, so the stored row is polled until channel 1 holds
        // data.
        assertTrue(MainScreen.waitFor { App.database!!.deviceDao.findById(device.id)!!.channels!![1].data.isNotEmpty() })
        assertEquals("905412", App.database!!.deviceDao.findById(device.id)!!.channels!![1].data)
        // Only the clicked channel gains data, and channels 0, 2 and 3 stay empty.
        assertEquals(listOf("", "", ""), App.database!!.deviceDao.findById(device.id)!!.channels!!.filterIndexed { i, _ -> i != 1 }.map { it.data })
    }

    // A 6-channel socket on the LAN, opened from the Devices tab: a channel's button turns the device's channel on.
    @Test
    fun aSixChannelSocketsChannelIsSwitchedOn() {
        MainScreen.reach(socket)
        val act = MainScreen.start()
        MainScreen.openDevice(act, Device().apply {
            name = "Desk"; ssid = socket.ssid; mac = socket.mac; type = DeviceType.SOCKET_CH_6; version = 5.0
            connIp = socket.reportedIp; connType = Protocol.UDP
            channels = Array(6) { Channel(it, name = "Out ${it + 1}") }
        })
        val screen = DeviceFragment.instance!!.baseFragment as DeviceSocketFragment
        val third = screen.requireView().findViewById<PowerButton>(R.id.channel3)
        third.performClick()

        assertTrue(MainScreen.waitFor { socket.channels[2] == 1.toByte() })
        assertEquals("001000", socket.channels.joinToString(""))
        assertTrue(MainScreen.waitFor { third.getCurrentState() == PowerButtonBase.PowerState.ON })
    }
}

/*
 * Runs a sensor's rule screen against a DeviceServer that plays a PSH203 sensor with no channels.
 * It checks that a rule made in the add dialog reaches the server's operator list, shows in the
 * RecyclerView with its target device and channel names, and is removed by a tap. A second test
 * checks LanbezoOperator.compareTo on ids alone. The server starts with each test instance, and
 * tearDown stops it and resets the Hosts ports.
 */
package app.lanbezo.ui

import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import app.connection2.Protocol
import app.net.Hosts
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.device.tehumsensor.operators.LanbezoOperator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.sign
import ir.midenor.needtool.views.nspicker.NSPicker
import server.DeviceServer
import testing.MainScreen

/** Sensor rules, from the sensor's screen: a rule is added through the add dialog, listed, and deleted with a tap. */
@RunWith(RobolectricTestRunner::class)
class SensorRulesTest {

    private val sensor = DeviceServer(model = "PSH203", serial = "87654321", channelCount = 0, udpPort = 0).start()
    /**
     * The original UDP port is captured before MainScreen.reach changes it; the HTTP port is
     * instead reset to 80 in tearDown.
     */
    private val udpPort = Hosts.udpPort

    @After
    fun tearDown() {
        sensor.stop()
        Hosts.udpPort = udpPort
        Hosts.deviceHttpPort = 80
    }

    @Test
    fun aRuleIsAddedListedAndDeleted() {
        MainScreen.reach(sensor)
        val act = MainScreen.start()
        // The switch is stored so it appears in the dialog's device spinner; its second channel,
        // Fan, becomes the rule's target.
        val switch = Device().apply {
            name = "Hall"; ssid = "ACME(PSH213)11112222"; mac = "a4:cf:12:00:00:02"; type = DeviceType.TERMINAL_CH_2
            channels = arrayOf(Channel(0, name = "Lamp"), Channel(1, name = "Fan"))
        }
        switch.id = com.brideto.App.database!!.deviceDao.insert(switch).toInt()
        // The sensor row points at the address the server reports and talks UDP, so rule changes
        // go to this server.
        val device = Device().apply {
            name = "Sensor"; ssid = sensor.ssid; mac = sensor.mac; type = DeviceType.LANBEZO_SENSOR
            connIp = sensor.reportedIp; connType = Protocol.UDP
        }
        MainScreen.openDevice(act, device)

        act.findViewById<View>(R.id.btnOperators).performClick()
        MainScreen.settle(1)
        val rules = act.findViewById<RecyclerView>(R.id.operatorsList)
        // With no rules yet, the screen shows its empty layout.
        assertTrue(MainScreen.waitFor { act.findViewById<View>(R.id.emptyLayout)?.visibility == View.VISIBLE })

        act.findViewById<View>(R.id.addButton).performClick()
        MainScreen.settle(1)
        val dialog = AddOperatorDialog.instance!!.requireView()
        dialog.findViewById<View>(R.id.humidityButton).performClick()
        val devices = dialog.findViewById<Spinner>(R.id.deviceSpinner)
        // The device is found by its label, because the position of Hall depends on which other
        // devices are stored.
        devices.setSelection((0 until devices.adapter.count).first { devices.adapter.getItem(it) == "Hall" })
        MainScreen.settle(1)
        dialog.findViewById<Spinner>(R.id.channelSpinner).setSelection(1)
        MainScreen.settle(1)
        // A scroll of the picker: its value, then its change listener.
        fun pick(id: Int, value: Int) = (dialog.findViewById<ViewGroup>(id).getChildAt(0) as NumberPicker).let {
            val old = it.value
            dialog.findViewById<NSPicker>(id).value = value
            // it.value is read after the set, so the listener receives the value the inner
            // NumberPicker now holds.
            shadowOf(it).onValueChangeListener.onValueChange(it, old, it.value)
        }
        pick(R.id.onPicker, 31); pick(R.id.offPicker, 28)
        dialog.findViewById<View>(R.id.submitButton).performClick()

        assertTrue(MainScreen.waitFor { rules.adapter?.itemCount == 1 })
        val added = sensor.operators.single()
        // The server keeps the fields it received: channel 2 for spinner position 1, type 1, and
        // the on and off values 31 and 28 from the pickers.
        assertEquals(listOf("PEKPSH21311112222", 2, 1, 31, 28), listOf(added["destination"], added["channel"], added["type"], added["on"], added["off"]))
        // The list is measured and laid out by hand, so its rows are bound and their texts can be
        // read.
        rules.measure(0, 0); rules.layout(0, 0, 1000, 2000)
        assertTrue(MainScreen.texts(rules).toString(), MainScreen.texts(rules).any { it.contains("Hall") } && MainScreen.texts(rules).any { it.contains("Fan") })

        // Tapping the only row deletes the rule, both from the list and from the server's
        // operators.
        rules.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(MainScreen.waitFor { rules.adapter?.itemCount == 0 })
        assertTrue(sensor.operators.isEmpty())
    }

    @Test
    fun rulesOrderByIdFirstEitherWayRound() {
        val (first, second) = LanbezoOperator(id = 1) to LanbezoOperator(id = 2)
        // sign keeps only the direction: id 1 against 2 gives -1, and the reverse gives 1.
        assertEquals(listOf(-1, 1), listOf(first.compareTo(second), second.compareTo(first)).map { it.sign })
    }
}

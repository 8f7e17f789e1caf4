package app.ui.base

import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.recyclerview.widget.RecyclerView
import app.attr.ViewIds
import app.device.dialog.DevicesFragment
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.DemoDevice
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.MainAct
import com.brideto.ui.customviews.PowerButton
import com.brideto.ui.customviews.PowerButtonBase
import com.brideto.utils.sweetalert.SweetAlertDialog
import command.CommandSource
import common.DeviceSelector
import app.connection2.Protocol
import app.net.Hosts
import app.connection.AppPrefs
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.ui.temperature.Temperature
import com.google.gson.Gson
import org.junit.Before
import demodata.getDemoDevices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.DeviceServer
import testing.MainScreen
import testing.MainScreen.waitFor
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The device screens as the devices tab opens them: the demo devices are stored, MainAct starts,
 * and a tap on a row of the list opens DeviceFragment with the control screen of the row's type.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest {

    private lateinit var act: MainAct
    private var server: DeviceServer? = null
    private val udpPort = Hosts.udpPort
    private val httpPort = Hosts.deviceHttpPort

    /** MainAct's prompts stay in SweetAlertDialog.current, which outlives the test. */
    @Before
    fun online() {
        // A broker name that resolves: the app's server check doesn't wait a second on the main thread per retry.
        Hosts.brokerHost = "127.0.0.1"
    }

    @After
    fun forgetDialogs() {
        SweetAlertDialog.current = null
        App.isOnline = false
        server?.stop()
        AppPrefs.get(RuntimeEnvironment.getApplication()).isChildLockActive = false
        Hosts.udpPort = udpPort
        Hosts.deviceHttpPort = httpPort
    }

    private fun settle(ms: Long = 500) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun start() {
        App.database!!.deviceDao.insertAll(getDemoDevices(RuntimeEnvironment.getApplication()))
        act = MainScreen.startOnline()
        waitFor { DevicesFragment.getInstance()?.deviceList?.size == App.database!!.deviceDao.devices.size }
    }

    /** Taps the list's row of the device of this type (and this ssid) and gives the screen that opens. */
    private fun open(type: DeviceType, ssid: String? = null): BaseDeviceFragment? {
        val wanted = { device: Device -> device.type == type && (ssid == null || device.ssid == ssid) }
        waitFor { DevicesFragment.getInstance()?.deviceList?.any(wanted) == true }
        val list = DevicesFragment.getInstance()!!
        val position = list.deviceList.indexOfFirst(wanted)
        val rcl = list.requireView().findViewById<RecyclerView>(ViewIds.rcl)
        rcl.scrollToPosition(position)
        rcl.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rcl.layout(0, 0, 1080, 1920)
        rcl.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitFor { DeviceFragment.instance?.takeIf { it.isAdded && it.device?.type == type }?.baseFragment?.view != null }
        return DeviceFragment.instance?.takeIf { it.isAdded && it.device?.type == type }?.baseFragment
    }

    /** The button inside a PowerButton that takes its touches. */
    private fun PowerButton.touchable(): View = (0 until childCount).map { getChildAt(it) }.single { it is androidx.appcompat.widget.AppCompatImageButton }

    private fun close() {
        DeviceFragment.instance?.closeScreen()
        settle(1000)
    }

    @Test
    fun eachDemoDeviceOpensTheScreenOfItsType() {
        start()
        val expected = mapOf(
            DeviceType.TERMINAL_CH_1 to app.terminal.DeviceTerminalFragment::class,
            DeviceType.TERMINAL_P_CH_1 to app.terminal.DeviceTerminalFragment::class,
            DeviceType.TERMINAL_CH_2 to app.terminal2.DeviceTerminalFragment::class,
            DeviceType.TERMINAL_C_CH_4 to app.ui.terminal.DeviceTerminalFragment::class,
            DeviceType.SOCKET_CH_2 to channel.SocketChannelFragment::class,
            DeviceType.SOCKET_B_CH_2 to channel.SocketChannelFragment::class,
            DeviceType.SOCKET_CH_4 to app.ui.socket.SocketChannelFragment::class,
            DeviceType.SOCKET_B_CH_4 to app.ui.socket.SocketChannelFragment::class,
            DeviceType.COOLER_CTRL_B to app.ui.cooler.CoolerControlFragment::class,
            DeviceType.REMOTE to remote.RemoteFragment::class,
            DeviceType.CONTROL_CENTER to app.controlcenter.ControlCenterFrg::class,
            DeviceType.LANBEZO_SENSOR to app.device.tehumsensor.LanbezoSensorFragment::class,
            // No screen of the app shows the night light and the wall switch.
            DeviceType.B_PATROM to UnknownDeviceFragment::class,
            DeviceType.WALLSWITCH to UnknownDeviceFragment::class,
        )
        for ((type, screen) in expected) {
            assertEquals(type.name, screen, open(type)?.let { it::class })
            assertEquals(type.name, DevicesFragment.getInstance()!!.deviceList.first { it.type == type }.name,
                DeviceFragment.instance!!.requireView().findViewById<android.widget.TextView>(ViewIds.txtName).text.toString())
            close()
        }
    }

    @Test
    fun subButtonsOpenTheOverlaysTheyName() {
        start()
        val fm = act.supportFragmentManager
        val sensor = open(DeviceType.LANBEZO_SENSOR)!!
        sensor.requireView().findViewById<PowerButton>(ViewIds.btnOperators).performClick()
        settle()
        assertNotNull(fm.findFragmentByTag("LanbezoOperatorsFrg") as? app.lanbezo.ui.LanbezoOperatorsFragment)
        fm.popBackStackImmediate()
        sensor.requireView().findViewById<PowerButton>(ViewIds.btnStatistics).performClick()
        settle()
        assertNotNull(fm.findFragmentByTag("LanbezoStatisticsFrg") as? ui.chart.LanbezoStatisticsFragment)
        fm.popBackStackImmediate()
        close()

        val cooler = open(DeviceType.COOLER_CTRL_B)!!
        cooler.requireView().findViewById<PowerButton>(R.id.auto).touchable().performLongClick()
        settle()
        println("cooler auto: " + fm.fragments.map { it.tag + ":" + it.javaClass.name })
        assertNotNull(fm.findFragmentByTag("CoolerAutoFrg") as? app.ui.coolerauto.CoolerAutoFragment)
    }

    @Test
    fun theSelectorPagesRoundAndTheScreenFollowsTheStoredDevice() {
        start()
        val dao = App.database!!.deviceDao
        // the notification's list: the stored order
        val list = dao.devices
        val frg = open(list.first().type!!)!!.parentFragment as DeviceFragment
        frg.select(DeviceSelector.Side.LEFT, CommandSource.APP)
        assertEquals(list.last().id, frg.device?.id)
        assertEquals(app.device.tehumsensor.LanbezoSensorFragment::class, frg.baseFragment!!::class)
        frg.select(DeviceSelector.Side.RIGHT, CommandSource.APP)
        assertEquals(list.first().id, frg.device?.id)
        close()

        val terminal = open(DeviceType.TERMINAL_CH_1)!!
        val stored = dao.findById(terminal.device!!.id)!!
        stored.state = arrayOf("1")
        dao.update(stored)
        waitFor { terminal.powerButton?.getCurrentState() == PowerButtonBase.PowerState.ON }
        assertEquals(PowerButtonBase.PowerState.ON, terminal.powerButton?.getCurrentState())
        // A device deleted while its screen is open closes the screen.
        dao.delete(stored)
        waitFor { DeviceFragment.instance?.isAdded != true }
        assertEquals(false, DeviceFragment.instance?.isAdded)
    }

    @Test
    fun powerButtonSwitchesTheDemoDeviceAndTheScreenShowsIt() {
        start()
        val terminal = open(DeviceType.TERMINAL_CH_1)!!
        val button = terminal.powerButton!!
        button.performClick()
        waitFor { button.getCurrentState() == PowerButtonBase.PowerState.ON }
        println("after click 1: " + button.getCurrentState() + " " + terminal.device?.state?.toList())
        assertEquals(PowerButtonBase.PowerState.ON, button.getCurrentState())
        Thread.sleep(300)
        button.performClick()
        waitFor { button.getCurrentState() == PowerButtonBase.PowerState.OFF }
        println("after click 2: " + button.getCurrentState() + " " + terminal.device?.state?.toList())
        assertEquals(PowerButtonBase.PowerState.OFF, button.getCurrentState())
    }

    @Test
    fun pullToRefreshShowsTheStateTheDemoDeviceHasNow() {
        start()
        val socket = open(DeviceType.SOCKET_CH_4)!!
        val third = socket.requireView().findViewById<PowerButtonBase>(ViewIds.socketPowerButton3)
        // Another phone switches the third channel on.
        var answered = false
        app.net.DeviceConnector.sendCommand(act, socket.device, app.net.DeviceConnector.packet(socket.device, 1, 1, 2, 2)) { reply, _ -> answered = reply != null }
        waitFor { answered }
        assertEquals(true, answered)
        assertNotEquals(PowerButtonBase.PowerState.ON, third.getCurrentState())
        assertEquals(true, (socket.parentFragment as DeviceFragment).refresh(null))
        waitFor { third.getCurrentState() == PowerButtonBase.PowerState.ON }
        assertEquals(PowerButtonBase.PowerState.ON, third.getCurrentState())
    }

    @Test
    fun powerLongClickSetsTheSecurityModeOnTheDemoDevice() {
        start()
        // A one-channel demo has no room for the security state: a two-channel one keeps it.
        val terminal = open(DeviceType.TERMINAL_CH_2)!!
        // The demo keeps a security window, set as from another phone (its web server answers as the device named last).
        DemoDevice.activeSsid = terminal.device!!.ssid
        var seeded = false
        thread { URL("http://127.0.0.1:${DemoDevice.port}/Clock?CMD=13&f=on&u_on1=64800&u_on2=72000&u_off1=79200&u_off2=85500&c=0").readText(); seeded = true }
        waitFor { seeded }
        (terminal.powerButton as PowerButton).touchable().performLongClick()
        // The demo's UDP answer gives the address, then the dialog reads the device's timers.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(ViewIds.hours_on1) != null }
        val dialog = ShadowDialog.getLatestDialog() as SweetAlertDialog
        dialog.findViewById<View>(R.id.neutral_button)!!.performClick()
        dialog.findViewById<View>(R.id.confirm_button)!!.performClick()
        waitFor { !dialog.isShowing }
        assertEquals(act.getString(R.string.security_mode_turned_on), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    /** A LAN device of this type on the device stand-in (the demo has none), stored for the Devices tab. */
    private fun standIn(type: DeviceType, serial: String, channelCount: Int): DeviceServer {
        val device = DeviceServer(model = type.typeName, serial = serial, channelCount = channelCount, udpPort = 0).start().also { server = it }
        MainScreen.reach(device)
        App.database!!.deviceDao.insert(Device().apply {
            name = type.typeName; ssid = device.ssid; mac = device.mac; this.type = type; version = 4.2
            connIp = device.reportedIp; connType = Protocol.UDP
            channels = Channel.createDefaultChannels(type, act, 4.2)
        })
        return device
    }

    /** A cooler controller C on the stand-in, its screen open once its own state request has ended (that answer would cover a switch's); the device and its power button. */
    private fun coolerControllerCPower(serial: String): Pair<DeviceServer, PowerButtonBase> {
        start()
        val cooler = standIn(DeviceType.COOLER_CTRL_C, serial, 5)
        val power = open(DeviceType.COOLER_CTRL_C)!!.powerButton!!
        waitFor { power.getCurrentState() != PowerButtonBase.PowerState.SEC_PRG }
        return cooler to power
    }

    // Cooler controller C: its power button switches the device on, and the screen shows it.
    @Test
    fun coolerControllerCPowerButtonSwitchesTheDevice() {
        val (cooler, power) = coolerControllerCPower("15150001")
        power.performClick()
        waitFor { power.getCurrentState() == PowerButtonBase.PowerState.ON }
        assertEquals(PowerButtonBase.PowerState.ON, power.getCurrentState())
        assertEquals(1, cooler.channels[0].toInt())
        // Its fifth channel, the temperature command, is named for it and not after the auto one.
        assertEquals(act.getString(R.string.temperature), App.database!!.deviceDao.findByIp(cooler.ssid)!!.channels!![4].name)
    }

    // The app locked by the child lock: a tap on the LAN cooler's power leaves the device as it was, and the unlock button shows.
    @Test
    fun childLockKeepsAChannelButtonFromTheDevice() {
        val (cooler, power) = coolerControllerCPower("15150003")
        AppPrefs.get(act).apply { isChildLockEnabled = true; isChildLockActive = true }
        power.performClick()
        waitFor { act.findViewById<View>(R.id.fabChildLock).visibility == View.VISIBLE }
        assertEquals(0, cooler.channels[0].toInt())
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.fabChildLock).visibility)
    }

    /** The temperature overlay, once it shows the device's steps: the on and off degree pickers and the "On" button. */
    private fun temperatureOverlay(tag: String, on: Int, off: Int): Triple<NumberPicker, NumberPicker, View> {
        waitFor { act.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        val overlay = act.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        val pickers = overlay.findViewById<NumberPicker>(ViewIds.npOnDegree) to overlay.findViewById<NumberPicker>(ViewIds.npOffDegree)
        waitFor { pickers.first.value == on && pickers.second.value == off }
        assertEquals(listOf(on, off), listOf(pickers.first.value, pickers.second.value))
        return Triple(pickers.first, pickers.second, overlay.findViewById(ViewIds.btnTemperatureOn))
    }

    // The demo cooler's auto button long-pressed: the overlay shows the demo device's steps, and "On" gives it new ones.
    @Test
    fun demoCoolerAutoOverlayReadsAndSetsTheDemoDevicesSteps() {
        // The demo server answers as the demo device last named: a previous test's UDP request, tried
        // again 2.5 s on (DeviceConnector.exchange), would name its own device in the middle of this one.
        waitFor(3000) { false }
        start()
        val cooler = open(DeviceType.COOLER_CTRL_B)!!
        cooler.requireView().findViewById<PowerButton>(R.id.auto).touchable().performLongClick()
        val (on, off, save) = temperatureOverlay("CoolerAutoFrg", 30, 20)
        on.value = 33; off.value = 26
        save.performClick()
        waitFor { act.supportFragmentManager.findFragmentByTag("CoolerAutoFrg") == null }
        // Read back as from another phone (the demo server answers as the device named last).
        DemoDevice.activeSsid = cooler.device!!.ssid
        var steps: List<Int>? = null
        thread { steps = Gson().fromJson(URL("http://127.0.0.1:${DemoDevice.port}/Temperature?CMD=1").readText(), Array<Temperature>::class.java).map { it.degree } }
        waitFor { steps != null }
        assertEquals(listOf(26, 33), steps)
    }

    // Cooler controller C: its temperature area long-pressed, the overlay shows the device's steps and "On" sets new ones on it.
    @Test
    fun coolerControllerCTemperatureOverlaySetsTheDevicesSteps() {
        start()
        val device = standIn(DeviceType.COOLER_CTRL_C, "15150003", 5).apply { onDegree = 29; offDegree = 22 }
        open(DeviceType.COOLER_CTRL_C)!!.requireView().findViewById<View>(ViewIds.lytTemperature).performLongClick()
        val (on, off, save) = temperatureOverlay("TemperatureFrg", 29, 22)
        on.value = 31; off.value = 25
        save.performClick()
        waitFor { device.onDegree == 31 && device.offDegree == 25 }
        assertEquals(listOf(31, 25), listOf(device.onDegree, device.offDegree))
    }

    // Cooler controller C with its water channel on: the screen asks for the state as it opens and shows it.
    @Test
    fun coolerControllerCOpensShowingTheDevicesState() {
        start()
        standIn(DeviceType.COOLER_CTRL_C, "15150002", 5).channels[1] = 1
        val water = open(DeviceType.COOLER_CTRL_C)!!.requireView().findViewById<PowerButton>(ViewIds.powerWater)
        waitFor { water.getCurrentState() == PowerButtonBase.PowerState.ON }
        assertEquals(PowerButtonBase.PowerState.ON, water.getCurrentState())
    }

    // A 2-channel socket on the LAN: its second channel switched on elsewhere shows ON after pull-to-refresh.
    @Test
    fun pullToRefreshShowsTheStateTheLanSocketHasNow() {
        start()
        val socket = standIn(DeviceType.SOCKET_CH_2, "21420001", 2)
        val screen = open(DeviceType.SOCKET_CH_2, socket.ssid)!!
        val second = screen.requireView().findViewById<PowerButtonBase>(R.id.socketPowerBtn2)
        socket.channels[1] = 1
        assertNotEquals(PowerButtonBase.PowerState.ON, second.getCurrentState())
        assertEquals(true, (screen.parentFragment as DeviceFragment).refresh(null))
        waitFor { second.getCurrentState() == PowerButtonBase.PowerState.ON }
        assertEquals(PowerButtonBase.PowerState.ON, second.getCurrentState())
    }

    // The remote: a button press shows progress, and the key goes off again after its pulse, with no error.
    @Test
    fun remoteButtonPressShowsProgressThenOff() {
        start()
        val key = open(DeviceType.REMOTE)!!.powerButton!!
        key.performClick()
        assertEquals(PowerButtonBase.PowerState.PRG, key.getCurrentState())
        waitFor { key.getCurrentState() != PowerButtonBase.PowerState.PRG }
        assertEquals(PowerButtonBase.PowerState.OFF, key.getCurrentState())
    }

    // The 40-channel terminal (the demo has none): its screen shows 40 buttons labelled 1 to 40.
    @Test
    fun fortyChannelTerminalShowsFortyLabelledButtons() {
        start()
        App.database!!.deviceDao.insert(Device().apply {
            name = "Panel"; ssid = "ACME(${DeviceType.TERMINAL_CH_40.typeName})40400001"; mac = "a4:cf:12:00:00:40"; type = DeviceType.TERMINAL_CH_40
        })
        val buttons = open(DeviceType.TERMINAL_CH_40)!!.requireView().findViewById<ViewGroup>(ViewIds.flexButtons)
        waitFor { MainScreen.texts(buttons).size >= 40 }
        assertEquals((1..40).map { "$it" }, MainScreen.texts(buttons))
    }
}

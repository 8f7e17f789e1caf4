/*
 * Drives NotifyService, the foreground control notification, and FBMessagingService, which turns
 * server pushes into notifications, under Robolectric. The notification tests get the START intent
 * the way the app sends it, or build it directly. They then send RIGHT, LEFT, REFRESH, POWER and
 * CLOSE intents through the same ServiceController with rising start ids. Each test reads the
 * result back from the inflated RemoteViews. The power test goes online and points Hosts at
 * loopback so the demo device answers. An @After method restores those values from copies that
 * JUnit's new instance per test takes at construction.
 */
package com.brideto.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.device.dialog.DevicesFragment
import app.device.dialog.DevicesTabTest.Companion.startWithDemoDevices
import app.net.DeviceConnector
import app.net.Hosts
import app.ui.StringUtils
import app.ui.base.DeviceFragment
import androidx.appcompat.widget.SwitchCompat
import app.connection.AppPrefs
import com.brideto.App
import com.brideto.ui.app_setting.AppSettingAct
import com.brideto.ui.MainAct
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.MainScreen.settle
import testing.MainScreen.waitFor

/** The control notification as the device list starts it, and the server pushes as Firebase hands them in. */
@RunWith(RobolectricTestRunner::class)
class NotifyServiceTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Unlike a visibility filter, this collects every TextView's text, blank ones included,
     * depth-first in child order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Inflates the compact and big RemoteViews into a throwaway FrameLayout and gathers their
     * texts. A null view is skipped.
     */
    private fun Notification.texts() = listOfNotNull(contentView, bigContentView).flatMap { texts(it.apply(app, FrameLayout(app))) }

    /**
     * Opens the second device from the list. It then follows the service from its START intent
     * through paging, refresh and close.
     */
    @Test
    fun openedDeviceShowsInTheNotificationThatPagesAndCloses() {
        // Starts MainAct with the demo devices stored, so the list has at least two rows to click.
        startWithDemoDevices()
        val devices = DevicesFragment.getInstance()!!.deviceList
        val recycler = DevicesFragment.getInstance()!!.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(com.brideto.R.id.rcl)
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle(1)
        var start: Intent? = null
        // Takes started services off the shadow's queue in order, keeping the latest one whose
        // action is START. The loop stops at the end of the queue or at the first service with
        // another action. If none was START, the `!!` below fails.
        while (true) start = shadowOf(app).nextStartedService?.takeIf { it.action == "com.brideto.ACTION.START" }?.also { start = it } ?: break
        assertEquals(devices[1].uniqueId, start!!.getStringExtra("uniqueId"))

        // Start id 1. The later commands use ids 2 to 5, one per intent sent to this same service
        // instance.
        val controller = Robolectric.buildService(NotifyService::class.java, start).create().startCommand(0, 1)
        settle(1)
        val service = controller.get()
        // Reads the latest foreground notification each time, since every command can post a new
        // one.
        fun shown() = shadowOf(service).lastForegroundNotification.texts()
        waitFor { shown().contains(devices[1].name) }
        assertTrue(shown().toString(), shown().contains(devices[1].name))

        // RIGHT and LEFT page through the service's own list (the database order) and back. The `›` label names the
        // device that RIGHT shows, in the notification and on the app's open device screen.
        fun text(id: Int) = shadowOf(service).lastForegroundNotification.bigContentView.apply(app, FrameLayout(app)).findViewById<TextView>(id).text.toString()
        // The label's text without its " ›" suffix is the name of the next device.
        val named = text(com.brideto.R.id.txtNtfyRight).removeSuffix(" ›")
        controller.withIntent(Intent("com.brideto.ACTION.RIGHT")).startCommand(0, 2)
        settle(1)
        assertFalse(shown().toString(), shown().contains(devices[1].name))
        // Both names go through StringUtils.ellipsize with 0..20, because the compared label holds
        // a shortened name.
        assertEquals(named, StringUtils.ellipsize(text(com.brideto.R.id.txtNtfyName), 0..20))
        assertEquals(named, StringUtils.ellipsize(DeviceFragment.instance!!.device!!.name!!, 0..20))
        controller.withIntent(Intent("com.brideto.ACTION.LEFT")).startCommand(0, 3)
        settle(1)
        assertTrue(shown().toString(), shown().contains(devices[1].name))

        controller.withIntent(Intent("com.brideto.ACTION.REFRESH")).startCommand(0, 4)
        settle(1)
        // REFRESH leaves the service running.
        assertTrue(NotifyService.isStarted)

        // MainAct is resumed, so destroyed (read as isVisible) is false and CLOSE stops the service without exitProcess.
        assertFalse(MainAct.destroyed)
        controller.withIntent(Intent("com.brideto.ACTION.CLOSE")).startCommand(0, 5)
        // CLOSE makes the service stop itself and sets the stop-request flag. The test asserts
        // both.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(NotifyService.isStopRequested)
    }

    /**
     * Read when JUnit creates the instance, before any test here changes Hosts.
     */
    private val brokerHost = Hosts.brokerHost
    private val broadcastIp = Hosts.broadcastIp

    /** The power test's settings reach no other test of this JVM. */
    @After
    fun offline() {
        // Runs after every test, also after a failing one, so the loopback hosts and online state
        // never leak.
        App.isOnline = false
        Hosts.brokerHost = brokerHost
        Hosts.broadcastIp = broadcastIp
    }

    @Test
    fun powerButtonSwitchesTheDemoDevice() {
        // the demo answers once the app is online, to the broadcast address: here, loopback; a broker
        // host that resolves keeps the app's server check from sleeping on the main thread
        App.isOnline = true
        Hosts.broadcastIp = "127.0.0.1"
        Hosts.brokerHost = "127.0.0.1"
        // The demo rows are inserted directly, without the drawer's seeding, and the service finds
        // its device by uniqueId.
        App.database!!.deviceDao.insertAll(demodata.getDemoDevices(app))
        val device = App.database!!.deviceDao.devices.first { it.type == com.brideto.data.local.models.DeviceType.TERMINAL_CH_1 }
        // Start id 1 for the START intent; the POWER intent below uses 2.
        val controller = Robolectric.buildService(NotifyService::class.java, Intent("com.brideto.ACTION.START").putExtra("uniqueId", device.uniqueId)).create().startCommand(0, 1)
        waitFor { shadowOf(controller.get()).lastForegroundNotification?.texts()?.contains(device.name) == true }

        // the button's PendingIntent: ACTION.POWER with its position; the demo's answer is stored as the state
        controller.withIntent(Intent("com.brideto.ACTION.POWER").putExtra("position", 0)).startCommand(0, 2)
        // Reads the stored state column; a null or empty state becomes "".
        fun state() = App.database!!.deviceDao.findById(device.id)!!.state?.firstOrNull() ?: ""
        // The state is written only once the demo device's answer arrives, so the test waits for
        // it.
        waitFor { state().startsWith("1") }
        assertTrue(state(), state().startsWith("1"))
    }

    @Test
    fun settingsSwitchStartsTheNotification() {
        val act = Robolectric.buildActivity(AppSettingAct::class.java).setup().get()
        settle(1)
        val switch = act.findViewById<SwitchCompat>(com.brideto.R.id.swtBackgroundNotification)
        // The switch is unchecked first so that checking it is a real change; setChecked on an
        // already checked switch notifies no listener.
        switch.isChecked = false
        assertFalse(AppPrefs.get(act).showControlNotification)
        switch.isChecked = true
        // Checking the switch starts the service with START, and that intent is the next one the
        // shadow recorded.
        assertEquals("com.brideto.ACTION.START", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun pushesMakeTheirNotifications() {
        startWithDemoDevices()
        val device = App.database!!.deviceDao.devices.first()
        val service = Robolectric.buildService(FBMessagingService::class.java).create().get()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        service.onMessageReceived(RemoteMessage.Builder("x").addData("type", "open_link").addData("title", "News")
            .addData("body", "Read it").addData("link", "https://example.com/").build())
        // The serial comes from DeviceConnector.getSerial for the first stored device, so the push
        // refers to that device.
        service.onMessageReceived(RemoteMessage.Builder("x").addData("type", "device_state_changed")
            .addData("serial", DeviceConnector.getSerial(device)).addData("timestamp", System.currentTimeMillis().toString())
            .addData("channel", "0").addData("power", "1").build())
        settle(1)
        val shown = manager.allNotifications
        val link = shown.first { it.extras.getString(Notification.EXTRA_TITLE) == "News" }
        assertEquals("default", link.channelId)
        val state = shown.first { it.channelId == "state_change" }
        // Text and title are joined, so the device name may appear in either one.
        val text = state.extras.getCharSequence(Notification.EXTRA_TEXT).toString() + state.extras.getCharSequence(Notification.EXTRA_TITLE)
        assertTrue(text, text.contains(device.name!!))
    }
}

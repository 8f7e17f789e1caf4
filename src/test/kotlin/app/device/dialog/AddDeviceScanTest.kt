/*
 * Drives device-adding flows end to end under Robolectric against a DeviceServer running in the
 * test process, polling the database or the server until each effect shows. The scan test points
 * Hosts at the server through MainScreen.reach and puts the saved Hosts values back afterwards.
 * The other tests build DeviceSettingAct or a bare host activity, click through dialogs, and check
 * the stored Device rows, the server's control type, the started intents and the Wi-Fi manager's
 * network suggestions. Every started server is stopped in a finally block, so a failed assertion
 * does not leave it running for later tests.
 */
package app.device.dialog

import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import app.device.dialog.DevicesTabTest.Companion.startWithDemoDevices
import app.net.Hosts
import com.brideto.App
import com.brideto.R
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.app.AlertDialog
import app.devices.password.DevicePasswordFragment
import com.brideto.ui.setting.device.DeviceSettingAct
import demodata.seedDemoData
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.DeviceServer
import testing.MainScreen
import java.util.concurrent.TimeUnit
import android.app.Activity
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.devices.GetWifiChangePermissionAct
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.sweetalert.SweetAlertDialog
import com.squareup.picasso.PicassoProvider

/** Jobs on a stand-in device: the add button's scan: a device access point from the Wi-Fi scan and a device on the LAN that answers the discovery broadcast; joining a device's access point. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceScanTest {

    @Test
    fun scanStoresTheLanDeviceAndTheScannedAccessPoint() {
        val server = DeviceServer(udpPort = 0).start()
        // The three Hosts values are captured before MainScreen.reach changes them and are
        // restored in finally, so later tests in the same process don't inherit this server's
        // settings.
        val saved = Triple(Hosts.broadcastIp, Hosts.udpPort, Hosts.deviceHttpPort)
        MainScreen.reach(server)
        try {
            startWithDemoDevices()
            val app = RuntimeEnvironment.getApplication()
            // The BSSID is lower-case here, while the stored row is later matched on the
            // upper-case form, so the test also requires the scan path to upper-case the MAC.
            val ap = ScanResult().apply { SSID = "ACME(PSH213-2)87654321"; BSSID = "a4:cf:12:00:00:02"; capabilities = "[WPA2-PSK-CCMP][ESS]" }
            val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            // The host's startScan sends SCAN_RESULTS without EXTRA_RESULTS_UPDATED (a failed scan) when it holds
            // results: the results come in after the scan starts, with the system's broadcast.
            DevicesFragment.getInstance()!!.requireView().findViewById<View>(R.id.fabAddDevice).performClick()
            // Idling first lets the add button's scan start before any results exist; the results
            // are set and the update broadcast sent only after that.
            shadowOf(Looper.getMainLooper()).idle()
            wifi.setScanResults(listOf(ap))
            // EXTRA_RESULTS_UPDATED set to true marks this broadcast as a successful scan, unlike
            // the one the host's startScan sends.
            app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))

            // The LAN reply and the access point arrive by different routes, so the loop
            // alternates idling the main looper with real sleeps until two non-demo rows exist or
            // 20 s pass.
            val deadline = System.currentTimeMillis() + 20_000
            // Demo rows from startWithDemoDevices are filtered out, so only rows the scan created
            // count toward the two expected.
            fun stored() = App.database!!.deviceDao.devices.filter { !it.isDemo }
            while (stored().size < 2 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
                Thread.sleep(50)
            }
            // Throwing with the stored SSIDs makes a timeout report what the scan did store,
            // instead of failing on a bare null.
            val lan = stored().firstOrNull { it.ssid == server.ssid } ?: throw AssertionError("stored: " + stored().map { it.ssid })
            // connIp holds host and port together: the loopback address and the server's HTTP
            // port.
            assertEquals("127.0.0.1:${server.httpPort}", lan.connIp)
            assertEquals(server.mqttId, lan.mqttUsername)
            assertTrue(stored().any { it.ssid == ap.SSID && it.mac == "A4:CF:12:00:00:02" })
        } finally {
            server.stop()
            Hosts.broadcastIp = saved.first
            Hosts.udpPort = saved.second
            Hosts.deviceHttpPort = saved.third
        }
    }

    @Test
    fun wrongPasswordAsksAgainAndTheRightOneGoesOn() {
        // The server's password is set after it starts; the device row below stores "123456789"
        // instead, so the first attempt with the stored password must fail.
        val server = DeviceServer(udpPort = 0).start().apply { password = "secret" }
        try {
            val app = RuntimeEnvironment.getApplication()
            App.database!!.seedDemoData(app)
            MainScreen.waitFor { App.database!!.deviceDao.devices.isNotEmpty() }
            // A demo row is cloned and pointed at the server. Its id is cleared to 0, and the id
            // that insert returns is used from here on.
            val device = App.database!!.deviceDao.devices.first().clone().apply {
                id = 0; ssid = server.ssid; mac = server.mac; password = "123456789"; ctrlType = 0; connIp = "127.0.0.1:${server.httpPort}"
            }
            val id = App.database!!.deviceDao.insert(device).toInt()
            // The activity receives the row id and the server's base URL as extras; setup() takes
            // it through resume, so its fragments exist when they are looked up.
            val act = Robolectric.buildActivity(DeviceSettingAct::class.java,
                Intent(app, DeviceSettingAct::class.java).putExtra("id", id).putExtra("url", server.baseUrl)).setup().get()
            val screen = act.supportFragmentManager.fragments.filterIsInstance<DevicePasswordFragment>().single()
            // Selecting spinner position 1 asks to change the control type to 1, which raises the
            // AlertDialog confirmed on the following line.
            screen.requireView().findViewById<Spinner>(R.id.spinnerDevCtrlType).setSelection(1)
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            val deadline = System.currentTimeMillis() + 10_000
            // Waits until the password prompt is attached, which happens only after the wrong
            // stored password has been refused.
            while (AuthDeviceDialog.current()?.isAdded != true && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
                Thread.sleep(50)
            }
            val prompt = AuthDeviceDialog.current()!!.requireView()
            assertEquals(server.ssid, prompt.findViewById<TextView>(R.id.tvSsid).text.toString())
            prompt.findViewById<EditText>(R.id.etPassword).setText("secret")
            prompt.findViewById<View>(R.id.btnConfirm).performClick()
            // This loop shares the deadline set above, so the prompt and the control-type change
            // together have 10 s.
            while (server.ctrlType != 1 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
                Thread.sleep(50)
            }
            assertEquals(1, server.ctrlType)
        } finally {
            server.stop()
        }
    }

    // The base tab of a settings screen that the system re-created (a rotation): the control type still goes to its device.
    @Test
    fun aRecreatedBaseTabSetsTheControlType() {
        val server = DeviceServer(udpPort = 0).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The row is inserted directly, with type TERMINAL_CH_4 and the server's address,
            // rather than cloned from demo data.
            val id = App.database!!.deviceDao.insert(Device("Lamp").apply { ssid = server.ssid; password = "123456789"; connIp = "127.0.0.1:${server.httpPort}"; type = DeviceType.TERMINAL_CH_4 }).toInt()
            // recreate() destroys and rebuilds the activity after setup, as a rotation would, so
            // the DevicePasswordFragment found next is the restored one.
            val act = Robolectric.buildActivity(DeviceSettingAct::class.java,
                Intent(app, DeviceSettingAct::class.java).putExtra("id", id).putExtra("url", server.baseUrl)).setup().recreate().get()
            act.supportFragmentManager.fragments.filterIsInstance<DevicePasswordFragment>().single().requireView().findViewById<Spinner>(R.id.spinnerDevCtrlType).setSelection(1)
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The stored row is polled until its control type is 1; the server's value is read
            // once, after that.
            assertTrue(MainScreen.waitFor { App.database!!.deviceDao.findById(id)!!.ctrlType == 1 })
            assertEquals(1, server.ctrlType)
        } finally {
            server.stop()
        }
    }

    // ConnMngr's Wi-Fi permission prompt, "I allow": its screen's button opens the app's details in the system settings.
    @Test
    fun wifiChangePermissionScreenOpensTheAppsSettings() {
        // The screen's pictures load through Picasso: Android starts the manifest's providers before the app, Robolectric 4.18 leaves them out.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.brideto.com.squareup.picasso")
        // setup() takes the host through resume so ConnMngr can show a dialog on it.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ConnMngr.showWifiPermissionDialog(host)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Robolectric only records the intent and starts nothing, so the screen is built below
        // from this same intent.
        val started = shadowOf(host).nextStartedActivity
        assertEquals(GetWifiChangePermissionAct::class.java.name, started.component!!.className)
        val screen = Robolectric.buildActivity(GetWifiChangePermissionAct::class.java, started).setup().get()
        screen.findViewById<View>(R.id.btnGo).performClick()
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${screen.packageName}", settings.dataString)
        // Besides opening the app's details settings, the button finishes its own screen.
        assertTrue(screen.isFinishing)
    }

    // A scanned device access point with no password: ConnMngr's password dialog takes one, joins the access point with it and stores the device.
    @Test
    fun theAccessPointPasswordIsTakenAndTheDeviceStored() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val device = Device().apply { name = "Hall"; ssid = "ACME(PSH213-2)87654321"; mac = "A4:CF:12:00:00:02"; type = DeviceType.TERMINAL_CH_2 }
        // The inserted id is written back into device, so the later lookup by device.id finds this
        // row.
        device.id = App.database!!.deviceDao.insert(device).toInt()
        // connect() reaches this dialog only below Android 10 (the tests run on 35), so its own call is made here.
        ConnMngr.Companion::class.java.getDeclaredMethod("showDevicePasswordDialog", Activity::class.java, Device::class.java)
            .apply { isAccessible = true }.invoke(ConnMngr.Companion, host, device)
        // The dialog fills in the default password after 500 ms; the user types another.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // After a full second of idling, the 500 ms default fill has already run, so the text
        // typed next replaces it.
        val dialog = AddDeviceDialog.current()!!.requireView()
        dialog.findViewById<EditText>(R.id.etPassword).setText("hall-secret")
        dialog.findViewById<View>(R.id.btnConfirm).performClick()

        // The password is stored asynchronously, so the row is polled until it matches the typed
        // value.
        assertTrue(MainScreen.waitFor { App.database!!.deviceDao.findById(device.id)?.password == "hall-secret" })
        // single() also requires exactly one network suggestion, the one added to join the access
        // point.
        val joined = (RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager).networkSuggestions.single()
        assertEquals(listOf(device.ssid, "hall-secret"), listOf(joined.ssid, joined.passphrase))
    }
}

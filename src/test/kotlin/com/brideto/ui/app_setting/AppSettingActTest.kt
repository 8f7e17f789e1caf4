/*
 * Robolectric tests that open AppSettingAct the way MainAct's drawer does, then check its child
 * lock, battery rows, connection debugger, export and import, connection type and clear-data
 * actions through AppPrefs, the device database and the intents the screen starts. Every activity
 * controller a test builds is added to controllers, so close() can destroy them newest first.
 * close() also resets the shared prefs and default locale that tests change. Helpers draw patterns
 * by feeding synthetic MotionEvents to PatternLockView and poll with settle() until an
 * asynchronous result appears. The debugger test points the global Hosts values at loopback and
 * restores them in a finally block.
 */
package com.brideto.ui.app_setting

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.childlock.ChildLockDialog
import app.connection.AppPrefs
import app.mqtt.MqttManager
import app.net.Hosts
import app.ui.openPreferences
import app.update.UpdateAppDialog
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.MainAct
import com.brideto.ui.settle
import com.brideto.ui.startMain
import com.brideto.utils.sweetalert.SweetAlertDialog
import com.itsxtt.patternlock.PatternLockView
import java.io.File
import java.util.Locale
import kotlin.math.min
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import server.DeviceServer
import server.SharedVendorApi
import server.VendorApiServer

@RunWith(RobolectricTestRunner::class)
class AppSettingActTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every controller a test starts, in start order. close() walks it reversed, so the settings
     * screen goes down before the MainAct that launched it.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun close() {
        // runCatching lets one controller that fails to pause, stop or destroy (for example one
        // already destroyed by recreate) skip without blocking the rest or the pref resets below.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        settle()
        // Puts back the defaults the other tests assume: English, US locale, child lock disabled
        // and inactive, connection type 0.
        AppPrefs.get(app).appLang = "en"
        Locale.setDefault(Locale.US)
        AppPrefs.get(app).isChildLockEnabled = false
        AppPrefs.get(app).isChildLockActive = false
        AppPrefs.get(app).connectionType = 0
    }

    /** The settings screen as MainAct's drawer opens it. */
    private fun openSettings(): AppSettingAct {
        // The MainAct controller is recorded first, so it is destroyed last.
        val main = startMain().also { controllers += it }
        main.get().findViewById<View>(R.id.itmSetting).performClick()
        settle()
        // Reads the intent MainAct started for the settings item and builds AppSettingAct from it,
        // so the screen gets whatever extras MainAct put in it.
        val intent = shadowOf(main.get()).nextStartedActivity
        val c = Robolectric.buildActivity(AppSettingAct::class.java, intent).setup()
        settle()
        return c.also { controllers += it }.get()
    }

    /**
     * Polls the condition, calling settle(50) between checks, until it holds or ms (10 s by
     * default) has passed. The final assertTrue re-evaluates the condition, so a timeout fails the
     * test.
     */
    private fun waitFor(ms: Long = 10000, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < until) settle(50)
        assertTrue(condition())
    }

    /**
     * Delivers one event straight to onTouchEvent, skipping dispatch and interception, with down
     * time and event time both set to now and no meta state.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    /** Draws the cells (0..8, row by row) on the pattern view. */
    private fun PatternLockView.draw(vararg cells: Int) {
        // The grid is taken as a square of side min(width, height), centred in the view, with
        // three cells per side. For example, with width 300 and height 600, size is 100; cell 4 is
        // then at x = 0 + 100 × 1.5 = 150 and y = 150 + 100 × 1.5 = 300.
        val size = min(width, height) / 3f
        fun x(id: Int) = (width - size * 3) / 2 + size * (id % 3 + 0.5f)
        fun y(id: Int) = (height - size * 3) / 2 + size * (id / 3 + 0.5f)
        // DOWN on the first cell, a MOVE over every listed cell (the first included), then UP on
        // the last. cells must not be empty, or cells[0] throws.
        touch(this, MotionEvent.ACTION_DOWN, x(cells[0]), y(cells[0]))
        cells.forEach { touch(this, MotionEvent.ACTION_MOVE, x(it), y(it)) }
        touch(this, MotionEvent.ACTION_UP, x(cells.last()), y(cells.last()))
        settle(100)
    }

    /**
     * Looked up again on each call instead of cached, so every step acts on whichever
     * ChildLockDialog is current then. It throws if none is showing.
     */
    private fun lockDialog() = ChildLockDialog.current!!.requireView()

    /** The prefs, with a child lock set (pattern 0-4-8) and on. */
    private fun locked() = AppPrefs.get(app).apply {
        // The stored pattern is the diagonal 0-4-8. The tests below draw other patterns when they
        // need a wrong one.
        setChildLockPattern(arrayListOf(0, 4, 8))
        isChildLockEnabled = true
        isChildLockActive = true
    }

    // The switch sets a pattern (drawn twice), then a wrong pattern can't disable it and the right one does.
    @Test
    fun childLockIsSetCheckedAndDisabled() {
        val settings = openSettings()
        val switch = settings.findViewById<SwitchCompat>(R.id.swtChildLock)
        // Checking the switch opens the lock dialog to set a pattern instead of turning the lock
        // on at once.
        switch.isChecked = true
        settle()
        // The same four-cell pattern is drawn twice. btnAction is pressed after each drawing: the
        // first press moves to the confirmation step, the second saves.
        lockDialog().findViewById<PatternLockView>(R.id.patternLockView).draw(0, 1, 2, 5)
        lockDialog().findViewById<View>(R.id.btnAction).performClick()
        lockDialog().findViewById<PatternLockView>(R.id.patternLockView).draw(0, 1, 2, 5)
        lockDialog().findViewById<View>(R.id.btnAction).performClick()
        settle()
        assertTrue(AppPrefs.get(app).isChildLockFullyActive)
        assertTrue(switch.isChecked)

        // Unchecking asks for the stored pattern before anything is turned off.
        switch.isChecked = false
        settle()
        // 0-3-6 is not the pattern set above, so the lock must stay fully active.
        lockDialog().findViewById<PatternLockView>(R.id.patternLockView).draw(0, 3, 6)
        assertTrue(AppPrefs.get(app).isChildLockFullyActive)
        // The right pattern turns the lock off by itself, with no btnAction press, and the switch
        // follows.
        lockDialog().findViewById<PatternLockView>(R.id.patternLockView).draw(0, 1, 2, 5)
        settle()
        assertFalse(AppPrefs.get(app).isChildLockEnabled)
        assertFalse(switch.isChecked)
    }

    // The disable dialog, re-created by a rotation, still only closes: the lock stays on.
    @Test
    fun aRotatedDisableDialogLeavesTheLockOnWhenClosed() {
        val prefs = locked()
        // Unchecking the switch with the lock on opens the disable dialog.
        openSettings().findViewById<SwitchCompat>(R.id.swtChildLock).isChecked = false
        settle()
        // Recreates the settings screen, the last controller added. The dialog fragment comes back
        // and is found by its tag.
        val settings = controllers.last().recreate().get() as AppSettingAct
        settle()
        (settings.supportFragmentManager.findFragmentByTag("ChildLockDialog") as ChildLockDialog).requireView().findViewById<View>(R.id.btnAction).performClick()
        settle()
        assertTrue(prefs.isChildLockFullyActive)
    }

    // MainAct's unlock button: after two wrong patterns "forgot" asks a product; a wrong answer is
    // refused, the right one turns the lock off.
    @Test
    fun forgottenPatternIsReplacedByTheQuiz() {
        val prefs = locked()
        // With the lock active, MainAct shows fabChildLock, which opens the unlock dialog.
        val main = startMain().also { controllers += it }.get()
        main.findViewById<View>(R.id.fabChildLock).performClick()
        settle()
        // 0-1-2 differs from the stored 0-4-8. Two wrong tries are drawn before "forgot" is
        // expected to be visible.
        lockDialog().findViewById<PatternLockView>(R.id.patternLockView).draw(0, 1, 2)
        lockDialog().findViewById<PatternLockView>(R.id.patternLockView).draw(0, 1, 2)
        val forgot = lockDialog().findViewById<TextView>(R.id.txtForgot)
        assertEquals(View.VISIBLE, forgot.visibility)
        forgot.performClick()
        settle()
        val quiz = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Reads the two factors around "×" in the quiz message. For example, "7 × 8" gives a = 7
        // and b = 8, and the right answer is 56.
        val (a, b) = Regex("(\\d+) × (\\d+)").find(quiz.findViewById<TextView>(android.R.id.message)!!.text)!!.destructured
        // Takes the field by the platform edit id if the dialog uses it, and otherwise the first
        // EditText in the dialog's view tree.
        val answer = quiz.findViewById<android.widget.EditText>(android.R.id.edit) ?: findEdit(quiz.window!!.decorView)!!
        // Product plus one (57 in the example) is wrong, so the positive button must leave the
        // lock enabled.
        answer.setText(((a.toInt() * b.toInt()) + 1).toString())
        quiz.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(prefs.isChildLockEnabled)
        answer.setText((a.toInt() * b.toInt()).toString())
        quiz.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(prefs.isChildLockEnabled || prefs.isChildLockActive)
    }

    /**
     * Depth-first, pre-order search that returns the first EditText found, or null when the tree
     * has none.
     */
    private fun findEdit(view: View): android.widget.EditText? = when (view) {
        is android.widget.EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    // The battery rows: the system's "ignore optimizations" request, and the maker's autostart manager.
    @Test
    fun batteryPromptsOpenTheSystemAndMakerSettings() {
        // The shadow PowerManager reports the app as not exempt from battery optimizations; the
        // test then expects the optimization row to be visible.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        // A manufacturer's autostart activity is registered with the shadow package manager, so it
        // can be resolved; the test then expects the autostart row to be visible and to start that
        // component.
        val maker = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(maker)
        val settings = openSettings()
        val optimization = settings.findViewById<View>(R.id.rlBatteryOpt)
        assertEquals(View.VISIBLE, optimization.visibility)
        optimization.performClick()
        val request = shadowOf(settings).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request names this app through a "package:" data URI.
        assertEquals("package:${app.packageName}", request.dataString)

        val autostart = settings.findViewById<View>(R.id.rlAutoStart)
        assertEquals(View.VISIBLE, autostart.visibility)
        autostart.performClick()
        assertEquals(maker, shadowOf(settings).nextStartedActivity.component)
        // Opening the autostart settings also stores the battery_settings_opened flag in the app's
        // "PEK" preferences.
        assertTrue(app.openPreferences("PEK").getBoolean("battery_settings_opened", false))
    }

    // The debugger runs its checks against this machine only: UDP sweep and broadcasts answered by
    // a stand-in device, the sites by the vendor stand-in.
    @Test
    fun connectionDebuggerRunsItsChecksOnLoopback() {
        // Port 0 lets the system choose a free UDP port. The real port is read back from
        // device.udpPort below.
        val device = DeviceServer(udpPort = 0).start()
        // Saved in a fixed order. The indices in the finally block must match this list, or the
        // wrong globals get restored.
        val saved = listOf(Hosts.udpPort, Hosts.broadcastIp, Hosts.subnetBroadcastIp, Hosts.serverIp, Hosts.serverName, Hosts.debugSites, Hosts.localIp)
        try {
            Hosts.udpPort = device.udpPort
            Hosts.localIp = "127.0.0.1"
            Hosts.broadcastIp = "127.0.0.1"
            Hosts.subnetBroadcastIp = "127.0.0.1"
            Hosts.serverIp = "127.0.0.1"
            Hosts.serverName = "127.0.0.1"
            // Seven site checks, all pointed at the update endpoint of the shared vendor server.
            Hosts.debugSites = List(7) { SharedVendorApi.server.baseUrl + "/app/api/v5/CheckAppUpdate.php" }
            val settings = openSettings()
            settings.findViewById<View>(R.id.btnAdvancedSettings).performClick()
            settings.findViewById<View>(R.id.rlMqttDebug).performClick()
            settle()
            val dialog = settings.supportFragmentManager.findFragmentByTag("MqttDebugDialog")!!.requireView()
            // The dialog's thirteen check titles, in index order. A title starts with ✅ or ❌ once
            // its check has finished.
            val titles = listOf(R.id.title0, R.id.title1, R.id.title2, R.id.title3, R.id.title4, R.id.title5, R.id.title6,
                R.id.title7, R.id.title8, R.id.title9, R.id.title10, R.id.title11, R.id.title12).map { dialog.findViewById<TextView>(it) }
            // Waits, up to 20 s, until every check has finished. Checks 3, 4 and 5 only have to
            // finish; all the others listed below must pass.
            waitFor(20000) { titles.all { it.text.startsWith("✅") || it.text.startsWith("❌") } }
            (listOf(0, 1, 2) + (6..12)).forEach { assertTrue("check $it: ${titles[it].text}", titles[it].text.startsWith("✅")) }
        } finally {
            device.stop()
            Hosts.udpPort = saved[0] as Int
            Hosts.broadcastIp = saved[1] as String
            Hosts.subnetBroadcastIp = saved[2] as String
            Hosts.serverIp = saved[3] as String
            Hosts.serverName = saved[4] as String
            @Suppress("UNCHECKED_CAST")
            Hosts.debugSites = saved[5] as List<String>
            // localIp is nullable, so it is restored as String?.
            Hosts.localIp = saved[6] as String?
        }
    }

    // Export writes the devices to the picked file and shows its check icon; after the devices are
    // deleted, importing that file brings them back.
    @Test
    fun exportedDevicesComeBackByImport() {
        // One device in the database, so the exported file has content to bring back.
        App.database!!.deviceDao.insert(Device("Lamp").apply { ssid = "Lamp-4821"; type = DeviceType.TERMINAL_CH_4; version = 2.0 })
        val settings = openSettings()
        // This intent stands in for the document picker's result. Its data is a file in the cache
        // directory.
        val file = Intent().setData(Uri.fromFile(File(app.cacheDir, "backup.pek")))
        settings.findViewById<View>(R.id.rlExportData).performClick()
        // The export row starts an activity for result. Feeding that intent back with RESULT_OK
        // and the file URI makes the screen write to the file.
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, file)
        val icon = settings.findViewById<ImageView>(R.id.imgvExportData)
        // The write happens asynchronously, so the check icon is polled for.
        waitFor { icon.visibility == View.VISIBLE }
        assertEquals(R.drawable.ic_check_black_24dp, shadowOf(icon.drawable).createdFromResId)

        val dao = App.database!!.deviceDao
        // Snapshot of the exported SSIDs, sorted so the later comparison does not depend on row
        // order.
        val exported = dao.devices.map { it.ssid }.sortedBy { it }
        dao.deleteList(dao.devices)
        assertTrue(dao.devices.isEmpty())
        settings.findViewById<View>(R.id.rlImportData).performClick()
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, file)
        // Import is also asynchronous. The wait ends once the same sorted SSID list is back in the
        // database.
        waitFor { dao.devices.map { it.ssid }.sortedBy { it } == exported }
        assertTrue(dao.devices.any { it.ssid == "Lamp-4821" && it.name == "Lamp" })
    }

    // The connection-type toggle stores its type (SSL 2, WSS 4), and the broker address follows it.
    @Test
    fun connectionTypeToggleChoosesTheBrokerAddress() {
        val settings = openSettings()
        // The language spinner's preselection is no pick: the screen stays open.
        assertFalse(settings.isFinishing)
        settings.findViewById<View>(R.id.btnAdvancedSettings).performClick()
        settings.findViewById<View>(R.id.tbConnectionTypeSsl).performClick()
        assertEquals(2, AppPrefs.get(app).connectionType)
        assertEquals("ssl://${Hosts.brokerHost}:8883", MqttManager.getServerUri(app))
        settings.findViewById<View>(R.id.tbConnectionTypeWss).performClick()
        assertEquals(4, AppPrefs.get(app).connectionType)
        assertEquals("wss://${Hosts.brokerHost}:8084", MqttManager.getServerUri(app))
    }

    // "Clear app data", confirmed, deletes the devices and starts the app again from MainAct.
    @Test
    fun clearAppDataDeletesTheDevicesAndRestarts() {
        App.database!!.deviceDao.insert(Device("Lamp").apply { ssid = "Lamp-4821"; type = DeviceType.TERMINAL_CH_4; version = 2.0 })
        val settings = openSettings()
        settings.findViewById<View>(R.id.rlClearAppData).performClick()
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(emptyList<String>(), App.database!!.deviceDao.devices.map { it.ssid })
        // After clearing, the screen starts MainAct and the process kill is recorded by
        // ShadowProcess.
        assertEquals(MainAct::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}

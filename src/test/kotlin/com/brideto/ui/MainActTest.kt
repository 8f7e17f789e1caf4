package com.brideto.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.connection.AppPrefs
import app.device.dialog.DevicesFragment
import app.device.dialog.DevicesTabFrg
import app.net.Hosts
import app.remote.AppApiHolder
import app.ui.base.DeviceFragment
import changelog.ChangelogDialog
import com.brideto.App
import com.brideto.R
import com.brideto.ui.app_setting.AppSettingAct
import demodata.seedDemoData
import events.AppEvent
import java.util.concurrent.TimeUnit
import nl.joery.animatedbottombar.AnimatedBottomBar
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import server.DeviceServer
import testing.MainScreen
import timers.TimersTabFrg

internal fun settle(ms: Long = 1000) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** The tab fragments are kept in statics; a new test's MainAct gets new ones, as after a process start. */
internal fun resetMainStatics() {
    DevicesTabFrg.instance = null
    TimersTabFrg.instance = null
    DevicesFragment.setInstance(null)
    DeviceFragment.instance = null
}

/** MainAct from the launcher past the first run's steps (language and "what's new" seen, the demo devices stored), splash gone. */
internal fun startMain(): ActivityController<MainAct> {
    resetMainStatics()
    val app = RuntimeEnvironment.getApplication()
    AppPrefs.get(app).frgLangShown = true
    App.database!!.seedDemoData(app)
    val controller = Robolectric.buildActivity(MainAct::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    settle()
    // The changelog step takes the app's background work, which runs in real time: closes the changelog when it shows, until the list is there.
    MainScreen.waitFor {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.dismiss()
        DevicesFragment.getInstance() != null
    }
    settle(3000)
    return controller
}

@RunWith(RobolectricTestRunner::class)
class MainActTest {

    private var controller: ActivityController<MainAct>? = null

    @Before
    fun reset() = resetMainStatics()

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        settle()
    }

    // The first run's language pick after a rotation: the intro the system restored hands the pick
    // to the main screen, which closes it.
    @Test
    fun aRotatedIntroHandsThePickOn() {
        val app = RuntimeEnvironment.getApplication()
        AppPrefs.get(app).frgLangShown = false
        controller = Robolectric.buildActivity(MainAct::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        settle()
        controller!!.recreate()
        settle()
        controller!!.get().findViewById<View>(R.id.btnLangEn).performClick()
        settle()
        assertNull(controller!!.get().supportFragmentManager.findFragmentByTag("IntroFrg"))
    }

    // Each drawer item does what it names.
    @Test
    fun drawerItemsOpenWhatTheyName() {
        controller = startMain()
        val act = controller!!.get()
        val shadow = shadowOf(act)
        fun click(id: Int): Intent? {
            act.findViewById<View>(id).performClick()
            settle()
            return shadow.nextStartedActivity
        }
        assertEquals(AppSettingAct::class.java.name, click(R.id.itmSetting)!!.component!!.className)
        assertEquals(AppApiHolder.privacyUrl, click(R.id.itmPrivacy)!!.dataString)
        assertEquals("https://smart-home.example", click(R.id.itmAboutUs)!!.dataString)
        assertEquals(Intent.ACTION_DIAL, click(R.id.itmContactUs)!!.action)
        val share = click(R.id.itmShareApp)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://smart-home.example"))

        click(R.id.itmChangelog)
        val changelog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(changelog.isShowing)
        changelog.dismiss()

        App.database!!.deviceDao.deleteAll()
        click(R.id.itmDemo)
        val demos = App.database!!.deviceDao.devices
        assertTrue(demos.isNotEmpty() && demos.all { it.isDemo })

        click(R.id.itmExit)
        assertTrue(act.isFinishing)
    }

    // The bottom bar switches Devices and Timers; back from Timers returns to Devices, and back
    // on Devices asks for a second press before closing.
    @Test
    fun bottomBarSwitchesTabsAndBackReturnsToDevices() {
        controller = startMain()
        val act = controller!!.get()
        val bar = act.findViewById<AnimatedBottomBar>(R.id.bottombar)
        bar.selectTabAt(act.getSecondTab())
        settle()
        assertFalse(TimersTabFrg.getOrCreate().isDetached)
        assertTrue(DevicesTabFrg.getOrCreate().isDetached)

        act.onBackPressed()
        settle()
        assertEquals(act.getFirstTab(), bar.selectedIndex)
        assertFalse(DevicesTabFrg.getOrCreate().isDetached)
        assertTrue(TimersTabFrg.getOrCreate().isDetached)

        act.onBackPressed()
        assertFalse(act.isFinishing)
        assertEquals(act.getString(R.string.click_more_to_exit), ShadowToast.getTextOfLatestToast())
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }

    // With touch exploration on, a tab change speaks the tab's name and then shuts its speech engine down.
    @Test
    fun aTabChangeSpeaksItsNameAndReleasesTheSpeechEngine() {
        controller = startMain()
        val act = controller!!.get()
        shadowOf(act.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).setTouchExplorationEnabled(true)
        act.findViewById<AnimatedBottomBar>(R.id.bottombar).selectTabAt(act.getSecondTab())
        settle()
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        settle()
        assertEquals("timers tab", speech.lastSpokenText)
        assertTrue(speech.isShutdown)
    }

    // Back on an open device screen closes that screen and keeps the app open.
    @Test
    fun backClosesTheOpenDeviceScreen() {
        controller = startMain()
        val act = controller!!.get()
        // The list loads the seeded devices in the background, in real time.
        MainScreen.waitFor(5000) { DevicesFragment.getInstance()!!.deviceCount > 0 }
        DevicesFragment.getInstance()!!.openCurrentDevice()
        settle()
        val tab = DevicesTabFrg.getOrCreate().childFragmentManager
        assertNotNull(tab.findFragmentByTag("DeviceFrg"))

        act.onBackPressed()
        settle()
        assertNull(tab.findFragmentByTag("DeviceFrg"))
        assertFalse(ShadowToast.showedToast(act.getString(R.string.click_more_to_exit)))
        assertFalse(act.isFinishing)
    }

    // Deep links: a shared backup link adds its device; a login link stores the account.
    @Test
    fun deepLinksImportABackupAndStoreTheLogin() {
        controller = startMain()
        val act = controller!!.get()
        val dao = App.database!!.deviceDao
        val device = dao.devices.first()
        // A link as the app makes it with its own server's address.
        val server = app.net.Hosts.appApiUrl
        app.net.Hosts.appApiUrl = "https://vendor.example"
        val link = app.net.BackupLinks.createLink(device, false)
        app.net.Hosts.appApiUrl = server
        dao.deleteAll()
        val view = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))
        assertEquals(act.componentName, act.packageManager.resolveActivity(view.setPackage(act.packageName), 0)?.activityInfo?.let { android.content.ComponentName(it.packageName, it.name) })

        controller!!.newIntent(view)
        settle()
        assertEquals(listOf(device.ssid), dao.devices.map { it.ssid })

        controller!!.newIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("brideto://app/login?username=user1&password=pass1")))
        val until = System.currentTimeMillis() + 5000
        while (com.brideto.utils.connection.mqtt.MqttOwner(act).username != "user1" && System.currentTimeMillis() < until) settle(100)
        assertEquals("user1", com.brideto.utils.connection.mqtt.MqttOwner(act).username)
    }

    // The phone on a device's own access point (Wi-Fi, the device stand-in at Hosts.deviceIp): the
    // network change reads the device's network and MQTT pages and stores it with its MQTT login.
    @Test
    fun joiningADevicesAccessPointStoresTheDeviceWithItsMqttLogin() {
        val app = RuntimeEnvironment.getApplication()
        val device = DeviceServer(udpPort = 0).start()
        val saved = Triple(Hosts.deviceIp, Hosts.deviceHttpPort, Hosts.brokerHost)
        try {
            Hosts.deviceIp = "127.0.0.1"
            // A broker name that resolves: the app's server check doesn't wait on the main thread.
            Hosts.brokerHost = "127.0.0.1"
            Hosts.deviceHttpPort = device.httpPort
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
            connectivity.allNetworks.forEach { shadowOf(connectivity).setNetworkCapabilities(it, wifi) }
            shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(device.ssid) })
            controller = startMain()
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.allNetworks.first()) }
            MainScreen.waitFor { App.database!!.deviceDao.devices.any { it.mqttUsername == device.mqttId } }
            val stored = App.database!!.deviceDao.devices.single { it.mqttUsername == device.mqttId }
            assertEquals(listOf(device.mac.uppercase(), device.mqttPassword), listOf(stored.mac, stored.mqttPassword))
        } finally {
            device.stop()
            Hosts.deviceIp = saved.first
            Hosts.deviceHttpPort = saved.second
            Hosts.brokerHost = saved.third
        }
    }

    // The child lock: while locked the drawer stays shut and the unlock button shows on
    // APP_IS_LOCKED; unlocking lasts until the app goes to the background.
    @Test
    fun childLockBlocksTheDrawerAndComesBackWhenTheAppLeaves() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = AppPrefs.get(app)
        prefs.isChildLockEnabled = true
        prefs.isChildLockActive = true
        controller = startMain()
        val act = controller!!.get()
        act.findViewById<View>(R.id.imgbMenu).performClick()
        settle()
        assertFalse(act.drawerLayout!!.isDrawerOpen(act.findViewById<View>(R.id.scvMenu)))
        EventBus.getDefault().post(AppEvent.APP_IS_LOCKED)
        settle(200)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.fabChildLock).visibility)

        prefs.isChildLockActive = false
        (app as App).onStop(androidx.lifecycle.ProcessLifecycleOwner.get())
        assertTrue(prefs.isChildLockFullyActive)
        prefs.isChildLockEnabled = false
        prefs.isChildLockActive = false
    }
}

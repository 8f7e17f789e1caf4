/*
 * Robolectric tests that open SettingAct with the intent the device screen's Edit item produces,
 * then drive its actions and child screens (device settings, network, firmware upgrade, modems,
 * remote users). The device they talk to is a DeviceServer on loopback. Each test checks both the
 * server's state and the Device row stored in the database, through storedId, which
 * openedFromDeviceScreen sets and storedDevice reads. The screens do their work off the main
 * thread, so waitFor alternates sleeps with main-looper idling for up to 20 s. One VendorApiServer
 * in the companion serves firmware lookups for the whole JVM.
 */
package com.brideto.ui.setting

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.ui.base.DeviceFragment
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.setting.device.DeviceSettingAct
import com.brideto.ui.setting.network.NetworkAct
import com.brideto.utils.sweetalert.SweetAlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.DeviceServer
import testing.MainScreen
import app.modem.ModemAdapter
import app.modem.AddModemDialog
import server.VendorApiServer
import app.net.Hosts
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brideto.ui.device_upgrade.DeviceUpgradeAct
import device.upgrade.UpgradeState
import java.util.concurrent.TimeUnit
import android.Manifest
import android.net.Uri
import device.upgrade.DeviceUpgrade
import java.io.ByteArrayInputStream
import java.net.Socket
import org.robolectric.RuntimeEnvironment
import com.brideto.ui.setting.remote.RemoteAct
import app.remote.task.AddButtonDialog
import ui.remote.RemoteUserAdapter
import android.widget.CheckBox
import com.google.android.material.tabs.TabLayout
import netinfo.StaticIpFragment
import org.robolectric.shadows.ShadowToast
import iconselector.IconSelectorDialog

/** The device's settings, opened as the device screen opens them: its options popup, "Edit". */
@RunWith(RobolectricTestRunner::class)
class SettingActTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server. Port 0 picks a
     * free UDP port.
     */
    private val server = DeviceServer(udpPort = 0).start()

    @After
    fun stop() {
        // Swallows an exception from stop(), for example when a test has already stopped the
        // server itself.
        runCatching { server.stop() }
    }

    /** A stored device on the stand-in; the device screen's Edit item gives SettingAct's intent. */
    private fun openedFromDeviceScreen(): Pair<Device, Intent> {
        // The device points at the server's HTTP port on loopback and has two channels, A and B,
        // which the rename test checks.
        val device = Device("Lamp").apply {
            ssid = server.ssid; connIp = "127.0.0.1:${server.httpPort}"
            type = DeviceType.TERMINAL_CH_4; version = 2.0; channels = arrayOf(Channel(0, name = "A"), Channel(1, name = "B"))
        }
        // insert returns the new row id. It is written back so the intent and storedDevice() refer
        // to the same row.
        device.id = App.database!!.deviceDao.insert(device).toInt()
        storedId = device.id
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val screen = DeviceFragment.newInstance(device, true)
        // commitNow creates the fragment's view synchronously, so its options popup can be used on
        // the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        screen.optionsPopup.getContentView().findViewById<View>(R.id.itmEdit).performClick()
        val started = shadowOf(host).nextStartedActivityForResult
        // The Edit item starts SettingAct for result with this request code. Its intent is what
        // the tests build SettingAct from.
        assertEquals(1998, started.requestCode)
        return device to started.intent
    }

    /**
     * SettingAct from the device screen, then the child screen that one of its buttons starts;
     * recreated: as the system re-creates it after a rotation.
     */
    private fun <T : Activity> child(button: Int, type: Class<T>, recreated: Boolean = false): T {
        // A fresh device and SettingAct on each call. The clicked button must start exactly type,
        // or the class-name assertion fails.
        val settings = Robolectric.buildActivity(SettingAct::class.java, openedFromDeviceScreen().second).setup().get()
        settings.findViewById<View>(button).performClick()
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(type.name, started.component!!.className)
        // recreated runs the setup activity through recreate(), as a rotation would.
        return Robolectric.buildActivity(type, started).setup().let { if (recreated) it.recreate() else it }.get()
    }

    /**
     * 0 until openedFromDeviceScreen stores a device. storedDevice() must not be called before
     * that.
     */
    private var storedId = 0

    /**
     * The !! throws once the row has been deleted, so the factory-reset test uses findById
     * directly.
     */
    private fun storedDevice() = App.database!!.deviceDao.findById(storedId)!!

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Sleeping gives the screens' background threads time to run; idling the main looper for
        // 500 ms delivers what they posted back.
        while (!what() && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        }
        // The condition is checked once more, so a timeout fails with an assertion.
        assertTrue(what())
    }

    /**
     * Assumes the click shows a SweetAlertDialog synchronously, then confirms it with its positive
     * button.
     */
    private fun confirm(act: Activity, button: Int) {
        act.findViewById<View>(button).performClick()
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun deviceInfoIsReadAndTheApStateStored() {
        // The server reports AP mode 2, which must end up in the shared info and in the stored
        // device.
        server.apMode = 2
        // An earlier test's screen was never destroyed, so its shared info is cleared as onDestroy would.
        SettingAct.setInfo(null)
        SettingAct.setExtra(null)
        val (device, intent) = openedFromDeviceScreen()
        val act = Robolectric.buildActivity(SettingAct::class.java, intent).setup().get()
        // The extra is set once the device's answers are in, so its presence marks the end of
        // loading.
        waitFor { SettingAct.getExtra() != null }
        assertEquals(2, SettingAct.getInfo()!!.getInt("ApState"))
        assertEquals(server.ssid, SettingAct.getExtra()!!.getString("APSSID"))
        assertEquals(2, App.database!!.deviceDao.findById(device.id)!!.apState)
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
    }

    @Test
    fun restartClosesTheScreen() {
        val (_, intent) = openedFromDeviceScreen()
        val act = Robolectric.buildActivity(SettingAct::class.java, intent).setup().get()
        confirm(act, R.id.btnRestart)
        waitFor { act.isFinishing }
    }

    @Test
    fun factoryResetDeletesTheDeviceAndTellsTheMainScreen() {
        // A modem is set on the server, so the reset can be seen to clear it.
        server.modems.add("Home")
        val (device, intent) = openedFromDeviceScreen()
        val act = Robolectric.buildActivity(SettingAct::class.java, intent).setup().get()
        confirm(act, R.id.btnRestore)
        waitFor { act.isFinishing }
        assertNull(App.database!!.deviceDao.findById(device.id))
        assertTrue(server.modems.isEmpty())
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        // The result intent carries restore_device = true.
        assertTrue(shadowOf(act).resultIntent.getBooleanExtra("restore_device", false))
    }

    @Test
    fun aFactoryResetTheDeviceDoesNotAnswerKeepsTheDeviceAndOffersARetry() {
        val (device, intent) = openedFromDeviceScreen()
        val act = Robolectric.buildActivity(SettingAct::class.java, intent).setup().get()
        // The server is stopped before confirming, so the reset request gets no answer.
        server.stop()
        confirm(act, R.id.btnRestore)
        // On failure the same dialog's positive button becomes visible again, labelled retry. The
        // screen stays open and the row stays stored.
        val retry = (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        waitFor { retry.visibility == View.VISIBLE }
        assertEquals(act.getString(R.string.retry), retry.text.toString())
        assertFalse(act.isFinishing)
        assertEquals(device.id, App.database!!.deviceDao.findById(device.id)!!.id)
    }

    @Test
    fun devicePasswordIsChangedAndAWrongOneRefused() {
        val act = child(R.id.btnBase, DeviceSettingAct::class.java)
        val save = act.findViewById<View>(R.id.btnSavePassword)
        // Save is disabled while the request runs and enabled again once it ends, whatever the
        // outcome. That re-enabling is the wait condition.
        fun change(current: String) {
            act.findViewById<EditText>(R.id.etCurrentPassword).setText(current)
            act.findViewById<EditText>(R.id.etNewPassword).setText("4321")
            act.findViewById<EditText>(R.id.etConfirmPassword).setText("4321")
            save.performClick()
            assertFalse(save.isEnabled)
            waitFor { save.isEnabled }
        }
        // A wrong current password leaves the server's password unchanged.
        change("wrong")
        assertEquals("123456789", server.password)
        // The right current password changes it on the server and in the stored row.
        change("123456789")
        assertEquals("4321", server.password)
        assertEquals("4321", storedDevice().password)
    }

    // On a settings screen that the system re-created (a rotation), the password tab still reaches and stores its device.
    @Test
    fun aRecreatedPasswordTabChangesThePassword() {
        val act = child(R.id.btnBase, DeviceSettingAct::class.java, recreated = true)
        act.findViewById<EditText>(R.id.etCurrentPassword).setText("123456789")
        act.findViewById<EditText>(R.id.etNewPassword).setText("4321")
        act.findViewById<EditText>(R.id.etConfirmPassword).setText("4321")
        act.findViewById<View>(R.id.btnSavePassword).performClick()
        waitFor { storedDevice().password == "4321" }
        assertEquals("4321", server.password)
    }

    @Test
    fun aChannelIsRenamed() {
        val act = child(R.id.btnBase, DeviceSettingAct::class.java)
        val name = act.findViewById<EditText>(R.id.etChannelName)
        name.setText("Kitchen")
        // The Done action saves at once; the stored names are asserted without waiting. Only
        // channel 0 is renamed.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(listOf("Kitchen", "B"), storedDevice().channels!!.map { it.name })
    }

    // Base → Outputs: an output's icon picked is set on the device and stored with the output.
    @Test
    fun anOutputsPickedIconIsStoredWithIt() {
        val act = child(R.id.btnBase, DeviceSettingAct::class.java)
        act.findViewById<View>(R.id.btnChannelIcon).performClick()
        waitFor { IconSelectorDialog.getCurrent()?.view != null }
        val icons = IconSelectorDialog.getCurrent()!!.requireView().findViewById<RecyclerView>(R.id.recyclerIcons)
        // An explicit measure and layout make the RecyclerView bind rows, so position 7 has a view
        // holder to click.
        icons.measure(0, 0); icons.layout(0, 0, 1000, 2000)
        icons.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        // The icon at position 7 is stored as "7" on channel 0, and the server gets it in output
        // "0".
        waitFor { storedDevice().channels!![0].icon == "7" }
        assertEquals("7", server.outputs["0"]!!["icon"])
    }

    // The same, on a settings screen that the system re-created (a rotation): the outputs tab still has its device and base URL.
    @Test
    fun aRecreatedOutputsTabStoresAPickedIcon() {
        val act = child(R.id.btnBase, DeviceSettingAct::class.java, recreated = true)
        act.findViewById<View>(R.id.btnChannelIcon).performClick()
        waitFor { IconSelectorDialog.getCurrent()?.view != null }
        val icons = IconSelectorDialog.getCurrent()!!.requireView().findViewById<RecyclerView>(R.id.recyclerIcons)
        icons.measure(0, 0); icons.layout(0, 0, 1000, 2000)
        icons.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        waitFor { storedDevice().channels!![0].icon == "7" }
        assertEquals("7", server.outputs["0"]!!["icon"])
    }

    // A rotation while the icon dialog is open: the re-created one, whose pick would reach no one, is closed.
    @Test
    fun aRotatedIconDialogIsClosed() {
        val act = child(R.id.btnBase, DeviceSettingAct::class.java)
        act.findViewById<View>(R.id.btnChannelIcon).performClick()
        waitFor { IconSelectorDialog.getCurrent()?.view != null }
        // Recreates while the icon dialog is open; the dialog is then expected to close on its
        // own.
        act.recreate()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitFor { IconSelectorDialog.getCurrent() == null }
    }

    @Test
    fun networkInfoIsShownAndTheApModeSet() {
        val act = child(R.id.btnNetwork, NetworkAct::class.java)
        val rows = act.findViewById<ViewGroup>(R.id.llNetInfo)
        // The info rows are added after the device answers, so the wait is for the first row.
        waitFor { rows.childCount > 0 }
        assertTrue((0 until rows.childCount).any { rows.getChildAt(it).findViewById<TextView>(R.id.txtInfoValue).text == server.ssid })
        // Spinner position 1 becomes AP state 1, both in the stored row and on the server.
        act.findViewById<Spinner>(R.id.spnApState).setSelection(1)
        waitFor { storedDevice().apState == 1 }
        assertEquals(1, server.apMode)
    }

    // The network screen's Static IP tab: Save gives the device the fixed address, and the screen says it is done.
    @Test
    fun aStaticAddressIsSavedOnTheDevice() {
        val act = child(R.id.btnNetwork, NetworkAct::class.java)
        val tabs = act.findViewById<TabLayout>(R.id.tabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text == act.getString(R.string.static_ip) }.select()
        // Lets the tab's fragment attach and create its view before it is looked up.
        ShadowLooper.idleMainLooper()
        val tab = act.supportFragmentManager.fragments.single { it is StaticIpFragment }.requireView()
        tab.findViewById<CheckBox>(R.id.chkStaticIp).isChecked = true
        tab.findViewById<EditText>(R.id.edtStaticIp).setText("127.0.0.1")
        tab.findViewById<EditText>(R.id.edtGateway).setText("127.0.0.1")
        tab.findViewById<EditText>(R.id.edtSubnet).setText("255.0.0.0")
        tab.findViewById<View>(R.id.btnSaveStaticIp).performClick()
        // The done toast marks completion. The server is then checked for the flag and all three
        // addresses.
        waitFor { ShadowToast.getTextOfLatestToast() == act.getString(R.string.done_successfully) }
        assertEquals(listOf(true, "127.0.0.1", "127.0.0.1", "255.0.0.0"), listOf(server.staticIp, server.ip, server.gateway, server.subnet))
    }

    @Test
    fun aNewerFirmwareIsFoundOnline() {
        // A firmware newer than the device's 2.0, for the model PSH213-4, version 3.0.
        vendor.firmwares.add(VendorApiServer.Firmware("PSH213-4", 3.0, "faster", "WWW.DEVICE-VENDOR.EXAMPLE<head>#3.0#".toByteArray()))
        val act = child(R.id.btnUpgrade, DeviceUpgradeAct::class.java)
        val item = upgradeClicked(act)
        // A slow client holds the stand-in's one request thread until the row is laid out: the answer comes after a frame, as on a phone.
        val slow = Socket("127.0.0.1", vendor.port).apply { getOutputStream().write("POST / HTTP/1.1\r\nExpect: 100-continue\r\nContent-Length: 1\r\n\r\n".toByteArray()); getInputStream().read() }
        (act.supportFragmentManager.findFragmentByTag("UpgradeTypeDialog") as DialogFragment).dialog!!.findViewById<View>(R.id.btnOnline).performClick()
        // Lays out the dialog's result before the blocked request thread is released.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        slow.getOutputStream().write(0)
        waitFor { upgradeButton(act, item).text.toString() == act.getString(R.string.download) }
        assertEquals(UpgradeState.DOWNLOAD, item.upgradeState)
        assertEquals(3.0, item.version2, 0.0)
        // The download link is the vendor base URL, then /firmware/, the model and the version
        // with .dll.
        assertEquals("${vendor.baseUrl}/firmware/PSH213-4/3.0.dll", item.link)
        // Closing the socket ends the held request.
        slow.close()
    }

    /** The stand-in answers the app's UDP requests, whose answer gives its web address. */
    private fun reachableByUdp() {
        MainScreen.reach(server); Hosts.deviceIp = "127.0.0.1"
    }

    /** The stored device's row on the upgrade screen, its upgrade button clicked. */
    private fun upgradeClicked(act: DeviceUpgradeAct): DeviceUpgrade {
        // The row for the device this test stored. first() throws if the screen did not list it.
        val item = act.getAdapter()!!.items.first { it.id == storedId }
        upgradeButton(act, item).performClick()
        // Lets the dialog or state change from the click appear before the caller continues.
        ShadowLooper.idleMainLooper()
        return item
    }

    /** The upgrade button of the item's row. */
    private fun upgradeButton(act: DeviceUpgradeAct, item: DeviceUpgrade): TextView =
        act.findViewById<RecyclerView>(R.id.recyclerDevices).findViewHolderForItemId(act.getAdapter()!!.items.indexOf(item).toLong())!!.itemView.findViewById(R.id.btnUpgrade)

    @Test
    fun aLocalFirmwareFileIsUploaded() {
        reachableByUdp()
        // Fine-location permission is granted before the upgrade screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val act = child(R.id.btnUpgrade, DeviceUpgradeAct::class.java)
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Afirmware.dll")
        // The shadow content resolver returns these bytes for the picked URI.
        shadowOf(act.contentResolver).registerInputStream(picked, ByteArrayInputStream("WWW.DEVICE-VENDOR.EXAMPLE<head>#2.5#".toByteArray()))
        val item = upgradeClicked(act)
        (act.supportFragmentManager.findFragmentByTag("UpgradeTypeDialog") as DialogFragment).dialog!!.findViewById<View>(R.id.btnLocal).performClick()
        ShadowLooper.idleMainLooper()
        val picker = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Once the file is read, the row switches to upgrading by file. A second click with a
        // confirmation starts the upload.
        waitFor { item.upgradeState == UpgradeState.UPGRADE_BY_FILE }
        upgradeClicked(act)
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { item.upgradeState == UpgradeState.UPGRADED }
        // The server receives the file's bytes and then reports 2.5, the version in the file's
        // text.
        assertTrue(String(server.firmware!!).contains("WWW.DEVICE-VENDOR.EXAMPLE<head>#2.5#"))
        assertEquals(2.5, server.version, 0.0)
    }

    /** SettingAct's modem screen, with the device reached through discovery on the stand-in. */
    private fun modems(): SettingAct {
        // The device must be reachable by UDP before the modem screen opens.
        reachableByUdp()
        val settings = Robolectric.buildActivity(SettingAct::class.java, openedFromDeviceScreen().second).setup().get()
        settings.findViewById<View>(R.id.btnModem).performClick()
        ShadowLooper.idleMainLooper()
        return settings
    }

    @Test
    fun aVisibleNetworkIsAddedAsModem() {
        server.visibleNetworks.add("Office")
        val settings = modems()
        val available = settings.findViewById<RecyclerView>(R.id.rclAvailable)
        // The available list fills after the device answers, so its adapter is polled before the
        // first row is used.
        waitFor { (available.adapter as ModemAdapter).items.isNotEmpty() }
        ShadowLooper.idleMainLooper()
        available.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.viewAction).performClick()
        waitFor { AddModemDialog.current()?.view != null }
        val dialog = AddModemDialog.current()!!.requireView()
        dialog.findViewById<EditText>(R.id.edtModemPass).setText("secret")
        dialog.findViewById<View>(R.id.btnModemConfirm).performClick()
        // The new modem appears in the stored device and on the server.
        waitFor { storedDevice().modems?.map { it.ssid } == listOf("Office") }
        assertEquals(listOf("Office"), server.modems)
    }

    @Test
    fun theDevicesModemsAreListedAndOneRemoved() {
        server.modems.add("Home")
        val settings = modems()
        val connected = settings.findViewById<RecyclerView>(R.id.rclConnected).adapter as ModemAdapter
        waitFor { connected.items.isNotEmpty() }
        assertEquals(listOf("Home"), connected.items.map { it.ssid })
        assertEquals(listOf("Home"), storedDevice().modems!!.map { it.ssid })
        ShadowLooper.idleMainLooper()
        // The row's action asks for confirmation. The dialog is awaited, then confirmed.
        settings.findViewById<RecyclerView>(R.id.rclConnected).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.viewAction).performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? SweetAlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // isNullOrEmpty accepts both a cleared list and none at all in the stored row.
        waitFor { server.modems.isEmpty() && storedDevice().modems.isNullOrEmpty() }
    }

    // The modem screen, in a settings screen that the system re-created (a rotation), still lists the device's modems.
    @Test
    fun aRecreatedModemScreenListsTheModems() {
        server.modems.add("Home")
        reachableByUdp()
        val settings = Robolectric.buildActivity(SettingAct::class.java, openedFromDeviceScreen().second).setup()
        settings.get().findViewById<View>(R.id.btnModem).performClick()
        ShadowLooper.idleMainLooper()
        // After recreate, the adapter is read from the new activity's list, not the old one.
        val connected = settings.recreate().get().findViewById<RecyclerView>(R.id.rclConnected).adapter as ModemAdapter
        waitFor { connected.items.isNotEmpty() }
        assertEquals(listOf("Home"), connected.items.map { it.ssid })
    }

    @Test
    fun aRemoteUserIsAddedWithALearnedButton() {
        reachableByUdp()
        // The key code the server returns when a button is learned. It is expected back as the
        // string "4660".
        server.remoteKey = 4660
        val act = child(R.id.btnRemote, RemoteAct::class.java)
        act.findViewById<View>(R.id.fab).performClick()
        ShadowLooper.idleMainLooper()
        val user = act.supportFragmentManager.findFragmentByTag("RemoteUserFrg")!!.requireView()
        user.findViewById<EditText>(R.id.name).setText("Ali")
        // Opens the add-button dialog from the first row of the new user's list.
        user.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnAddButton).performClick()
        waitFor { AddButtonDialog.current?.view != null }
        val dialog = AddButtonDialog.current!!.requireView()
        dialog.findViewById<EditText>(R.id.nameInput).setText("Up")
        dialog.findViewById<RecyclerView>(R.id.taskList).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnAddAction).performClick()
        // Gives the learn request a second of main-looper time before saving.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        dialog.findViewById<View>(R.id.saveButton).performClick()
        ShadowLooper.idleMainLooper()
        // Saves the user. The list and the server should then each hold one user, with that one
        // learned button.
        user.findViewById<View>(R.id.button).performClick()
        val listed = act.findViewById<RecyclerView>(R.id.recycler).adapter as RemoteUserAdapter
        waitFor { listed.itemCount == 1 }
        assertEquals("Ali", listed.items[0].name)
        assertEquals(listOf("4660"), listed.items[0].buttons.map { it.code })
        assertEquals(1, server.remoteUsers.size)
    }

    companion object {
        /** One vendor server for the JVM: the app reads its address once. */
        val vendor by lazy { VendorApiServer().start().also { Hosts.appApiUrl = it.baseUrl } }
    }
}

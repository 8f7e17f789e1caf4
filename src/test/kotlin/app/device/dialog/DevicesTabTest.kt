/*
 * Drives the Devices tab of MainAct on demo data and checks that what the list shows matches the
 * device rows in the database after inserts, reordering, multi-delete, colour changes and deletion
 * from an opened device card. Each test starts from startWithDemoDevices. Asynchronous work is
 * awaited with MainScreen's settle and waitFor, and popup items are clicked through tap, so the
 * host's animator error on dismiss does not end a test.
 */
package app.device.dialog

import android.content.DialogInterface
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.DeviceFragment
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.MainAct
import com.brideto.utils.sweetalert.SweetAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import nl.joery.animatedbottombar.AnimatedBottomBar
import timers.TimersTabFrg
import testing.MainScreen
import testing.MainScreen.settle
import testing.MainScreen.waitFor

/** The Devices tab as MainAct shows it: the stored (demo) devices, selection, deletion, opening a device, its card options. */
@RunWith(RobolectricTestRunner::class)
class DevicesTabTest {

    private lateinit var act: MainAct

    @Before
    fun start() {
        act = startWithDemoDevices()
    }

    companion object {
        /** Starts MainAct as the launcher does, takes the first-run steps and loads the demo devices from the menu. */
        fun startWithDemoDevices(): MainAct {
            App.isSyncing = false
            val act = MainScreen.start()
            act.findViewById<View>(R.id.itmDemo).performClick()
            settle(1)
            // The language step and the menu each seed the demo rows anew: waits until the list holds the last rows' ids.
            waitFor { DevicesFragment.getInstance()!!.deviceList.map { it.id }.toSet() == App.database!!.deviceDao.devices.map { it.id }.toSet() && DevicesFragment.getInstance()!!.deviceCount > 0 }
            settle(1)
            return act
        }
    }

    /**
     * These getters fetch the fragment, the DAO rows and the RecyclerView again on every access,
     * so a read made after a change sees the new state.
     */
    private val list get() = DevicesFragment.getInstance()!!
    private val stored get() = App.database!!.deviceDao.devices
    private val recycler get() = list.requireView().findViewById<RecyclerView>(R.id.rcl)
    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the !!
     * fails at once when a test reaches past the bound rows.
     */
    private fun row(position: Int) = recycler.findViewHolderForAdapterPosition(position)!!.itemView

    /** Taps a popup item. The item's action runs first; the popup's circular-reveal dismiss then needs a hardware
     *  renderer, which the host lacks ("Cannot start this animator on a detached view"). */
    private fun tap(item: View) = try {
        item.performClick()
    } catch (e: IllegalStateException) {
        // Only the detached-view IllegalStateException is swallowed, and tap then returns true;
        // any other message, or a null one, is rethrown.
        if (e.message?.contains("detached view") != true) throw e else true
    }

    /**
     * The first settle lets the dialog appear before it is fetched as the latest one; the second
     * lets the confirmed action reach the database and the list.
     */
    private fun confirm() {
        settle(1)
        (ShadowDialog.getLatestDialog() as SweetAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(2)
    }

    @Test
    fun listShowsStoredDevicesAndFollowsTheDatabase() {
        // Compared as sets of uniqueId, so the list's order is not checked here.
        assertEquals(stored.map { it.uniqueId }.toSet(), list.deviceList.map { it.uniqueId }.toSet())
        assertEquals(list.deviceList[0].name, row(0).findViewById<TextView>(R.id.txtName).text.toString())

        // The clone gets a new id of 0 and a new SSID, name and MAC, so it is stored as a separate
        // row; it is then expected at the top of the list.
        val added = stored.first().clone().apply { id = 0; ssid = "PSH213-4_87654321"; name = "Hall"; mac = "AA:BB:CC:DD:EE:FF" }
        App.database!!.deviceDao.insert(added)
        waitFor { list.deviceList[0].name == "Hall" }
        assertEquals("Hall", list.deviceList[0].name)
        assertEquals(stored.size, list.deviceCount)
    }

    @Test
    fun selectReorderAndMultiDelete() {
        val before = list.deviceList.map { it.uniqueId }
        // A long click enters select mode with row 0 selected; in select mode, a plain click on
        // row 1 adds it to the selection.
        assertTrue(row(0).performLongClick())
        row(1).performClick()
        assertEquals(listOf(true, true), list.deviceList.take(2).map { it.isSelected })
        // A drag swaps rows in select mode; leaving select mode stores the new order.
        java.util.Collections.swap(list.adapter!!.items, 2, 3)
        act.findViewById<View>(R.id.imgbToolbarSelect).performClick()
        settle(1)
        assertFalse(list.deviceList.any { it.isSelected })
        // Example: a list before of [a, b, c, d, e] is expected as [a, b, d, c, e], and the stored
        // rows sorted by descending order must match it.
        val order = listOf(before[0], before[1], before[3], before[2]) + before.drop(4)
        assertEquals(order, stored.sortedByDescending { it.order }.map { it.uniqueId })

        row(0).performLongClick()
        row(1).performClick()
        act.findViewById<View>(R.id.imgbToolbarDelete).performClick()
        confirm()
        // Rows 0 and 1 of the new order are selected and deleted, so the list shrinks by two while
        // the remaining rows keep their order in both the database and the list.
        waitFor { list.deviceCount == order.size - 2 }
        assertEquals(order.drop(2), stored.sortedByDescending { it.order }.map { it.uniqueId })
        assertEquals(order.drop(2), list.deviceList.map { it.uniqueId })
    }

    // The Timers tab's delayed refresh check leaves the hidden list alone after select mode ended.
    @Test
    fun timersTabShowsAfterSelectMode() {
        row(0).performLongClick()
        act.findViewById<View>(R.id.imgbToolbarSelect).performClick()
        settle(1)
        act.findViewById<AnimatedBottomBar>(R.id.bottombar).selectTabAt(act.getSecondTab())
        settle(1)
        assertTrue(TimersTabFrg.instance!!.isVisible)
    }

    @Test
    fun openedDeviceCardChangesColourAndIsDeleted() {
        // The device is read before its card opens, so its old background colour is still
        // available for the comparison after the change.
        val device: Device = list.deviceList[1]
        row(1).performClick()
        settle(1)
        val screen = DeviceFragment.instance!!
        assertEquals(device.uniqueId, screen.device!!.uniqueId)
        assertTrue(screen.isVisible)

        screen.requireView().findViewById<View>(R.id.imgbOptions).performClick()
        assertTrue(screen.optionsPopup.isShowing)
        tap(screen.optionsPopup.contentView.findViewById(R.id.itmBackgroundColor))
        settle(1)
        // The colour picker is a second popup window, found as the latest popup the application's
        // shadow recorded.
        val picker = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertNotEquals(screen.optionsPopup, picker)
        picker.contentView.findViewById<View>(R.id.itmBgColor2).performClick()
        waitFor { App.database!!.deviceDao.findById(device.id)!!.backgroundColor != device.backgroundColor }
        assertNotEquals(device.backgroundColor, App.database!!.deviceDao.findById(device.id)!!.backgroundColor)

        settle(1)
        screen.requireView().findViewById<View>(R.id.imgbOptions).performClick()
        settle(1)
        assertTrue(screen.optionsPopup.isShowing)
        tap(screen.optionsPopup.contentView.findViewById(R.id.itmDelete))
        confirm()
        // Waits for both the row's removal and the card fragment's removal, since the two need not
        // happen at the same moment.
        waitFor { App.database!!.deviceDao.findById(device.id) == null && !screen.isAdded }
        assertNull(App.database!!.deviceDao.findById(device.id))
        assertFalse(screen.isAdded)
    }

    @Test
    fun deviceWifiDialogListsItsNetworksAndOpensTheWifiPanel() {
        var result: Boolean? = null
        // With these two names and both flags true, create returns a dialog; the call below, with
        // one name and the first flag false, returns null.
        val dialog = WifiConnectDialog.create(arrayOf("Home", "ACME(PSH213-4)12345678"), true, true) { result = it }!!
        dialog.show(act.supportFragmentManager, "ConnectDialog")
        settle(1)
        assertNull(WifiConnectDialog.create(arrayOf("Other"), false, true) {})
        val view = dialog.requireView()
        assertEquals("ACME(PSH213-4)12345678", view.findViewById<TextView>(R.id.tvWifi2).text.toString())
        view.findViewById<View>(R.id.rlWifi2).performClick()
        assertEquals(true, result)
        // Tapping the second network passes true to the callback and starts the system's Wi-Fi
        // panel intent.
        assertEquals("android.settings.panel.action.WIFI", shadowOf(act).nextStartedActivity.action)
    }

    // The device card's Share item (shown for devices that are not demos): a chooser whose text holds the device's backup link.
    @Test
    fun shareItemOffersTheBackupLinkOfTheDevice() {
        // openDevice stores this non-demo device and opens its card, so the options popup offers
        // Share.
        val device = MainScreen.openDevice(act, Device().apply { name = "Hall"; ssid = "ACME(PSH213-4)87654321"; mac = "AA:BB:CC:DD:EE:FF"; type = DeviceType.TERMINAL_CH_4 })
        val screen = DeviceFragment.instance!!
        screen.requireView().findViewById<View>(R.id.imgbOptions).performClick()
        tap(screen.optionsPopup.contentView.findViewById(R.id.itmShare))
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent under EXTRA_INTENT; the link is read from that inner
        // intent's text.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link's data parameter is URL-safe Base64, and the decoded payload must contain the
        // device's SSID.
        val data = Regex("/import\\?data=(\\S+)").find(text)!!.groupValues[1]
        assertTrue(text, String(Base64.decode(data, Base64.URL_SAFE)).contains(device.ssid!!))
    }
}

package testing

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.device.dialog.DevicesFragment
import app.net.Hosts
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.ui.MainAct
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.DeviceServer
import timers.TimersTabFrg

/** The main screen as a user reaches it, and a device opened from its Devices tab. */
object MainScreen {

    /** The last start's activity: it stays on the EventBus, where it would take the next test's events too. */
    private var started: MainAct? = null

    fun start(): MainAct {
        // the tab fragments are kept in statics; an earlier test's activity may still hold them
        started?.let { EventBus.getDefault().unregister(it) }
        TimersTabFrg.instance = null
        app.device.dialog.DevicesFragment.setInstance(null)
        app.device.dialog.DevicesTabFrg.instance = null
        app.ui.base.DeviceFragment.instance = null
        val app = RuntimeEnvironment.getApplication()
        val act = Robolectric.buildActivity(MainAct::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        settle(1)
        act.findViewById<View>(R.id.btnLangEn)?.performClick()
        settle(1)
        // The step after the language takes the app's background work, which runs in real time: closes the changelog when it shows, until the list is there.
        waitFor {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            DevicesFragment.getInstance() != null
        }
        settle(3)
        return act.also { started = it }
    }

    /**
     * start() for the demo devices' jobs: they answer to the broadcast address (here, loopback) once
     * the app is online, which is set after the start, whose network monitors find no network.
     */
    fun startOnline(): MainAct {
        Hosts.broadcastIp = "127.0.0.1"
        return start().also { App.isOnline = true }
    }

    /** The app's LAN requests go to the device stand-in (UDP and its web pages), and its UDP replies to loopback. */
    fun reach(server: DeviceServer) {
        Hosts.broadcastIp = "127.0.0.1"
        Hosts.udpPort = server.udpPort
        Hosts.deviceHttpPort = server.httpPort
    }

    /**
     * Stores the device unless the list has it (the demo devices are there from the first start)
     * and taps its card in the Devices tab; gives the stored device.
     */
    fun openDevice(act: MainAct, device: Device): Device {
        val dao = App.database!!.deviceDao
        if (dao.devices.none { it.ssid == device.ssid }) dao.insert(device)
        val list = DevicesFragment.getInstance()!!
        waitFor { list.deviceList.any { it.ssid == device.ssid } }
        val cards = list.requireView().findViewById<RecyclerView>(R.id.rcl)
        val at = list.deviceList.indexOfFirst { it.ssid == device.ssid }
        cards.scrollToPosition(at)
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        cards.layout(0, 0, 1080, 20000)
        val card = cards.findViewHolderForAdapterPosition(at) ?: error("card $at of ${list.deviceList.map { it.ssid }} / ${device.ssid}: ${cards.childCount} shown, ${cards.adapter?.itemCount} items")
        card.itemView.performClick()
        settle(2)
        return list.deviceList[at]
    }

    fun settle(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    /**
     * Idles the main looper until done() holds, for at most timeoutMs of real time (background threads).
     * The looper's clock runs at most twice as fast as real time, so the app's command timeouts don't
     * fire before a loaded machine's threads (the demo devices' UDP answers) are done.
     */
    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

package com.brideto.data.local.models

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.connect.ActionDialogs
import app.net.DeviceConnector
import app.net.Hosts
import app.ui.base.BaseDeviceFragment
import com.brideto.App
import com.brideto.data.local.db.models.Device
import com.brideto.data.remote.Response
import com.google.gson.Gson
import demodata.seedDemoData
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.MainScreen

/**
 * The demo devices as the app reaches them: rows seeded as the drawer's "Demo devices"
 * seeds them, answered by the loopback servers on the fixed ports 8070 and 5218. These ports live
 * for the whole test JVM, so every demo test stays in this class.
 */
@RunWith(RobolectricTestRunner::class)
class DemoDeviceTest {

    @Before
    fun setUp() {
        // The demo's UDP replies go to the broadcast address: on this machine, loopback.
        Hosts.broadcastIp = "127.0.0.1"
        // A broker name that resolves: the app's server check doesn't sleep a second on the main thread per retry.
        Hosts.brokerHost = "127.0.0.1"
        // The demo's UDP listener waits for a network, as the network monitors report it.
        App.isOnline = true
    }

    @After
    fun tearDown() {
        // The other tests start offline.
        App.isOnline = false
    }

    private fun <T> await(what: String, value: () -> T?): T {
        var got: T? = null
        MainScreen.waitFor { value().also { got = it } != null }
        return got ?: throw AssertionError("no $what")
    }

    private fun seeded(): List<Device> {
        App.database!!.seedDemoData(RuntimeEnvironment.getApplication())
        shadowOf(Looper.getMainLooper()).idle()
        return App.database!!.deviceDao.devices
    }

    /** A device screen's refresh: DeviceConnector.connect from a fragment, as the control screens call it. */
    private fun refresh(fragment: Fragment, device: Device): List<Int> {
        var state: String? = null
        DeviceConnector.connect(fragment, fragment.activity, BaseDeviceFragment.Tab.DEVICES, device, true, {}, { state = "" }) { text, _ -> state = text }
        val text = await("state of ${device.ssid}") { state }
        return Gson().fromJson(text, Response::class.java).data.map { it.powerState }
    }

    @Test
    fun socketRefreshShowsItsChannelsAndAPowerCommandChangesThem() {
        val socket = seeded().first { it.type == DeviceType.SOCKET_CH_2 }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "screen").commitNow()

        val before = refresh(fragment, socket)
        assertEquals(2, before.size)
        // 2 switches a channel on, 1 off: flip channel 1.
        var result: String? = null
        ActionDialogs.ChannelActions.showChannelActions(fragment, activity, BaseDeviceFragment.Tab.DEVICES, 1,
            if (before[1] == 1) 1 else 2, socket, null, onResult = { state, _, _, _ -> result = state })
        await("command answer") { result }

        assertEquals(listOf(before[0], 1 - before[1]), refresh(fragment, socket))
    }
}

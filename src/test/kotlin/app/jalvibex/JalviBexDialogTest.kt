package app.jalvibex

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.view.View
import app.net.DeviceConnector
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.DeviceType
import com.brideto.data.remote.Response
import com.google.gson.Gson
import demodata.getDemoDevices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.MainScreen

/**
 * Battery protection of a demo socket: set for its first output from the socket's screen, then
 * ended, with that output switched off, when the phone's battery reaches the threshold.
 */
@RunWith(RobolectricTestRunner::class)
class JalviBexDialogTest {

    @Test
    fun protectionIsSetAndEndsAtTheThreshold() {
        val app = RuntimeEnvironment.getApplication()
        val act = MainScreen.startOnline()
        val socket = MainScreen.openDevice(act, getDemoDevices(app).first { it.type == DeviceType.SOCKET_CH_2 })
        val prefs = app.getSharedPreferences("Main", Context.MODE_PRIVATE)
        fun protectedNow() = App.database!!.deviceDao.findById(socket.id)!!.channels!![0].batteryChargingProtectionActive

        act.findViewById<View>(R.id.cvRefreshBatteryProtect).performClick()
        assertTrue(MainScreen.waitFor { JalviBexDialog.currentInstance()?.isResumed == true })
        val dialog = JalviBexDialog.currentInstance()!!.requireView()
        dialog.findViewById<View>(R.id.imgPower0).performClick()
        dialog.findViewById<View>(R.id.btnSubmit).performClick()

        assertTrue(MainScreen.waitFor { prefs.getBoolean("battery_charging_protection_enabled", false) && protectedNow() })

        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 96).putExtra(BatteryManager.EXTRA_SCALE, 100))
        assertTrue(MainScreen.waitFor { !prefs.getBoolean("battery_charging_protection_enabled", true) })
        assertFalse(protectedNow())
        // The protected output is off on the device: its channel states, as the app asks for them.
        var states: Response? = null
        DeviceConnector.sendUdpRequest(act, socket) { states = Gson().fromJson(it?.response, Response::class.java) }
        MainScreen.waitFor { states != null }
        assertEquals(0, states?.powerStateOf(0, null))
    }
}

/*
 * Provides the battery protection commands as default methods of an interface, and every method
 * shares one lockUntil timestamp that the implementer stores. toggleBatteryProtect checks the
 * child lock and ignores repeated taps using lockUntil. It then connects through ConnMngr, or goes
 * straight on for demo devices, and probes the device over UDP or MQTT. On success it opens the
 * protection dialog, and on failure it shows a snackbar. sendTimerCommand sends a Clock request
 * with CMD 8, either as an MQTT request or through RequestBuilder, depending on the device's
 * connection type. disableChargingProtection compares the device and channel with those stored in
 * the Main preferences, calls sendTimerCommand when they match, and then clears the stored flag
 * and the channel's flag in the database.
 */
package app.jalvibex

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import app.ui.base.BaseDeviceFragment
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.connection.mqtt.MqttRequest
import app.connect.DeviceHelper
import app.connection.AppPrefs
import app.connection2.ConnectionState
import app.connection2.Protocol
import events.AppEvent
import org.greenrobot.eventbus.EventBus
import app.net.RequestBuilder
import app.net.UdpResponse
import net.connect
import net.connectUdp
import net.ssidVersionCheck
import app.ui.Clock
import app.ui.NetworkUtils
import app.ui.getStringRes
import app.ui.hide
import app.ui.openPreferences
import ui.rootView
import app.ui.runOnMainThread
import app.ui.show
import app.ui.showSnackbar
import app.ui.showToast

/**
 * Actions for battery protection feature
 * Extends DeviceHelper for device communication
 */
interface BatteryProtectActions : DeviceHelper {
    /**
     * Time in Clock.now() units before which toggleBatteryProtect ignores taps; 0 means no tap has
     * been accepted yet. It is pushed forward on a tap or while connecting, and set to the current
     * time once the command phase starts.
     */
    var lockUntil: Long

    /**
     * Send clock/timer command to device
     */
    fun sendTimerCommand(
        activity: Context,
        device: Device,
        url: String?,
        timerId: Int,
        channel: Int,
        callback: (Boolean) -> Unit
    ) {
        // Demo devices are sent to a loopback server on the demo port, so no real network is used.
        // Only the RequestBuilder branch reads host, and the path is appended right after it, so
        // the value is expected to end with a slash, as the demo value does.
        val host = if (!device.isDemo) {
            url
        } else {
            "http://127.0.0.1:${DemoDevice.CREATOR.port}/"
        }

        // Every connection type other than UDP or UNKNOWN sends the same Clock parameters over
        // MQTT; UDP and UNKNOWN fall through to the URL request.
        if (device.connType !in arrayOf(Protocol.UDP, Protocol.UNKNOWN)) {
            activity.connect(
                true, device,
                MqttRequest(
                    "Clock", mapOf(
                        "CMD" to 8,
                        "id" to timerId,
                        "c" to channel,
                    )
                ),
                onResponse = { callback(true) },
                onError = { callback(false) }
            )
        } else {
            // The parameters are the MQTT map's values turned into strings, so both transports
            // carry the same CMD, id and c.
            RequestBuilder(activity)
                .setUrl("${host}Clock?")
                .addParam("CMD", "8")
                .addParam("id", timerId.toString())
                .addParam("c", channel.toString())
                .send(
                    {
                        callback(true)
                    },
                    {
                        callback(false)
                    }
                )
        }
    }

    /**
     * Connect to the device and show the battery protection dialog
     */
    fun toggleBatteryProtect(
        activity: AppCompatActivity?,
        tab: BaseDeviceFragment.Tab,
        device: Device?,
        imgBatteryProtect: ImageView,
        prbBatteryProtect: ProgressBar
    ) {
        // Because || short-circuits, a demo device skips the child-lock check, and activity!! is
        // only evaluated for non-demo devices.
        if ((device?.isDemo == true) || !AppPrefs.getInstance(activity!!).isChildLockFullyActive) {
            // Example: a tap accepted at 5000 sets lockUntil to 6000, so a further tap is accepted
            // only after 6200. An earlier tap is accepted only if onStartCommand has since reset
            // lockUntil to its own start time.
            if (lockUntil == 0L ||
                (Clock.now() - lockUntil > 200)
            ) {
                lockUntil = (Clock.now() + 1000L)

                // The image is hidden and the progress bar shown while the request runs. Each
                // callback hides the image for another 500 ms and hides the progress bar.
                imgBatteryProtect.visibility = View.INVISIBLE
                prbBatteryProtect.show()

                // A local function that captures activity, device, tab and both views. It runs
                // directly for demo devices, or from the ConnMngr callback once the connection
                // attempt has ended.
                fun onStartCommand() {
                    // Resetting lockUntil to now lets a new tap through 200 units after the
                    // command phase starts.
                    lockUntil = Clock.now()
                    // Posted before the probe is sent, and also after NOT_FOUNDE or UNKNOWN_ERROR,
                    // so listeners stop their progress state even if the probe then fails.
                    EventBus.getDefault().post(AppEvent.CONNECTED)
                    EventBus.getDefault().post(AppEvent.STOP_PROGRESSING)

                    // A UDP device is probed with connectUdp; every other type is probed with the
                    // MQTT getState request.
                    if (device?.connType in arrayOf(
                            Protocol.UDP
                        )
                    ) {
                        activity?.apply {
                            connectUdp(
                                device
                            ) { response: UdpResponse? ->
                                imgBatteryProtect.postDelayed({
                                    imgBatteryProtect.visibility =
                                        View.VISIBLE
                                }, 500)
                                // A null UdpResponse counts as failure. Any non-null response
                                // opens the dialog, whatever it contains.
                                prbBatteryProtect.hide()
                                if (response != null) {
                                    showBatteryProtectDialog(
                                        this,
                                        device!!,
                                        tab
                                    )
                                } else {
                                    // The snackbar is wrapped in runOnMainThread, because the
                                    // response callback's thread is not fixed here.
                                    runOnMainThread {
                                        showSnackbar(
                                            rootView,
                                            message = getStringRes(
                                                this,
                                                if (NetworkUtils.isVpnActive(this)) {
                                                    // When a VPN is active, the VPN hint replaces the
                                                    // generic failure text; the same choice is made in
                                                    // the MQTT error path.
                                                    R.string.turn_off_vpn_and_retry
                                                } else {
                                                    R.string.operation_failed
                                                }
                                            ),
                                            gravity = Gravity.TOP,
                                            typefaceRes = R.font.font_vazir_medium,
                                            textColorRes = R.color.gray2,
                                            strokeColorRes = R.color.warning_stroke_color
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        activity?.apply {
                            // The MQTT outcome is also posted on the EventBus: Protocol.MQTT on a
                            // response and Protocol.UNKNOWN on an error.
                            connect(
                                true, device,
                                MqttRequest.getState,
                                onResponse = {
                                    EventBus.getDefault().post(Protocol.MQTT)
                                    imgBatteryProtect.postDelayed(
                                        {
                                            imgBatteryProtect.visibility =
                                                View.VISIBLE
                                        },
                                        500
                                    )
                                    prbBatteryProtect.hide()
                                    showBatteryProtectDialog(
                                        this,
                                        device!!,
                                        tab
                                    )
                                },
                                onError = {
                                    EventBus.getDefault().post(Protocol.UNKNOWN)
                                    imgBatteryProtect.postDelayed(
                                        {
                                            // Both outcomes restore the image after a 500 ms
                                            // postDelayed and hide the progress bar at once, so
                                            // the image does not stay hidden after a failure.
                                            imgBatteryProtect.visibility =
                                                View.VISIBLE
                                        },
                                        500
                                    )
                                    prbBatteryProtect.hide()

                                    device?.updateState(null)
                                    runOnMainThread {
                                        // Shown after updateState(null) has been applied to the
                                        // device.
                                        showSnackbar(
                                            rootView,
                                            message = getStringRes(
                                                this,
                                                if (NetworkUtils.isVpnActive(this)) {
                                                    R.string.turn_off_vpn_and_retry
                                                } else {
                                                    R.string.operation_failed
                                                }
                                            ),
                                            gravity = Gravity.TOP,
                                            typefaceRes = R.font.font_vazir_medium,
                                            textColorRes = R.color.gray2,
                                            strokeColorRes = R.color.warning_stroke_color
                                        )
                                    }
                                }
                            )
                        }
                    }
                }

                if ((device?.isDemo == true)) {
                    onStartCommand()
                } else {
                    // The second value given to the state callback is not used; the states listed
                    // below decide what happens.
                    ConnMngr.createForActivity(activity).connect(
                        device,
                        tab
                    ) { state, _ ->
                        when (state) {
                            ConnectionState.CONNECTING -> {
                                // While connecting, taps are blocked until 8200 units after this
                                // moment, unless onStartCommand resets lockUntil first.
                                lockUntil = (Clock.now() + 8000L)
                                runOnMainThread {
                                    activity?.showToast(R.string.connecting)
                                }
                                EventBus.getDefault().post(AppEvent.CONNECTING)
                            }

                            // NOT_FOUNDE and UNKNOWN_ERROR still go on to the probe, so the UDP or
                            // MQTT probe's result decides between the dialog and the snackbar.
                            ConnectionState.CONNECTED, ConnectionState.NOT_FOUNDE, ConnectionState.UNKNOWN_ERROR -> {
                                onStartCommand()
                            }
                        }
                    }
                }
            }
        } else {
            // When the child lock is active, only the event is posted; the lock, image and
            // progress bar are left unchanged.
            EventBus.getDefault().post(AppEvent.APP_IS_LOCKED)
            return
        }
    }

    /**
     * Show battery protection dialog
     */
    private fun showBatteryProtectDialog(
        activity: AppCompatActivity,
        device: Device,
        tab: BaseDeviceFragment.Tab
    ) {
        // newInstance may return null; the safe call then skips showing anything, and the dialog
        // is added under the tag BatteryProtectDialog.
        val dialog = JalviBexDialog.newInstance(device, tab)
        dialog?.show(activity.supportFragmentManager, "BatteryProtectDialog");

    }


    /**
     * Disable charging protection when the given channel of this device is the protected one;
     * nothing is done when [force] is set
     */
    fun disableChargingProtection(
        context: Context?,
        device: Device?,
        url: String?,
        channel: Int,
        force: Boolean
    ) {
        // A null context or device makes the call return without doing anything.
        context ?: return
        device ?: return

        if (!force) {
            val prefs = context.openPreferences("Main")
            val mainKey = "battery_charging_protection_enabled"
            val prefsDeviceSsid = "battery_charging_protection_device_serial"
            val prefsDeviceChannel = "battery_charging_protection_device_channel"
            val prefsTimerId = "battery_charging_protection_timer_id"

            val isMainEnabled = prefs.getBoolean(mainKey, false)
            // A device matches when the result of ssidVersionCheck on its ssid equals this stored
            // string; a missing entry reads as an empty string.
            val prefsDeviceId = prefs.getString(prefsDeviceSsid, "")
            val protectedChannel = prefs.getInt(prefsDeviceChannel, 0)
            // When no timer id was stored, -1 is read, and it is still sent if the other checks
            // pass.
            val timerId = prefs.getInt(prefsTimerId, -1)

            // All three conditions must hold. Example: with the flag on, the stored serial
            // matching, and 2 stored as the channel, a call for channel 2 sends the timer command,
            // while a call for channel 1 does nothing.
            if (isMainEnabled &&
                device.ssid?.ssidVersionCheck() == prefsDeviceId &&
                channel == protectedChannel
            ) {
                // The lambda ignores the Boolean it receives, so the clean-up below runs whichever
                // outcome sendTimerCommand reports.
                sendTimerCommand(context, device, url, timerId, protectedChannel) {
                    // Clear from global preferences
                    prefs.edit()
                        .putBoolean("battery_charging_protection_enabled", false)
                        .putInt("battery_charging_protection_tryes", 0)
                        .apply()

                    // Update device
                    App.database!!.deviceDao.findByIp(device.ssid)!!
                        .apply {
                            // channels is indexed by the stored channel number; if channels is
                            // null or has no entry at that index, the flag update is skipped, but
                            // the row is still written.
                            channels?.get(protectedChannel)
                                ?.apply { batteryChargingProtectionActive = false }
                            // The modified device row is written back, so the channel's protection
                            // flag persists alongside the cleared preferences.
                            App.database!!.deviceDao.update(this)
                        }
                }
            }
        }
    }
}

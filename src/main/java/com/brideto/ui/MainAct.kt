package com.brideto.ui

import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.VolleyError
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import app.connection2.Protocol
import app.device.dialog.DevicesFragment
import extensions.insertDevice
import extensions.updateDevice
import app.ui.base.DeviceFragment
import groups.GroupDeviceFrg
import ir.midenor.needtool.views.A3RelativeLayout
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.net.DeviceConnector
import app.net.RequestBuilder
import org.json.JSONArray
import org.json.JSONObject
import session.SessionState
import util.SetupChecker
import app.ui.StringUtils
import app.ui.getColor

class MainAct : AppCompatActivity() {

    object DeviceErrorLogger {
        @JvmStatic
        fun logError(error: VolleyError) {
            error.printStackTrace()
        }
    }

    class DeviceResponseHandler(var ssid: String, var similarFlag: Ref.BooleanRef, var wifiSecurity: String, var version: Double?, var connIp: Ref.ObjectRef<String>, var username: String, var password: String,
                                var act: MainAct, var type: Ref.ObjectRef<DeviceType>, var mac: String) {
        fun handleDeviceResponse(deviceResponse: String) {
            try {

                // Parse the device data (JSON) and add or update the matching Device entity in the local database

                val data = JSONObject(deviceResponse)
                val ctrlType = StringUtils.toIntOrZero(data.optString("lamp_type"))
                // getJSONArray throws if "modem" is missing, so the catch below drops the whole
                // response and nothing is written.
                val modems = data.getJSONArray("modem")
                var deviceName = data.optString("known_name")
                // Undoes text that was read as ISO-8859-1 when it really held UTF-8 bytes, so
                // non-ASCII device names come back intact. Characters above U+00FF cannot be
                // encoded in ISO-8859-1 and become '?' before decoding.
                deviceName = String(deviceName.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                // findByIp is given the normalized SSID here, so existing devices are matched by
                // SSID.
                val d = App.getDatabase()!!.deviceDao.findByIp(ssid)
                if (d != null) {
                    // Update the already known device
                    if (d.isSimilarType == true && similarFlag.element) {
                        d.name = deviceName
                    }
                    d.isSimilarType = false
                    d.wifiSecurity = wifiSecurity
                    d.ctrlType = ctrlType
                    d.version = version
                    d.connIp = connIp.element
                    d.connType = Protocol.UDP
                    d.modems = modems
                    d.mqttUsername = username
                    d.mqttPassword = password
                    App.getDatabase()!!.deviceDao.updateDevice(d)
                } else {
                    // The new device is saved once its name is known
                    Device.CREATOR.fetchNameAsync(act, false, null, type.element, null, SaveNewDeviceAction(ssid, mac, wifiSecurity, type, ctrlType, version, act, username, password, connIp, modems)::saveNewDevice)
                }
                // Runs on both branches: after the update, or right after the name request for a
                // new device has been started.
                App.getDatabase()!!.deviceDao.deleteByType(type.element)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

    }

    object DeviceIdResponseHandler {
        @JvmStatic
        fun handleDeviceIdResponse(response: String, act: MainAct, baseUrl: String, ssid: String, similarFlag: Ref.BooleanRef, wifiSecurity: String, version: Double?, connIp: Ref.ObjectRef<String>, type: Ref.ObjectRef<DeviceType>, mac: String) {
            try {
                val deviceData = JSONObject(response)
                // "ID" and "pass" become the device's MQTT credentials. If either is missing, the
                // exception stops the follow-up Device request.
                val username = deviceData.getString("ID")
                val password = deviceData.getString("pass")
                RequestBuilder(act)
                        .setUrl("$baseUrl/Device?")
                        .addParam("CMD", "1")
                        .send({ deviceResponse -> DeviceResponseHandler(ssid, similarFlag, wifiSecurity, version, connIp, username, password, act, type, mac).handleDeviceResponse(deviceResponse) }) { error -> DeviceErrorLogger.logError(error) }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    object NetworkInfoHandler {
        @JvmStatic
        fun handleNetworkInfo(networkResponse: String, act: MainAct, baseUrl: String) {
            try {
                val networkData = JSONObject(networkResponse)
                // Ref holders are shared with the later callbacks, which read connIp and type only
                // when they run.
                val connIp = Ref.ObjectRef<String>()
                connIp.element = networkData.getString("yourIP")
                // The device reports no address of its own yet, so the fixed fallback address is
                // stored instead.
                if (connIp.element.contains("IP unset")) {
                    connIp.element = "192.168.2.1"
                }
                val ssid = DeviceConnector.normalizeSsid(networkData.getString("APSSID"))
                val mac = networkData.getString("APmacAddress").uppercase(Locale.US)
                val deviceVer = networkData.getString("device_ver")
                // Numeric part at the end of the device version
                val digitRegex = Regex("\\d*\\.?\\d*$")
                val version = digitRegex.find(deviceVer)?.value?.toDoubleOrNull()
                val type = Ref.ObjectRef<DeviceType>()
                type.element = DeviceType.Companion.fromSsid(ssid)
                val similarFlag = Ref.BooleanRef()
                // similarFlag is true only when the exact SSID gives VARIOUS but the normalized
                // SSID resolves to a concrete type.
                if (type.element == DeviceType.VARIOUS) {
                    type.element = DeviceType.Companion.fromNormalizedSsid(ssid)
                    if (type.element != DeviceType.VARIOUS) {
                        similarFlag.element = true
                    }
                }
                RequestBuilder(act)
                        .setUrl("$baseUrl/Networks?")
                        .addParam("CMD", "13")
                        .send({ response -> DeviceIdResponseHandler.handleDeviceIdResponse(response, act, baseUrl, ssid, similarFlag, "PSK", version, connIp, type, mac) }) { error -> NetworksErrorLogger.logError(error) }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    object NetworkInfoErrorLogger {
        @JvmStatic
        fun logError(error: VolleyError) {
            error.printStackTrace()
        }
    }

    object NetworksErrorLogger {
        @JvmStatic
        fun logError(error: VolleyError) {
            error.printStackTrace()
        }
    }

    object NoOpViewClickListener : (View) -> Unit {
        override fun invoke(view: View) {}
    }

    internal class ReleaseCurrentAction : Function0<Unit?> {

        override fun invoke() {
            try {
                val instance = DevicesFragment.instance
                if (instance != null) {
                    instance.addDevice3()
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    internal class ReleaseFragmentsAction : Function0<Unit?> {

        override fun invoke() {
            val groupFrg = GroupDeviceFrg.instance
            if (groupFrg != null) {
                groupFrg.release()
            }
            val deviceFrg = DeviceFragment.instance
            if (deviceFrg != null) {
                deviceFrg.release()
            }
        }
    }

    internal class RunIfAliveAction(var act: MainAct, var savedInstanceState: Bundle?, var isRestart: Boolean?) : Function0<Unit?> {
        override fun invoke() {
            // The activity can be destroyed before this delayed action fires, and init must not
            // run on a dead activity.
            if (!act.isDestroyed) {
                act.callInit(savedInstanceState, isRestart)
            }
        }
    }

    internal class RunSetupCheckAction(var act: MainAct) : Function0<Unit?> {
        override fun invoke() {
            SetupChecker.check(act)
        }
    }

    internal class SlideOutAction(var action: Function0<Unit>, var act: MainAct) : Function0<Unit?> {

        override fun invoke() {
            // The wrapped action runs before the panel starts to slide.
            action.invoke()
            val belowView: A3RelativeLayout? = act.findViewById(R.id.tv_below_1)
            if (belowView != null) {
                belowView.visibility = View.VISIBLE
            }
            val addDeviceView: A3RelativeLayout? = act.findViewById(R.id.llAddDevice)
            val animator = addDeviceView?.animate()
            // If the panel is not in the layout, nothing is animated and it is never set to GONE.
            if (animator == null) return
            val currentView: A3RelativeLayout? = act.findViewById(R.id.llAddDevice)
            val bottom = currentView?.bottom?.toFloat() ?: 0f
            // Slide the view up by its bottom position, then hide it
            val translated = animator.translationY(bottom * -1f)
            val timed = translated?.setDuration(100)
            val slideAnimator = timed?.setInterpolator(AccelerateInterpolator())
            if (slideAnimator == null) return
            // The panel is set to GONE only when the 100 ms slide ends, so it stops taking layout
            // space afterwards.
            slideAnimator.withEndAction { hideView(act) }
            slideAnimator.start()
        }

        companion object {
            fun hideView(act: MainAct) {
                val v: A3RelativeLayout? = act.findViewById(R.id.llAddDevice)
                if (v != null) {
                    v.visibility = View.GONE
                }
            }
        }
    }

    class SaveNewDeviceAction(var ssid: String, var mac: String, var wifiSecurity: String, var type: Ref.ObjectRef<DeviceType>, var ctrlType: Int, var version: Double?, var act: MainAct, var username: String, var password: String,
                              var connIp: Ref.ObjectRef<String>, var modems: JSONArray) {
        fun saveNewDevice(name: String) {
            val dao = App.getDatabase()!!.deviceDao
            // The channel list is built from the resolved type and firmware version, and version
            // may be null.
            val d = Device(name, ssid, mac, wifiSecurity, null, type.element, false, ctrlType, version, Channel.CREATOR.createFor(type.element, act.baseContext, version), 1, null, null, null, username, password, null, getColor(act, R.color.colorPrimary))
            d.connIp = connIp.element
            d.connType = Protocol.UDP
            d.modems = modems
            dao.insertDevice(d)
        }
    }

    suspend fun delay700Coroutine() {
        kotlinx.coroutines.delay(700L)
    }

    suspend fun onStartCoroutine2() {
        try {
            // setupAct runs off the main thread. started is set only if it finishes without
            // throwing, so it stays unchanged after a failure.
            withContext(Dispatchers.IO) {
                setupAct()
            }
            SessionState.instance.started = true
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    suspend fun delay50Coroutine() {
        kotlinx.coroutines.delay(50L)
    }

    suspend fun delay100Coroutine() {
        kotlinx.coroutines.delay(100L)
    }
}

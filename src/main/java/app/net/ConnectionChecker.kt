package app.net

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.connection.AppPrefs
import app.mqtt.MqttManager
import app.remote.AppApiHolder
import app.update.UpdateAppDialog
import com.brideto.data.local.db.models.Device
import com.brideto.ui.app_update.UpdateApp
import events.AppEvent
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The addresses the app reaches and the checks made before reaching them. Every address is a
 * setting: the defaults are the values the app was made with, and runs and tests on one machine
 * set them to 127.0.0.1 (and free ports).
 */
class ConnectionChecker {

    companion object {
        /** The vendor's server: MQTT broker (host, scheme, port) and device API (http://host). */
        var brokerHost = "vendor.example"
        var brokerScheme = "tcp"
        var brokerPort = 1883
        /** The server's host name and address, as the connection debug screen probes them. */
        var serverName = "vendor.example"
        var serverIp = "203.0.113.29"
        /** Base of the app API (updates, firmware, privacy page). */
        var appApiUrl = "https://vendor.example"
        var countlyServerUrl = "https://vendor.example"
        var countlyAppKey = "brideto-android"
        var relogServer = ""
        var relogDevice = ""
        /** A device's own access point gives the phone this address for the device. */
        var deviceIp = "192.168.2.1"
        /** UDP: where discovery and commands go when the device's address is not known, and the port. */
        var broadcastIp = "255.255.255.255"
        var subnetBroadcastIp = "192.168.1.255"
        var udpPort = 5218
        /** The devices' web port; an answer over UDP names only the address. */
        var deviceHttpPort = 80

        /** Starts the check that the broker's host can be reached (MqttManager.isReady). */
        fun init(context: Context) = MqttManager.checkConnection(context.applicationContext)

        fun host(): String = brokerHost

        fun scheme(): String = brokerScheme

        fun port(): Int = brokerPort

        fun serverHost(): String = serverName

        fun getCountlyAppKey(): String = countlyAppKey

        fun getCountlyServerUrl(): String = countlyServerUrl

        fun getRelogServer(): String = relogServer

        fun getRelogDevice(): String = relogDevice

        /**
         * The child lock blocks commands to every device but the demo ones; a blocked call posts
         * APP_IS_LOCKED so the lock screen shows.
         */
        fun isConnectionBlocked(activity: Activity?, device: Device?): Boolean {
            if (device?.isDemo == true || activity?.let { AppPrefs.get(it) }?.isChildLockFullyActive != true) return false
            EventBus.getDefault().post(AppEvent.APP_IS_LOCKED)
            return true
        }
    }

    /**
     * Asks the app API for newer releases: isUpdated is true when one is offered (and shown),
     * false when none is, null with the error when the API can't be reached.
     */
    fun checkUpdate(activity: Activity, callback: (isUpdated: Boolean?, error: Throwable?) -> Unit) {
        AppApiHolder.api.checkAppUpdate(141).enqueue(object : Callback<UpdateApp> {
            override fun onResponse(call: Call<UpdateApp>, response: Response<UpdateApp>) {
                val update = response.body()
                if (!response.isSuccessful || update == null) {
                    callback(null, Throwable(response.errorBody()?.string()))
                    return
                }
                val sources = update.sources(activity)
                if (sources.isNotEmpty() && !activity.isFinishing) {
                    (activity as? AppCompatActivity)?.let {
                        UpdateAppDialog.create(sources, update.force).show(it.supportFragmentManager, "UpdateAppDialog")
                    }
                }
                callback(sources.isNotEmpty(), null)
            }

            override fun onFailure(call: Call<UpdateApp>, t: Throwable) {
                callback(null, t)
            }
        })
    }

    /** The update check made at start; then runs next. */
    fun check(activity: Activity, next: () -> Unit) {
        checkUpdate(activity) { _, _ -> next() }
    }
}

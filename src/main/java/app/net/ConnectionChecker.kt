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
 * The servers the app reaches (their addresses are settings in Hosts) and the checks made before
 * reaching them.
 */
class ConnectionChecker {

    companion object {
        /** Starts the check that the broker's host can be reached (MqttManager.isReady). */
        fun init(context: Context) = MqttManager.checkConnection(context.applicationContext)

        fun host(): String = Hosts.brokerHost

        fun scheme(): String = Hosts.brokerScheme

        fun port(): Int = Hosts.brokerPort

        fun serverHost(): String = Hosts.serverName

        fun getCountlyAppKey(): String = Hosts.countlyAppKey

        fun getCountlyServerUrl(): String = Hosts.countlyServerUrl

        fun getRelogServer(): String = Hosts.relogServer

        fun getRelogDevice(): String = Hosts.relogDevice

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

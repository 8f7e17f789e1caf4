package remote

import android.content.Context
import app.mqtt.MqttManager
import app.ui.runInBackground
import com.brideto.App

/**
 * The broker link of the stored devices that have an MQTT account: (re)opened when the phone's
 * network changes, closed with the main screen.
 */
class RemoteConnection private constructor(private val context: Context) {

    companion object {
        var instance: RemoteConnection? = null

        fun init(context: Context) {
            if (instance == null) instance = RemoteConnection(context.applicationContext)
        }

        fun connect(context: Context) {
            init(context)
            instance?.connect()
        }
    }

    fun connect() = runInBackground {
        if (!App.isOnline) return@runInBackground
        val manager = MqttManager.get(context)
        App.database?.deviceDao?.devices
            ?.filter { !it.isDemo && !it.mqttUsername.isNullOrEmpty() }
            ?.forEach { manager.connect(it.mqttUsername, it.mqttPassword, true, null) }
    }

    /** Closes every client; destroy keeps them from reconnecting. */
    fun disconnect(destroy: Boolean) {
        MqttManager.peek()?.setOnline(destroy)
    }
}

/*
 * Holds a table of MQTT clients keyed by client id and publishes Gson-serialized payloads through
 * the client stored under a given key. connect creates and stores a client, or reuses a stored
 * one. Instances come only from the companion, a CachedFactory that calls the private constructor
 * with a Context. The companion also keeps process-wide ready and connected flags, polls network
 * readiness, and builds client ids, server URIs and Paho options.
 */
package app.mqtt

import android.content.Context
import app.connection.AppPrefs
import app.net.ConnectionChecker
import app.ui.CachedFactory
import app.ui.Clock
import app.ui.NetworkUtils
import app.ui.postOnMainThread
import app.ui.runOnMainThread
import app.ui.runOnMainThreadDelayed
import com.google.gson.Gson
import com.brideto.data.local.db.models.Device
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import logging.Logger
import org.json.JSONObject
import random.RandomBase

class MqttManager private constructor(private val context: Context) {
    companion object : CachedFactory<MqttManager, Context>({ MqttManager(it) }) {

        private var appReady: Boolean = false

        private var appConnected: Boolean = false

        // Stores the readiness result in appReady and calls reset() when the network is ready but
        // not connected; otherwise it retries with attempt + 1, so attempts 0 to 30 run before
        // attempt 31 gives up.
        fun checkConnection(context: Context, attempt: Int = 0) {
            if (attempt > 30) {
                Logger.log("Me-MqttMngr", "check() > faild")
                return
            }

            val startTime = Clock.now()
            NetworkUtils.schedule({ ready ->
                setReady(ready)

                if (isReady()) {
                    if (!isConnected()) {
                        reset()
                    }
                } else {
                    postOnMainThread {
                        // Wait before retrying when the check came back quickly
                        val waitTime = Clock.now() - startTime
                        // A check that came back after 200 ms schedules its retry 1000 ms later,
                        // while one that took 600 ms retries at once because the check itself
                        // already waited.
                        if (waitTime < 500) {
                            runOnMainThreadDelayed(1000) { checkConnection(context, attempt + 1) }
                        } else {
                            runOnMainThread { checkConnection(context, attempt + 1) }
                        }
                    }
                }
            }, host = ConnectionChecker.host())
        }

        // Gives e.g. "mob_42_123456"; the suffix comes from the shared default generator with
        // bound 999999, so one user can hold several ids.
        fun generateClientId(userId: String): String {
            return "mob" + "_" + userId + "_" + (RandomBase.nextInt(999999))
        }

        // With clean session off, the broker keeps this client id's session between connections
        // under MQTT rules; Paho will not reconnect on its own, and timeouts are in seconds.
        fun createOptions(username: String?, password: String?): MqttConnectOptions {
            val mqttConnectOptions = MqttConnectOptions()
            mqttConnectOptions.userName = username
            mqttConnectOptions.isCleanSession = false
            mqttConnectOptions.password = password?.toCharArray()
            mqttConnectOptions.isAutomaticReconnect = false
            mqttConnectOptions.maxInflight = 5000
            mqttConnectOptions.connectionTimeout = 5
            mqttConnectOptions.keepAliveInterval = 30
            return mqttConnectOptions
        }

        fun isConnected(): Boolean {
            return appConnected
        }

        fun isReady(): Boolean {
            return appReady
        }

        fun getServerUri(context: Context): String {
            return when (AppPrefs.get(context).connectionType) {
                1 -> "tcp://" + ConnectionChecker.host() + ":" + 1883
                2 -> "ssl://" + ConnectionChecker.host() + ":" + 8883
                4 -> "wss://" + ConnectionChecker.host() + ":" + 8084
                else -> { // Other types use the configured scheme and port
                    ConnectionChecker.scheme() + "://" + ConnectionChecker.host() + ":" + ConnectionChecker.port()
                }
            }
        }

        fun reset() {
        }

        fun setReady(value: Boolean) {
            appReady = value
        }
    }


    private var online: Boolean = false;
    /**
     * Used as a map from client id to MqttClient, not as JSON; entries are added in connect and
     * nothing in this class removes them.
     */
    val clients: JSONObject = JSONObject()

    /**
     * Synchronized on the instance so two callers with the same new id cannot both pass the has()
     * check and create two clients.
     */
    @Synchronized
    fun connect(
        clientId: String?,
        serverUri: String?,
        reconnect: Boolean,
        callback: ((result: Boolean, mqttManager: MqttManager) -> Unit)?
    ) {
        Logger.log(
            "Me-MqttMngr",
            "connect(" + clientId + ", " + serverUri + ", " + reconnect + ", " + callback + ")"
        )
        // The callback reports false for a missing id or URI, for an unknown id without reconnect,
        // or when construction throws.
        if (clientId == null || clientId.isEmpty() || serverUri == null || serverUri.isEmpty()) {
            Logger.log("Me-MqttMngr", "connect() return")
            callback?.invoke(false, this)
            return
        }
        val keys = clients.keys()?.asSequence()?.joinToString()
        Logger.log("Me-MqttMngr", "connect("+clientId +", "+ serverUri +", "+ reconnect +", "+ callback +") > "+ keys)
        if (clients.has(clientId)) {
            Logger.log("Me-MqttMngr", "connect() > client exists")
            if (reconnect) {
                val client = clients.opt(clientId)
                if (client != null) {
                    Logger.log("Me-MqttMngr", "connect() > client reconnect")
                    (client as MqttClient).reconnect { result ->
                        callback?.invoke(result, this)
                    }
                }
            } else {
                // For a stored id without reconnect, true is reported without checking the
                // client's connection state.
                callback?.invoke(true, this)
            }
        } else {
            if(reconnect){
                try {
                    val client = MqttClient(context, clientId, serverUri)
                    // Stored before connecting, so a repeat call while pending or after a failure
                    // takes the stored-client path instead of creating another client.
                    clients.put(clientId, client)
                    client.connect { result ->
                        callback?.invoke(result, this)
                    }
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    Logger.error("Me-MqttMngr", "connect() error", throwable, true)
                    callback?.invoke(false, this)
                }
            }else{
                Logger.log("Me-MqttMngr", "connect() else")
                callback?.invoke(false, this)
            }

        }
    }

    /**
     * The device's mqttUsername is the client key; with a null device or no stored client nothing
     * is sent and response is never called.
     */
    fun publishToDevice(
        device: Device?,
        payload: Any,
        timeout: Int,
        retained: Boolean,
        response: (MqttMessage?) -> (Unit)
    ) {
        publishRaw(
            device?.mqttUsername,
            Gson().toJson(payload).toString(),
            timeout,
            retained,
            response
        )
    }

    /**
     * The topic argument is used as the client lookup key, as in publishToDevice.
     */
    fun publish(
        topic: String?,
        payload: Any,
        timeout: Int = 4000,
        retained: Boolean = false,
        response: (MqttMessage?) -> Unit
    ) {
        publishRaw(
            topic,
            Gson().toJson(payload).toString(),
            timeout,
            retained,
            response
        )
    }

    private fun publishRaw(
        clientId: String?,
        payload: String,
        timeout: Int,
        retained: Boolean,
        response: (MqttMessage?) -> (Unit)
    ) {
        Logger.log("Me-MqttMngr", "publish(" + clientId + ", " + payload + ")")
        (clients.opt(clientId) as MqttClient?)?.publish(payload, timeout, retained, response)
    }

    /**
     * Passes the same value to setDestroyed on every stored client and disconnects each; an
     * exception from one client ends the loop, leaving later clients untouched.
     */
    fun setOnline(value: Boolean) {
        online = value
        try {
            clients.keys()?.let { keys ->
                while (keys.hasNext()) {
                    val key = keys.next()
                    (clients.opt(key) as MqttClient?)?.let{
                        it.setDestroyed(value)
                        it.disconnect()
                    }
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }
}

/*
 * Wraps one Android MQTT service client for a single clientId. It connects with a six-second
 * timeout, subscribes to the clientId's subscribe topic once connected, and publishes payloads
 * whose answers arrive on that topic. Connect results reach callers through a Boolean callback,
 * while failures and lost connections schedule delayed retries through a shared runnable that
 * counts attempts. Each successful publish queues a response callback and a timeout runnable, and
 * a message on the subscribed topic or the oldest timeout completes and removes the head of both
 * queues. The connecting and destroyed flags make connect refuse a second attempt while one is in
 * flight and return early after destruction.
 */
package app.mqtt

import android.content.Context
import android.os.Handler
import android.os.Looper
import events.AppEvent
import app.extensions.isPek
import app.extensions.toPublishTopic
import app.extensions.toSubscribeTopic
import logging.Logger
import app.ui.cancelOnUi
import app.ui.isMobileDataEnabled
import app.ui.isWifiEnabled
import app.ui.postOnUiDelayed
import app.ui.runOnUi
import app.ui.runOnUiDelayed
import com.brideto.App
import com.brideto.utils.connection.ConnMngr
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.greenrobot.eventbus.EventBus

class MqttClient(private val context: Context, val clientId: String?, private val serverUri: String?) {

    /**
     * Replaced on every connect attempt after the previous client is torn down by disconnect; null
     * before the first attempt.
     */
    private var client: info.mqtt.android.service.MqttAndroidClient? = null
    /**
     * Changed only through setDestroyed; while true, connect returns without invoking its
     * callback.
     */
    private var destroyed = false
    /**
     * True from the start of a connect attempt until success, failure, timeout, connection loss,
     * disconnect or a setup exception clears it.
     */
    private var connecting = false
    /**
     * Raised by each run of reconnectRunnable; set back to 0 by a successful connect and by
     * reconnect once it exceeds 3.
     */
    private var reconnectCounter = 0
    /**
     * Set by publish to the clientId's subscribe topic; messageArrived resolves pending responses
     * just for messages on this topic.
     */
    private var subscribeTopic: String? = ""

    // Pending responses and their timeouts, matched in publish order.
    private val responseCallbacks = mutableListOf<((MqttMessage?) -> Unit)>()
    /**
     * Main-looper handler that runs publish timeouts; removeCallbacks must use this same handler
     * to cancel them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept parallel to responseCallbacks, so position i holds the timeout for callback i; both
     * lists are always trimmed from the head together.
     */
    private val timeoutRunnables = mutableListOf<Runnable>()
    val logTag: String get() = "Me-MClient-$clientId"

    // Fails a connect attempt that got no answer in time.
    private val connectTimeoutRunnable = object : Runnable {

        fun setCallback(callback: ((Boolean) -> Unit)?) {
            this.callback = callback
        }

        private var callback: ((Boolean) -> Unit)? = null
        // Reports false at most once per arming, because the callback is cleared after use; the
        // callback set in connect also marks that attempt as timed out.
        override fun run() {
            setConnecting(false)
            callback?.invoke(false)
            callback = null
        }
    }

    private val reconnectRunnable = object : Runnable {

        fun setCallback(callback: ((Boolean) -> Unit)?) {
            this.callback = callback
        }

        private var callback: ((Boolean) -> Unit)? = null
        override fun run() {
            Logger.debug(logTag, "runnable > run()", true)
            // Each run counts one attempt: runs that bring the counter to 1, 2 or 3 call connect,
            // and from the fourth on the callback gets false without connecting, e.g. 3 becomes 4
            // and fails.
            reconnectCounter++
            if (reconnectCounter <= 3) {
                Logger.debug(logTag, "runnable > run() > counter is <= 3", true)
                connect(callback)
            } else {
                callback?.invoke(false)
            }
            callback = null
        }
    }

    private fun postForReconnect(delaySec: Int, callback: ((Boolean) -> Unit)?) {
        Logger.debug(logTag, "postForReconnect()", true)
        // Cancelling first keeps at most one retry pending, so a newer request replaces an older
        // one.
        cancelOnUi(reconnectRunnable)
        // No retry is scheduled when the Wi-Fi SSID passes isPek or App.isOnline is false; the
        // given callback is then not invoked here.
        if (ConnMngr.getWifiSsid(context).isPek() || App.isOnline == false) {
            return
        }

        Logger.debug(logTag, "postForReconnect() > onUI()", true)
        reconnectRunnable.setCallback(callback)
        // Delay is given in seconds and converted to milliseconds, e.g. 3 becomes 3000.
        postOnUiDelayed(reconnectRunnable, delaySec * 1000)
    }

    /**
     * Subscribes at QoS 0; listener results are handed to the UI thread, while the not-connected
     * and exception paths report false on the calling thread.
     */
    private fun subscribe(topic: String?, callback: ((Boolean) -> Unit)?) {
        try {
            Logger.debug(logTag, "subscribe($topic)", true)
            if (client?.isConnected == true) {
                Logger.debug(logTag, "subscribe($topic) > isConnected", true)
                client?.subscribe(topic!!.toSubscribeTopic(), 0, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Logger.debug(logTag, "subscribe() > onSuccess()", true)
                        runOnUi { callback?.invoke(true) }
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Logger.debug(logTag, "subscribe() > onFailure()", true)
                        runOnUi { callback?.invoke(false) }
                    }
                })
            } else {
                callback?.invoke(false)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.error(logTag, "subscribe() > error", e, true)
            callback?.invoke(false)
        }
    }

    fun setConnecting(connecting: Boolean) {
        this.connecting = connecting
    }

    fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    fun connect(callback: ((Boolean) -> Unit)?) {
        try {
            if (destroyed == true) {
                Logger.debug(logTag, "connect() > is destroyed")
                connecting = false
                return
            }

            // A second call during an attempt is answered false immediately instead of starting
            // another client.
            if (connecting) {
                Logger.debug(logTag, "connect() > client is conning")
                callback?.invoke(false)
                return
            } else {
                try {
                    // An already connected client counts as success; otherwise the old client is
                    // torn down before a new one is built, which also clears connecting.
                    if (client?.isConnected == true) {
                        Logger.debug(logTag, "connect() > client is conned")
                        callback?.invoke(true)
                        return
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Logger.error(logTag, "connect() error", e, true)
                }
                disconnect()
            }

            // With both Wi-Fi and mobile data off, the caller gets false now and a callback-less
            // retry is scheduled in 6 seconds.
            if (isWifiEnabled(context) == false && isMobileDataEnabled(context) == false) {
                Logger.debug(logTag, "connect() > wifi & data is not enabled")
                callback?.invoke(false)
                postForReconnect(6, null)
                return
            }

            Logger.debug(logTag, "connect() > wifi or data is enabled")

            // Set before the client is built so overlapping connect calls are refused.
            connecting = true

            client = info.mqtt.android.service.MqttAndroidClient(
                context, MqttManager.getServerUri(context), MqttManager.generateClientId(clientId.orEmpty())
            )
            client!!.setCallback(object : MqttCallback {
                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    Logger.debug(
                        logTag,
                        "connect() > messageArrived(): " + "id: ${message?.id}  -  message: $message  -  topic: $topic",
                        true
                    )
                    // The first message on the subscribed topic completes the oldest pending
                    // publish and cancels its timeout, keeping both queues aligned.
                    if (topic == subscribeTopic) {
                        timeoutRunnables.firstOrNull()?.apply {
                            handler.removeCallbacks(this)
                            timeoutRunnables.removeFirstOrNull()
                        }
                        responseCallbacks.firstOrNull()?.invoke(message)
                        responseCallbacks.removeFirstOrNull()
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    Logger.debug(logTag, "connect() > deliveryComplete()", true)
                }

                // A lost connection cancels the connect timeout and retries in 3 seconds with this
                // attempt's callback, so that callback can be invoked again with the later result.
                override fun connectionLost(cause: Throwable?) {
                    cancelOnUi(connectTimeoutRunnable)
                    setConnecting(false)
                    cause?.printStackTrace()
                    Logger.debug(logTag, "connect() > connectionLost()", true)
                    postForReconnect(3, callback)
                }
            })

            // Shared by the listener and the timeout callback: after the 6-second timeout fires, a
            // late success disconnects the new client and a late failure is ignored, so the caller
            // hears one result.
            var timedOut = false
            client!!.connect(
                MqttManager.createOptions(clientId, serverUri),
                null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        if (timedOut) {
                            try {
                                asyncActionToken?.client?.disconnect()
                            } catch (e: Throwable) {
                            }
                            return
                        }
                        // Success stops the timeout and resets the retry count; the Boolean the
                        // caller finally sees comes from subscribe.
                        cancelOnUi(connectTimeoutRunnable)
                        setConnecting(false)
                        reconnectCounter = 0
                        Logger.debug(logTag, "connect() > onSuccess()", true)
                        subscribe(clientId, callback)
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        if (timedOut) return
                        cancelOnUi(connectTimeoutRunnable)
                        setConnecting(false)
                        exception?.printStackTrace()
                        Logger.debug(logTag, "connect() > onFailure()", true)
                        callback?.invoke(false)
                        // Failure reports false now and schedules a callback-less retry in 3
                        // seconds.
                        postForReconnect(3, null)
                    }
                })

            connectTimeoutRunnable.setCallback { timedOut = true; callback?.invoke(it) }
            postOnUiDelayed(connectTimeoutRunnable, 6000)
            Logger.debug(logTag, "connect() > post connectingFailed for 6s")
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.exception(logTag, e, true)
            connecting = false
            callback?.invoke(false)
            postForReconnect(6, null)
        }
    }

    fun reconnect(callback: ((Boolean) -> Unit)?) {
        // Refuses when the Wi-Fi SSID passes isPek or App.isOnline is false, reporting false on
        // the UI thread.
        val isPek = ConnMngr.getWifiSsid(context).isPek()
        val isConn = App.isOnline

        if (isPek || isConn == false) {
            Logger.debug(logTag, "reconnect() > isPek: $isPek  ||  isConn: $isConn", true)
            runOnUi { callback?.invoke(false) }
            return
        }

        // Once the retry limit is exhausted, the counter is reset and a fresh attempt is forced;
        // if one is still marked in flight, the pending retry is cancelled and after 3000 ms
        // connecting is cleared so connect is not refused.
        if (reconnectCounter > 3) {
            Logger.debug(logTag, "reconnect() > reconnect counter is > 3", true)
            reconnectCounter = 0
            if (connecting) {
                Logger.debug(logTag, "reconnect() > connecting == true", true)
                cancelOnUi(reconnectRunnable)
                runOnUiDelayed(3000) {
                    Logger.debug(logTag, "reconnect() > onUI > connect", true)
                    setConnecting(false)
                    connect(callback)
                }
            } else {
                Logger.debug(logTag, "reconnect() > connect()", true)
                connect(callback)
            }
        } else {
            Logger.debug(logTag, "reconnect() > reconnect counter is <= 3", true)
            // Within the limit, an idle client connects at once after dropping any scheduled
            // retry; a busy one answers false.
            if (connecting == false) {
                Logger.debug(logTag, "reconnect() > !connecting > connect()", true)
                cancelOnUi(reconnectRunnable)
                connect(callback)
            } else {
                Logger.debug(logTag, "reconnect() > callback.invoke", true)
                runOnUi { callback?.invoke(false) }
            }
        }
    }

    fun disconnect() {
        // Each step sits in its own try so a throwing unsubscribe or disconnect still lets the
        // later steps run.
        if (client != null) {
            Logger.debug(logTag, "disconnect()", true)
            try {
                client?.unsubscribe(clientId!!.toSubscribeTopic())
            } catch (e: Throwable) {
            }
            try {
                client?.disconnect()
            } catch (e: Throwable) {
            }
            try {
                client?.unregisterResources()
                client?.close()
            } catch (e: Throwable) {
            }
        }
        // Cleared even when no client exists, so a stale flag cannot block the next connect.
        connecting = false
    }

    /**
     * Publishes at QoS 0 without retain; the response is queued only after the broker accepts the
     * publish, and timeout is in milliseconds.
     */
    fun publish(payload: String, timeout: Int, sendEvents: Boolean, response: (MqttMessage?) -> Unit) {
        try {
            // Refreshed on every publish so messageArrived matches replies on the clientId's
            // subscribe topic.
            subscribeTopic = clientId?.toSubscribeTopic()
            client!!.publish(clientId!!.toPublishTopic(),
                payload.toByteArray(charset = Charsets.UTF_8),
                0,
                false,
                null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Logger.debug(
                            logTag,
                            "publish() > onSuccess() > id: ${asyncActionToken?.messageId}  -  payload: $payload"
                        )
                        responseCallbacks.add(response)

                        // Completes the oldest pending callback with null, not necessarily the one
                        // queued with it, and removes the head of both lists.
                        val runnable = Runnable {
                            responseCallbacks.firstOrNull()?.apply {
                                invoke(null)
                                Logger.debug(logTag, "publish() > timeouted", true)
                                responseCallbacks.removeFirstOrNull()
                                timeoutRunnables.removeFirstOrNull()?.let { handler.removeCallbacks(it) }
                            }
                        }
                        // E.g. a timeout of 5000 gives the reply 5 seconds before the response
                        // receives null.
                        handler.postDelayed(runnable, timeout.toLong())
                        timeoutRunnables.add(runnable)
                        if (sendEvents) EventBus.getDefault().post(AppEvent.COMMAND_MESSAGE_SENT)
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Logger.debug(
                            logTag,
                            "publish() > onFailure() > id: ${asyncActionToken?.messageId}  -  payload: $payload"
                        )
                        // A rejected publish is never queued, so its response is answered directly
                        // with null.
                        response.invoke(null)
                        if (sendEvents) EventBus.getDefault()
                            .post(AppEvent.COMMAND_MESSAGE_SEND_FAILED)
                    }
                })
        }
        catch (e: Throwable) {
            // Reached when the client or clientId is null or publish throws; the response still
            // receives null and a failure event is posted if requested.
            e.printStackTrace()
            Logger.error(logTag, "publish() error", e, true)
            response.invoke(null)
            if (sendEvents) EventBus.getDefault().post(AppEvent.COMMAND_MESSAGE_SEND_FAILED)
        }
    }
}

// Stand-in for the Android MQTT client (info.mqtt.android.service, not served by any registry):
// Paho's MqttAsyncClient does the work, and its results and messages are handed to the main
// thread as the Android client does.
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The context is never used here, and MemoryPersistence keeps in-flight QoS 1 and 2 messages only
 * in memory. The Android client instead runs the connection in MqttService and stores arriving
 * messages in its own database until they are handed over.
 */
class MqttAndroidClient(context: Context, serverURI: String?, clientId: String?) :
    MqttAsyncClient(serverURI, clientId, MemoryPersistence()) {

    private val main = Handler(Looper.getMainLooper())

    // The Android client unregisters its receiver and service binding here; this stand-in has neither.
    fun unregisterResources() {}

    private fun IMqttActionListener?.onMain(): IMqttActionListener? = this?.let { listener ->
        object : IMqttActionListener {
            override fun onSuccess(token: IMqttToken?) {
                main.post { listener.onSuccess(token) }
            }

            override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                main.post { listener.onFailure(token, exception) }
            }
        }
    }

    override fun connect(options: MqttConnectOptions?, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        super.connect(options, userContext, callback.onMain())

    override fun subscribe(topicFilter: String?, qos: Int, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        super.subscribe(topicFilter, qos, userContext, callback.onMain())

    override fun publish(
        topic: String?, payload: ByteArray?, qos: Int, retained: Boolean, userContext: Any?, callback: IMqttActionListener?
    ): IMqttDeliveryToken = super.publish(topic, payload, qos, retained, userContext, callback.onMain())

    override fun setCallback(callback: MqttCallback?) {
        super.setCallback(callback?.let { target ->
            object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {
                    main.post { target.connectionLost(cause) }
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    main.post { target.messageArrived(topic, message) }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    main.post { target.deliveryComplete(token) }
                }
            }
        })
    }
}

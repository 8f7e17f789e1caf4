/*
 * Runs a real MQTT round trip: a second Paho client plays the device, records each payload on the
 * request topic and answers on the response topic. Meanwhile DeviceConnector sends getState, and
 * the test pumps the Robolectric main looper until onResponse or onError fires.
 */
package app.net

import android.os.Looper
import app.connection2.Protocol
import com.brideto.data.local.db.models.Device
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** A control screen's request through the broker (mosquitto on 127.0.0.1:1883), the test playing the device. */
@RunWith(RobolectricTestRunner::class)
class MqttRoundTripTest {

    @Test
    fun requestIsPublishedAndTheDevicesAnswerReachesOnResponse() {
        Hosts.brokerHost = "127.0.0.1"
        Hosts.brokerScheme = "tcp"
        Hosts.brokerPort = 1883
        // A nanoTime suffix keeps this run's topics and client ids apart from other runs on the
        // same broker.
        val id = "dev${System.nanoTime()}"
        // Written on Paho's callback thread and read on the test thread, hence a concurrent list.
        val requests = CopyOnWriteArrayList<String>()
        val deviceSide = MqttClient("tcp://127.0.0.1:1883", "${id}_device", MemoryPersistence())
        deviceSide.connect()
        deviceSide.subscribe("$id/request", 0) { _, message ->
            requests.add(String(message.payload))
            deviceSide.publish("$id/response", MqttMessage("""{"section":"Control","str":"1,0,1"}""".toByteArray()).apply { qos = 0 })
        }
        // The request reaches the subscription above only if the connector builds its topics from
        // mqttUsername, which is set to id here.
        val device = Device().apply { connType = Protocol.MQTT; mqttUsername = id; mqttPassword = "secret" }
        var response: MqttResponse? = null
        var error: Throwable? = null
        try {
            DeviceConnector.sendMqttRequest(RuntimeEnvironment.getApplication(), false, device, MqttRequest.getState,
                onResponse = { response = it }, onError = { error = it })
            val deadline = System.currentTimeMillis() + 15_000
            // The main looper is idled every 20 ms so that callbacks posted to it run; the loop
            // gives up after 15 s.
            while (response == null && error == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        } finally {
            deviceSide.disconnect()
        }
        assertEquals(null, error)
        assertEquals(listOf("""{"section":"Control","value":{"CMD":1}}"""), requests)
        assertEquals("1,0,1", response?.str)
    }
}

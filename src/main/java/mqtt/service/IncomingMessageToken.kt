/*
 * Extends MqttTokenBase with an MqttMessage fixed at construction so it can act as an
 * IMqttDeliveryToken. Completion, waiting, listener calls and the delegate all come from the base
 * class.
 */
package mqtt.service

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * A token that also carries an MQTT message
 */
internal class IncomingMessageToken(
    client: info.mqtt.android.service.MqttAndroidClient,
    userContext: Any?,
    listener: IMqttActionListener?,
    private var message: MqttMessage
) :
    MqttTokenBase(client, userContext, listener), IMqttDeliveryToken {

    override fun getMessage(): MqttMessage = message
}

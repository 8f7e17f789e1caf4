package mqtt.service

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage

/**
 * A token whose completion state is fixed when it is created; waiting on it returns at once.
 */
internal class CompletedToken(private val complete: Boolean) : IMqttToken {

    /**
     * Reports the flag given at construction. waitForCompletion never blocks and the message id is always 0.
     */
    override fun isComplete(): Boolean = complete

    override fun getClient(): IMqttAsyncClient? = null

    override fun getActionCallback(): IMqttActionListener? = null

    @Throws(MqttException::class)
    override fun waitForCompletion() {
        // Nothing to wait for
    }

    override fun waitForCompletion(timeout: Long) = waitForCompletion()

    override fun getResponse(): MqttWireMessage? = null

    override fun getMessageId(): Int = 0

    override fun getException(): MqttException? = null

    override fun setActionCallback(listener: IMqttActionListener?) {}

    override fun getTopics(): Array<String>? = null

    override fun setUserContext(userContext: Any?) {}

    override fun getUserContext(): Any? = null

    override fun getGrantedQos(): IntArray? = null

    override fun getSessionPresent(): Boolean = false

}

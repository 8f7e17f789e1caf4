package mqtt.service

import org.eclipse.paho.client.mqttv3.MqttException

/**
 * A token whose completion state is fixed when it is created; waiting on it returns at once.
 */
internal class CompletedToken(private val complete: Boolean) : ka.e_2 {

    /**
     * Reports the flag given at construction. e() never blocks and f() is always 0.
     */
    override fun a(): Boolean = complete

    override fun c(): ka.b_2? = null

    override fun b(): ka.a_2? = null

    @Throws(MqttException::class)
    override fun e() {
        // Nothing to wait for
    }

    override fun d(): oa.u_2? = null

    override fun f(): Int = 0

}

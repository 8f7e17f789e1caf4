/*
 * Turns an error into a call on the wrapped MQTT callback with a null response, the stored mode
 * and the error.
 */
package app.connect

import com.brideto.data.local.models.SwitchMode
import com.brideto.utils.connection.mqtt.MqttResponse

class MqttErrorCallbackC(
    private val callback: (MqttResponse?, SwitchMode?, Throwable?) -> Unit,
    private val mode: SwitchMode,
) : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) = callback.invoke(null, mode, p1)
}

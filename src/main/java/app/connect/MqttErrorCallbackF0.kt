/*
 * Forwards an error to the wrapped MQTT callback as null response, stored mode and error; the
 * stored mode may be null.
 */
package app.connect

import com.brideto.data.local.models.SwitchMode
import com.brideto.utils.connection.mqtt.MqttResponse

class MqttErrorCallbackF0(
    private val callback: (MqttResponse?, SwitchMode?, Throwable?) -> Unit,
    private val mode: SwitchMode?,
) : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) = callback.invoke(null, mode, p1)
}

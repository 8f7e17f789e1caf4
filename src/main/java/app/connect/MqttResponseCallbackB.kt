/*
 * Casts any response to MqttResponse and forwards it with the stored mode and a null error; other
 * types throw ClassCastException.
 */
package app.connect

import com.brideto.data.local.models.SwitchMode
import com.brideto.utils.connection.mqtt.MqttResponse

class MqttResponseCallbackB(
    private val callback: (MqttResponse?, SwitchMode?, Throwable?) -> Unit,
    private val mode: SwitchMode,
) : (Any) -> Unit {
    override fun invoke(response: Any) = callback.invoke(response as MqttResponse, mode, null)
}

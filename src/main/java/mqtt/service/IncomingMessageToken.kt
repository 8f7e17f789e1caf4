package mqtt.service

/**
 * A token that also carries an MQTT message
 */
internal class IncomingMessageToken(
    client: info.mqtt.android.service.MqttAndroidClient,
    userContext: Any?,
    listener: ka.a_2?,
    private var message: ka.l_2
) :
    MqttTokenBase(client, userContext, listener), ka.c_2

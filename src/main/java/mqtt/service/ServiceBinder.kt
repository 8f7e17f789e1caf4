package mqtt.service

import android.os.Binder
import info.mqtt.android.service.MqttService

/**
 * A Binder that gives bound clients access to the MqttService.
 */
class ServiceBinder(
    // MqttService instance
    private val service: MqttService
) : Binder() {


    /**
     * The handle set through [setClientHandle].
     */
    private var clientHandle: String? = null

    /**
     * Get the service this binder was created with
     *
     * @return MqttService instance
     */
    fun getService(): MqttService {

        // Returns the same instance every time, so all bound clients share one MqttService.
        return service
    }

    fun setClientHandle(handle: String?) {

        clientHandle = handle
    }

}

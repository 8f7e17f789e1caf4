// Stand-in for the Android MQTT client's service (info.mqtt.android.service): the clients here
// connect directly, so the service only hands out its binder.
package info.mqtt.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import mqtt.service.ServiceBinder

class MqttService : Service() {
    override fun onBind(intent: Intent?): IBinder = ServiceBinder(this)
}

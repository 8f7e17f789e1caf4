package com.brideto.ui

import android.net.Uri
import com.brideto.utils.connection.mqtt.MqttOwner
import java.net.URLDecoder

internal fun loginIntent(data: Uri, act: MainAct) {
    val username = URLDecoder.decode(data.getQueryParameter("username"), "UTF-8")
    val password = URLDecoder.decode(data.getQueryParameter("password"), "UTF-8")
    val mqttOwner = MqttOwner(act)
    mqttOwner.set(username, password)
}

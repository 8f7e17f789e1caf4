/*
 * Stores the username and password from a login URI's query in MqttOwner; if either one is
 * missing, it does nothing.
 */
package com.brideto.ui

import android.net.Uri
import com.brideto.utils.connection.mqtt.MqttOwner
import java.net.URLDecoder

internal fun loginIntent(data: Uri, act: MainAct) {
    val username = data.getQueryParameter("username") ?: return
    val password = data.getQueryParameter("password") ?: return
    val mqttOwner = MqttOwner(act)
    mqttOwner.set(username, password)
}

package net

import app.mqtt.MqttManager

object ServerStatus {
    /** Whether the server's host was found reachable by the last check (ConnectionChecker.init). */
    fun isUp(): Boolean = MqttManager.isReady()
}

package com.brideto.ui.account

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.brideto.data.local.db.models.Device
import com.brideto.data.remote.DevicesResponse

@Keep
data class OwnDevice(
    @SerializedName("own")
    @Expose
    var own: Boolean = false
) : Device() {
    /**
     * Copies only the listed Device fields. own keeps its default of false.
     */
    constructor(device: Device) : this() {
        id = device.id
        name = device.name
        ssid = device.ssid
        mac = device.mac
        password = device.password
        type = device.type
        ctrlType = device.ctrlType
        version = device.version
        channels = device.channels
        apState = device.apState
        captive = device.captive
        flags = device.flags
        modemsId = device.modemsId
        mqttUsername = device.mqttUsername
        mqttPassword = device.mqttPassword
    }
    /**
     * Only ssid comes from the item. name is forced to null, and every other Device field keeps
     * its default.
     */
    constructor(item: DevicesResponse.Item, own: Boolean) : this() {
        name = null
        ssid = item.value
        this.own = own
    }
}

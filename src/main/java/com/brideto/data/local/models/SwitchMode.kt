/*
 * Chooses the command byte sent for a switch mode from the current state, protocol, device type
 * and firmware version. The Device overload unpacks a device into those arguments.
 */
package com.brideto.data.local.models

import android.content.Context

import app.connection2.Protocol

import app.ui.getStringRes

import com.brideto.R
import com.brideto.data.local.db.models.Device

enum class SwitchMode {
    TOGGLE_ON_OFF {
        override fun code(state: Boolean?, protocol: Protocol?, type: DeviceType2?, version: Double?): Byte {
            // Sends the opposite of the current state, or a toggle when the state is unknown
            var code = when (state) {
                null -> ActionType.TOGGLE.code
                true -> ActionType.OFF.code
                false -> ActionType.ON.code
            }
            // Each ActionType code is shifted up by one. So a true state gives 0 to 1, a false
            // state gives 1 to 2, and null gives 2 to 3.
            code++
            return code.toByte()
        }
    },
    ON_THEN_OFF {
        override fun code(state: Boolean?, protocol: Protocol?, type: DeviceType2?, version: Double?): Byte {
            // PSH213 and PSH214 over MQTT at version 4.0 or lower send 4, and a null version
            // counts as 0.0. Every other case sends 5.
            return (if (protocol == Protocol.MQTT && (type == DeviceType2.PSH213 || type == DeviceType2.PSH214)
                && (version ?: 0.0) <= 4.0
            ) ActionType.PUSH.code else ActionType.PUSH.code + 1).toByte()
        }
    };

    fun nameStr(context: Context?): String = when (this) {
        TOGGLE_ON_OFF -> context?.getStringRes(R.string.switch_between_on_and_off) ?: ""
        ON_THEN_OFF -> context?.getStringRes(R.string.moments_on_and_then_off) ?: ""
    }

    abstract fun code(
        state: Boolean? = null,
        protocol: Protocol? = null,
        type: DeviceType2? = null,
        version: Double? = null
    ): Byte

    /**
     * Passes connType, group and version from the device. A null device gives null for all of
     * them, so ON_THEN_OFF yields 5.
     */
    fun code(device: Device?, state: Boolean?): Byte =
        code(state = state, protocol = device?.connType, type = device?.group, version = device?.version)
}

/*
 * Bundles a group with its devices, and keeps the group's count equal to the device list size
 * whichever property is set last.
 */
package com.brideto.data.local.db.models

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class GroupJoinDevices : Serializable {

    var group: Group = Group()
        set(group) {
            field = group
            field.count = devices.size
        }

    var devices: List<Device> = ArrayList()
        set(devices) {
            field = devices
            group.count = devices.size
        }
}

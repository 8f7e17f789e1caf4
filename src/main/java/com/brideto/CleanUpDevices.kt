/*
 * Tidies stored devices at startup; App.onCreate runs it with runInBackground right after the
 * database is built. It reaches the database only through App.database, so it does nothing while
 * that is null. Demo rows are deleted first. The device list is then read once and used for two
 * passes, each in its own try, so a failing pass does not stop the next one.
 */
package com.brideto

import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import com.brideto.data.local.models.SwitchMode

internal object CleanUpDevices : () -> Unit {

override fun invoke() {
    try {
    App.database?.deviceDao?.deleteDemos()
    App.database?.deviceDao?.deleteOldDemos()
    val devices : List<Device>? = App.database?.deviceDao?.devices
    devices?.apply {
        try {
            // A device with a null type makes !! throw, and that skips deleteByTypes for the whole
            // list.
            val types = filter { !it.isDemo }.map { it.type!! }.distinct().toTypedArray()
            App.database?.deviceDao?.deleteByTypes(types)
        }
        catch ( e : Throwable ) {
            e.printStackTrace()
        }
    }
    devices?.apply {
        try {
            // Every remote gets all four fixed flags on each channel and ON_THEN_OFF as each
            // channel's click action. The row is written back only when some channel changed, so a
            // remote that already matches causes no update.
            filter { it.type == DeviceType.REMOTE }.forEach { device ->
                var changed = false
                if ( device.channels?.any { !it.nameFixed } == true ) {
                    device.channels?.forEach { it.nameFixed = true }
                    changed = true
                }
                if ( device.channels?.any { it.clickAction != SwitchMode.ON_THEN_OFF } == true ) {
                    device.channels?.forEach { it.clickAction = SwitchMode.ON_THEN_OFF }
                    changed = true
                }
                if ( device.channels?.any { !it.clickActionFixed } == true ) {
                    device.channels?.forEach { it.clickActionFixed = true }
                    changed = true
                }
                if ( device.channels?.any { !it.timeoutFixed } == true ) {
                    device.channels?.forEach { it.timeoutFixed = true }
                    changed = true
                }
                if ( changed ) {
                    App.database?.deviceDao?.update(device)
                }
            }
        }
        catch ( e : Throwable ) {
            e.printStackTrace()
        }
    }
    try {
        App.database?.modemDao?.countGroups()
    } catch ( e : Throwable ) {
        e.printStackTrace()
    }
    }
    catch ( e : Throwable ) {
        e.printStackTrace()
    }
}
}

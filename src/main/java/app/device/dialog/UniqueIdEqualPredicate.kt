/*
 * Treats two devices as equal when their uniqueId values are equal.
 */
package app.device.dialog

import com.brideto.data.local.db.models.Device

object UniqueIdEqualPredicate : (Device, Device) -> Boolean {
    override fun invoke(p1: Device, p2: Device): Boolean {
        return p1.uniqueId == p2.uniqueId
    }
}

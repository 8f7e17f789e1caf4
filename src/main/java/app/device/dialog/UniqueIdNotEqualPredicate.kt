/*
 * Reports true when uniqueIds differ, including when the second device is null.
 */
package app.device.dialog

import com.brideto.data.local.db.models.Device

object UniqueIdNotEqualPredicate : (Device, Device?) -> Boolean {
    override fun invoke(p1: Device, p2: Device?): Boolean {
        return p1.uniqueId != p2?.uniqueId
    }
}

/*
 * Deletes one device from the local database; a null device or database ends in a printed
 * exception.
 */
package app.device.dialog

import com.brideto.App
import com.brideto.data.local.db.models.Device

internal class DeleteDeviceAction(private val device: Device?) : () -> Unit {
    override fun invoke() {
        try {
            App.database?.deviceDao!!.delete(device!!)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}

/*
 * Deletes a list of devices from the local database in one call. A null database skips the
 * deletion; a null list throws, and the exception is printed.
 */
package app.device.dialog

import com.brideto.App
import com.brideto.data.local.db.models.Device

internal class DeleteDevicesAction(private val devices: List<Device>?) : () -> Unit {
    override fun invoke() {
        try {
            val dao = App.database?.deviceDao
            if (dao != null) {
                val list = devices!!
                // Only delete when every element is a Device
                dao.deleteList((if (list.all { it is Device }) list else null)!!)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}

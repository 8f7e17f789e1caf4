/*
 * Saves a new background color to the stored row for the fragment's device; if no row has that id,
 * nothing is written.
 */
package app.ui.base

import com.brideto.App

internal class DeviceColorSetter(
    private val fragment: DeviceFragment
) : (Int) -> Unit {

    override fun invoke(color: Int) {
        App.database!!.deviceDao.findById(fragment.device!!.id)?.let {
            it.backgroundColor = color
            App.database?.deviceDao?.update(it)
        }
    }

}

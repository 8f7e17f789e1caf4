package app.devices.password

import android.app.Activity
import android.widget.ProgressBar
import app.ui.fadeOut
import app.ui.toast
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device

/**
 * Success handler after the device accepted the new control type. It stores ctrlType locally and
 * reports RESULT_OK to the activity.
 */
internal class ControlTypeUpdate(
    private val fragment: DevicePasswordFragment,
    private val ctrlType: Int
) : () -> Unit {
    override fun invoke() {
        // Any exception ends the method silently after hiding the loading indicator, skipping the toast and the result.
        try {
            // Reloaded from the database so the save starts from the stored row, including a
            // password that PasswordAuthResponse saved just before calling this.
            var t: Device? = null

            /**
             * 1. Retrieve the device database instance from the application.
             */
            App.database?.deviceDao?.let { dao ->

                /**
                 * 2. Attempt to retrieve the device from the database.
                 */
                t = dao.findById(fragment.getDevice()!!.id)
            }

            /**
             * 3. Update the current device reference with the data
             *    fetched from the database.
             */
            fragment.setDevice(t)

            /**
             * 4. Update the device control type.
             */
            fragment.getDevice()?.ctrlType = ctrlType

            // Stores ctrlType as the spinner index, while the device was sent ctrlType + 11.
            App.database?.deviceDao?.let { dao ->

                /**
                 * 5. Save the updated device in the database.
                 */
                dao.update(fragment.getDevice()!!)
            }

            /**
             * 6. Hide the loading indicator
             */
            fragment.view
                ?.findViewById<ProgressBar?>(R.id.genLoading)?.apply {
                    fadeOut()
                }

            /**
             * 7. Notify the user that the operation has been completed successfully.
             */
            fragment.toast(R.string.done_successfully)

            /**
             * 8. Set the activity result to OK.
             */
            fragment.activity?.setResult(Activity.RESULT_OK)
        } catch (e: Throwable) {
            fragment.view
                ?.findViewById<ProgressBar?>(R.id.genLoading)?.apply {
                    fadeOut()
                }
        }
    }
}

package app.devices.password

import android.app.Activity
import android.widget.ProgressBar
import app.ui.fadeIn
import app.ui.fadeOut
import app.ui.showToast
import com.google.android.material.switchmaterial.SwitchMaterial
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device

/**
 * This component is responsible for:
 *
 * 1.Loading the latest device data from local storage.
 * 2.Updating the device flag that controls the switch.
 * 3.Saving the updated device information locally.
 * 4.Restoring the switch views after a short delay.
 * 5.Displaying the completion message.
 * 6.Setting a successful activity result.
 */
internal class SwitchFlagUpdate(
    private val fragment: DevicePasswordFragment,
    private val flagValue: Int
) : () -> Unit {
    /**
     * Success handler for the switch. It reloads the device, writes flagValue to flags[1], saves,
     * restores the views after 300 ms, shows a toast and sets RESULT_OK.
     */
    override fun invoke() {
        // Any exception skips the remaining steps and restores the switch views.
        try {
            /**
             * 1. Device loaded from the database.
             */
            var t: Device? = null
            /**
             * 2. Fetch the latest device information.
             */
            App.database?.deviceDao?.let { dao ->

                /**
                 * 3. Retrieve the updated device information.
                 */
                t = dao.findById(fragment.getDevice()!!.id)
            }
            /**
             * 4. Refresh the local device reference.
             */
            fragment.setDevice(t)
            /**
             * 5. Store the value in the second device flag.
             */
            fragment.getDevice()?.flags?.apply {
                // flags needs at least two entries. With fewer, this throws, and the save, toast
                // and result are skipped.
                this[1] = flagValue
            }
            /**
             * 6. Save the updated device information.
             */
            App.database?.deviceDao?.let { dao ->
                dao.update(fragment.getDevice()!!)
            }
            /**
             * 7. Wait briefly
             *    before making the final UI updates.
             */
            fragment.view
                ?.findViewById<SwitchMaterial?>(R.id.chkAdmin)?.apply {
                    // Only the view restore is delayed by 300 ms; the toast and the activity
                    // result below run immediately.
                    postDelayed({
                        resetViews(fragment)
                    }, 300)
                }
            /**
             * 8. Display confirmation to the user.
             */
            fragment.context
                ?.showToast(R.string.done_successfully)
            /**
             * 9. Return a successful result to the parent activity.
             */
            fragment.activity?.setResult(Activity.RESULT_OK)
        } catch (e: Throwable) {
            resetViews(fragment)
        }
    }
    companion object {
        /**
         * Same steps as SwitchStateUpdate.resetViews. Both work on sw1Loading and chkAdmin, and do
         * nothing once the fragment view is gone.
         */
        private fun resetViews(fragment: DevicePasswordFragment) {
            /**
             * 10. Hide the loading indicator.
             */
            fragment.view
                ?.findViewById<ProgressBar?>(R.id.sw1Loading)?.apply {
                    fadeOut()
                }
            /**
             * 11. Show the switch again.
             */
            fragment.view
                ?.findViewById<SwitchMaterial?>(R.id.chkAdmin)?.apply {
                    fadeIn()
                }
        }
    }
}

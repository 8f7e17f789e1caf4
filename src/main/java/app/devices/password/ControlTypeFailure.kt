package app.devices.password

import android.widget.ProgressBar
import app.ui.fadeOut
import app.ui.toast
import com.brideto.R
import ir.midenor.needtool.views.ForceSelectableSpinner

/**
 * Failure handler for the control type change. The Int is a string resource id that is shown as a
 * toast.
 */
internal class ControlTypeFailure(
    private val fragment: DevicePasswordFragment
) : (Int) -> Unit {

    override fun invoke(i: Int) {
        try {
            // Set before the spinner is reset so the reset happens while it is flagged as loading.
            // With no current device, the spinner falls back to index 0.
            setSpinnerLoading(fragment, true)

            /**
             * 1. Retrieve the device type spinner from the current view.
             */
            fragment.view
                ?.findViewById<ForceSelectableSpinner?>(R.id.spinnerDevCtrlType)?.apply {
                    /**
                     * 2. Reset the spinner selection to the stored device control type
                     *    because the requested change was not applied.
                     */
                    setSelection(
                        fragment.getDevice()?.ctrlType ?: 0
                    )
                }

            /**
             * 3. Hide the loading indicator.
             */
            fragment.view
                ?.findViewById<ProgressBar?>(R.id.genLoading)?.apply {
                    fadeOut()
                }

            /**
             * 4. Notify the user that the operation failed.
             */
            fragment.toast(i)
        } catch (e: Throwable) {
            // ignored
        }
    }
}

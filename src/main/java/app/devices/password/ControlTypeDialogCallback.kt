package app.devices.password

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import app.net.RequestBuilder
import app.ui.fadeIn
import app.ui.fadeOut
import com.brideto.R
import ir.midenor.needtool.views.ForceSelectableSpinner

/**
 * This component is responsible for:
 *
 * 1. Handling the user's decision in the dialog.
 * 2. Hiding dialog buttons while the request runs.
 * 3. Sending the request to update control type.
 * 4. Including the control type value.
 * 5. Including the device password.
 * 6. Handling successful updates.
 * 7. Handling failures.
 * 8. Dismissing the dialog.
 */
internal class ControlTypeDialogCallback(
    private val fragment: DevicePasswordFragment,
    private val ctrlType: Int
) : (Boolean, AlertDialog?) -> Unit {
    /**
     * isAuthenticated is the user's answer in the confirmation dialog. The request sends the
     * stored password, trimmed, or "123456789" when none is stored. It sends type as ctrlType +
     * 11, so index 0 sends 11 and index 2 sends 13.
     */
    override fun invoke(
        isAuthenticated: Boolean,
        dialog: AlertDialog?
    ) {
        /**
         * 1. If the user confirmed, send the request;
         *    otherwise reset the spinner.
         */
        if (isAuthenticated) {

            /**
             * 2. Hide the dialog buttons during processing.
             */
            dialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.GONE
            // The buttons are hidden instead of dismissing the dialog. It stays open until
            // AuthDeviceResponse or AuthDialogError dismisses it.
            dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility = View.GONE

            /**
             * 3. Callback executed after the control type update succeeds.
             */
            val onControlTypeUpdated = ControlTypeUpdate(
                fragment,ctrlType
            )
            /**
             * 4. Callback executed when the control type update fails.
             */
            val onControlTypeFailure = ControlTypeFailure(fragment)
            /**
             * 5. Show the loading indicator.
             */
            fragment.view
                ?.findViewById<ProgressBar?>(R.id.genLoading)?.apply {
                    // Hidden again by ControlTypeUpdate on success or ControlTypeFailure on
                    // failure.
                    fadeIn()
                }

            /**
             * 6. Build the request used to update the device control type.
             */
            val request = RequestBuilder(fragment.activity)
                .setUrl("${fragment.url}Device?")

            /**
             * 7. Command identifier used by the device.
             */
            request.addParam(
                "CMD", "2"
            )

            /**
             * 8. Requested action.
             */
            request.addParam(
                "action", "base"
            )

            /**
             * 9. Current device password required for the update.
             */
            request.addParam(
                "pass", fragment.getDevice()!!.password?.trim() ?: "123456789"
            )

            /**
             * 10. New control type value.
             */
            request.addParam(
                "type", "${ctrlType + 11}"
            )

            /**
             * 11. Send the request.
             */
            request.send(
                AuthDeviceResponse(onControlTypeUpdated,fragment,onControlTypeFailure,dialog,request,ctrlType),
                AuthDialogError(onControlTypeFailure,dialog)
            )
        } else {
            // On cancel, the spinner is reset to index 0, not to the stored ctrlType that
            // ControlTypeFailure restores. The loading flag is set before the reset.
            setSpinnerLoading(fragment, true)
            fragment.view
                ?.findViewById<ForceSelectableSpinner?>(R.id.spinnerDevCtrlType)?.apply {
                    setSelection(0)
                }

            /**
             * 12. Hide the loading indicator.
             */
            fragment.view
                ?.findViewById<ProgressBar?>(R.id.genLoading)?.apply {
                    fadeOut()
                }

            /**
             * 13. Dismiss the dialog.
             */
            dialog?.dismiss()
        }
    }
}

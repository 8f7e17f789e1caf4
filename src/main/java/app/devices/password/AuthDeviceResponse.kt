package app.devices.password

import android.app.AlertDialog
import app.device.dialog.AuthDeviceDialog
import app.net.RequestBuilder
import app.ui.toast
import com.brideto.R

/**
 * This component is responsible for:
 *
 * 1. Handling a successful response from the device.
 * 2. Handling incorrect password responses.
 * 3. Handling unexpected or failed server responses.
 * 4. Dismissing the dialog after a response is received.
 * 5. Opening the authentication dialog when the password is incorrect.
 */
internal class AuthDeviceResponse(
    private val onSuccess: () -> Unit,
    private val fragment: DevicePasswordFragment,
    private val onFailure: (Int) -> Unit,
    private val dialog: AlertDialog?,
    private val request: RequestBuilder,
    private val ctrlType: Int
) : (String) -> Unit {
    /**
     * Handles the first reply to the control type request, which was sent with the stored
     * password.
     */
    override fun invoke(response: String) {
        // The confirmation dialog is dismissed after each of the three branches. If an exception
        // is thrown first, onFailure runs and the dialog is then dismissed.
        try {

            /**
             * 1. If the device confirms the change,
             *    notify the caller.
             */
            if (response.contains("ok")) {
                onSuccess.invoke()
            /**
             * 2. If the device responds with a wrong password error,
             *    notify the user and ask for the password.
             */
            } else if (response.contains("Wrong_pass")) {
                // On a wrong password, neither callback runs yet. The user is asked again, and
                // PasswordEntryCallback resends the same request, reporting to the same onSuccess
                // and onFailure.
                fragment.toast(R.string.incorrect_password)

                /**
                 * 3. Create a new authentication dialog.
                 */
                val authDialog = AuthDeviceDialog.create(
                    fragment.getDevice(),
                    /**
                     * 4. Send the newly entered password as one of the request parameters.
                     */
                    PasswordEntryCallback(
                        onFailure,
                        request,
                        fragment,
                        ctrlType,
                        onSuccess
                    )
                )
                authDialog.show(
                    fragment.parentFragmentManager,
                    "AuthDeviceDialog"
                )
            } else {
                onFailure.invoke(R.string.operation_failed)
            }

            /**
             * 5. Dismiss the dialog after processing the response.
             */
            dialog?.dismiss()
        } catch (e: Throwable) {
            // Any exception here, including from showing the dialog, reports operation_failed.
            onFailure.invoke(R.string.operation_failed)
            dialog?.dismiss()
        }
    }
}

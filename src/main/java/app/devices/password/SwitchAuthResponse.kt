package app.devices.password

import app.device.dialog.AuthDeviceDialog
import app.net.RequestBuilder
import app.ui.toast
import com.brideto.R

/**
 * This component is responsible for:
 *
 * 1.Handling successful responses.
 * 2.Handling incorrect password responses.
 * 3.Handling unexpected or failed responses.
 * 4.Opening the authentication dialog when needed.
 * 5.Notifying the caller of the result.
 */
internal class SwitchAuthResponse(
    private val onSuccess: () -> Unit,
    private val fragment: DevicePasswordFragment,
    private val onFailure: (Int) -> Unit,
    private val request: RequestBuilder,
    private val checked: Boolean
) : (String) -> Unit {
    /**
     * Handles the first reply to the switch request. checked is the requested switch state and is
     * passed on for a retry.
     */
    override fun invoke(response: String) {
        try {

            /**
             * 1. If the device accepts the password, complete the operation.
             */
            if (response.contains("ok")) {
                onSuccess.invoke()

            /**
             * 2. If the reported password is incorrect,
             *    ask for the password.
             */
            } else if (response.contains("Wrong_pass")) {
                // On a wrong password, neither callback runs yet. SwitchPasswordEntry resends the
                // same request with the new password.
                fragment.toast(R.string.incorrect_password)

                /**
                 * 3. Create a new authentication dialog.
                 */
                val authDialog =
                    AuthDeviceDialog.create(
                        fragment.getDevice(),

                        /**
                         * 4. Send the newly entered password as one of the request parameters.
                         */
                        SwitchPasswordEntry(
                            onFailure,
                            request,
                            fragment,
                            checked,
                            onSuccess
                        )
                    )
                authDialog.show(
                    fragment.parentFragmentManager,"AuthDeviceDialog")
            } else {
                // An unrecognised reply reports operation_failed.
                onFailure.invoke(R.string.operation_failed)
            }
        } catch (e: Throwable) {
            // Exceptions report encountered_a_problem instead of operation_failed.
            onFailure.invoke(R.string.encountered_a_problem)
        }
    }
}

package app.devices.password

import app.net.RequestBuilder
import com.brideto.R

/**
 * This component is responsible for:
 *
 * 1.Receiving the password entered by the user.
 * 2.Validating that a password was provided.
 * 3.Sending the password as part of the control type request.
 * 4.Delegating the server response handling to PasswordAuthResponse.
 */
internal class PasswordEntryCallback(
    private val onFailure: (Int) -> Unit,
    private val request: RequestBuilder,
    private val fragment: DevicePasswordFragment,
    private val ctrlType: Int,
    private val onSuccess: () -> Unit
) : (String?) -> Unit {

    /**
     * Called by AuthDeviceDialog with the entered password, or null. The request from the first
     * attempt is reused with its other parameters.
     */
    override fun invoke(result: String?) {

        /**
         * 1. If the returned password value is null, authentication cannot continue.
         */
        if (result == null) {
            // A null password is reported as passwords_do_not_match, and nothing is sent.
            onFailure.invoke(R.string.passwords_do_not_match)
            return
        }

        /**
         * 2. Add the entered password to the request parameters.
         */
        request.addParam("pass", result)

        /**
         * 3. Send the request again with the new password.
         */
        request.send(
            PasswordAuthResponse(fragment,ctrlType,onSuccess,onFailure,result),
            PasswordAuthError(onFailure)
        )
    }
}

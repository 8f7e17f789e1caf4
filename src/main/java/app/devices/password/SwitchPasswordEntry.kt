package app.devices.password

import app.net.RequestBuilder
import com.brideto.R

/**
 * This component is responsible for:
 *
 * 1.Receiving the password entered by the user.
 * 2.Verifying whether a password was provided.
 * 3.Adding the password to the request parameters.
 * 4.Sending the request again.
 * 5.Delegating the server response to a separate handler.
 */
internal class SwitchPasswordEntry(
    private val onFailure: (Int) -> Unit,
    private val request: RequestBuilder,
    private val fragment: DevicePasswordFragment,
    private val checked: Boolean,
    private val onSuccess: () -> Unit
) : (String?) -> Unit {
    /**
     * Called by AuthDeviceDialog with the entered password, or null. It retries the request that
     * got "Wrong_pass".
     */
    override fun invoke(result: String?) {
        /**
         * 1. Without a password the operation cannot continue.
         */
        if (result == null) {
            // A null password stops the retry and is reported as passwords_do_not_match. The
            // request is not sent.
            onFailure.invoke(R.string.passwords_do_not_match)
            // Replies go to SwitchPasswordResponse, which stores the password only on "ok".
            return
        }
        /**
         * 2. Add the password to the request parameters.
         */
        request.addParam(
            "pass", result
        )
        /**
         * 3. Send the request.
         *
         * The response handler continues the original toggle operation.
         */
        request.send(
            SwitchPasswordResponse(fragment,checked,onSuccess,onFailure,result),
            SwitchPasswordError(onFailure)
        )
    }
}

package app.devices.password

import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import ir.midenor.needtool.views.ForceSelectableSpinner

/**
 * Handles the device response after the password was entered again
 * for a control type change:
 *
 * 1. Select the requested control type on the device type spinner.
 * 2. Re-fetch the device from the database.
 * 3. Update the DevicePasswordFragment's current device reference.
 * 4. Set the device password to the new password and save the device.
 * 5. Report success or failure to the caller.
 */
internal class PasswordAuthResponse(
    private val fragment: DevicePasswordFragment,
    private val ctrlType: Int,
    private val onSuccess: () -> Unit,
    private val onFailure: (Int) -> Unit,
    private val password: String
) : (String) -> Unit {

    /**
     * Handles the device reply to the control type request that was resent with the newly entered
     * password.
     */
    override fun invoke(response: String) {
        try {
            // Replies are matched by substring, and "ok" is tested first, so any reply containing
            // "ok" counts as success even if it also contains "Wrong_pass".
            if (response.contains("ok")) {
                // Called before setSelection so the spinner is flagged as loading when its
                // selection is changed from code.
                setSpinnerLoading(fragment, true)

                /**
                 * 1. Select the requested control type
                 *    on the device type spinner.
                 */
                fragment.view
                    ?.findViewById<ForceSelectableSpinner?>(R.id.spinnerDevCtrlType)?.apply {
                        setSelection(ctrlType)
                    }

                // Stays null when App.database or its DAO is null, and is passed to setDevice as
                // is.
                var t: Device? = null

                /**
                 * 2. Retrieve the device database instance from the application.
                 */
                App.database?.deviceDao?.let { dao ->

                    /**
                     * 3. Attempt to retrieve the device from the database.
                     */
                    t = dao.findById(fragment.getDevice()!!.id)
                }

                /**
                 * 4. Update the current device reference with the data
                 *    fetched from the database.
                 */
                fragment.setDevice(t)

                /**
                 * 5. Update the device password.
                 */
                fragment.getDevice()?.password = password

                // The password is stored only after the device replied "ok", so the saved value is
                // one the device accepted.
                App.database?.deviceDao?.let { dao ->

                    /**
                     * 6. Save the updated device in the database.
                     */
                    dao.update(fragment.getDevice()!!)
                }

                /**
                 * 7. Notify the caller that authentication succeeded.
                 */
                onSuccess.invoke()
            } else if (response.contains("Wrong_pass")) {
                onFailure.invoke(R.string.incorrect_password)
            } else {
                onFailure.invoke(R.string.operation_failed)
            }
        } catch (e: Throwable) {
            // Any exception, from the view lookup or the database calls, is reported as
            // operation_failed.
            onFailure.invoke(R.string.operation_failed)
        }
    }
}

package app.devices.password

import com.google.android.material.switchmaterial.SwitchMaterial
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device

/**
 * This component is responsible for:
 *
 * 1.Handling successful responses.
 * 2.Handling incorrect password responses.
 * 3.Refreshing device information from the local database.
 * 4.Updating the stored device password.
 * 5.Persisting changes to the database.
 * 6.Returning the outcome to the caller.
 */
internal class SwitchPasswordResponse(
    private val fragment: DevicePasswordFragment,
    private val checked: Boolean,
    private val onSuccess: () -> Unit,
    private val onFailure: (Int) -> Unit,
    private val password: String
) : (String) -> Unit {
    override fun invoke(response: String) {
        try {
            /**
             * 1. If the device accepts the password,
             *    update local stored data.
             */
            if (response.contains("ok")) {
                // Set before isChecked changes so the change is made while the switch is flagged
                // as loading.
                setSwitchLoading(fragment, true)
                /**
                 * 2. Set the switch to the requested state.
                 */
                fragment.requireView()
                    .findViewById<SwitchMaterial>(R.id.chkAdmin).apply {
                        // requireView throws when the fragment has no view. The catch then reports
                        // operation_failed, and the password is not saved.
                        isChecked = checked
                    }

                // Stays null when App.database or its DAO is null, and is passed to setDevice as
                // is.
                var t: Device? = null

                /**
                 * 3. Retrieve the device database instance from the application.
                 */
                App.database?.deviceDao?.let { dao ->

                    /**
                     * 4. Attempt to retrieve the device from the database.
                     */
                    t = dao.findById(fragment.getDevice()!!.id)
                }

                /**
                 * 5. Update the current device reference with the data
                 *    fetched from the database.
                 */
                fragment.setDevice(t)

                /**
                 * 6. Update the device password.
                 */
                fragment.getDevice()?.password = password

                // Saved only after the device replied "ok", so the stored password is one the
                // device accepted.
                App.database?.deviceDao?.let { dao ->

                    /**
                     * 7. Save the updated device in the database.
                     */
                    dao.update(fragment.getDevice()!!)
                }

                /**
                 * 8. Notify the caller of success.
                 */
                onSuccess.invoke()
            } else if (response.contains("Wrong_pass")) {
                onFailure.invoke(R.string.incorrect_password)
            } else {
                onFailure.invoke(R.string.operation_failed)
            }
        } catch (e: Throwable) {
            // Any exception, from the view or the database, is reported as operation_failed.
            onFailure.invoke(R.string.operation_failed)
        }
    }
}

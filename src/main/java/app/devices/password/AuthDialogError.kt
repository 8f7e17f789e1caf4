package app.devices.password

import android.app.AlertDialog
import com.android.volley.VolleyError
import com.brideto.R

/**
 * This component is responsible for:
 *
 * 1.Reporting the request failure to the caller.
 * 2.Closing the dialog.
 */
internal class AuthDialogError(
    private val onFailure: (Int) -> Unit,
    private val dialog: AlertDialog?
) : (VolleyError) -> Unit {

    override fun invoke(v: VolleyError) {
        try {
            // onFailure runs before dismiss. If it throws, the exception is swallowed and the
            // dialog stays open.
            onFailure.invoke(R.string.operation_failed)
            dialog?.dismiss()
        } catch (e: Throwable) {
            // ignored
        }
    }
}

/*
 * Reports any Volley error on the request resent with the re-entered password to onFailure as
 * operation_failed.
 */
package app.devices.password

import com.android.volley.VolleyError
import com.brideto.R

internal class PasswordAuthError(
    private val onFailure: (Int) -> Unit
) : (VolleyError) -> Unit {

    override fun invoke(v: VolleyError) {
        onFailure.invoke(R.string.operation_failed)
    }
}

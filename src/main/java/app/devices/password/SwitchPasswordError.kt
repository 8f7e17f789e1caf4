/*
 * Reports any Volley error on the resent switch request as operation_failed, unlike
 * encountered_a_problem on the first send.
 */
package app.devices.password

import com.android.volley.VolleyError
import com.brideto.R

internal class SwitchPasswordError(
    private val onFailure: (Int) -> Unit
) : (VolleyError) -> Unit {

    override fun invoke(v: VolleyError) {
        onFailure.invoke(R.string.operation_failed)
    }
}

package app.devices.password

import com.android.volley.VolleyError
import com.brideto.R

/**
 * This component is responsible for:
 *
 * 1.Receiving communication failures.
 * 2.Reporting a general problem to the caller.
 */
internal class SwitchErrorHandler(
    private val onFailure: (Int) -> Unit
) : (VolleyError) -> Unit {

    /**
     * Reports encountered_a_problem for any network failure; the VolleyError is not used.
     */
    override fun invoke(v: VolleyError) {
        onFailure.invoke(R.string.encountered_a_problem)
    }
}

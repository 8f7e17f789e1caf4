/*
 * Ends the chain when the network info request fails, lowering the shared counter once and running
 * the callback.
 */
package app.device.dialog

import com.android.volley.VolleyError
import kotlin.jvm.internal.Ref

internal class ConnErrorHandler(
    private val counter: Ref.IntRef,
    private val callback: () -> Unit,
) : (VolleyError) -> Unit {
    override fun invoke(error: VolleyError) {
        onError(error)
    }

    private fun onError(it: VolleyError) {
        counter.element--
        callback()
    }
}

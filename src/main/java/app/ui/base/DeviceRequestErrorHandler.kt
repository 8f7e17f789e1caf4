/*
 * Error callback for the device info request; it only prints the Volley error's stack trace.
 */
package app.ui.base

import com.android.volley.VolleyError

internal object DeviceRequestErrorHandler : (VolleyError) -> Unit {

    override fun invoke(error: VolleyError) {
        printError(error)
    }

    private fun printError(error: VolleyError) {
        error.printStackTrace()
    }

}

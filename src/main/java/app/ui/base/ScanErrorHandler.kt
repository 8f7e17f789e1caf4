/*
 * Volley error callback that prints the error's stack trace and does nothing else.
 */
package app.ui.base

import com.android.volley.VolleyError

internal object ScanErrorHandler : (VolleyError) -> Unit {

    override fun invoke(error: VolleyError) {
        printError(error)
    }

    private fun printError(error: VolleyError) {
        error.printStackTrace()
    }

}

/*
 * Volley error callback that prints the error's stack trace and takes no other action.
 */
package app.ui.base

import com.android.volley.VolleyError

internal object ErrorHandler : (VolleyError) -> Unit {

    override fun invoke(error: VolleyError) {
        printError(error)
    }

    private fun printError(error: VolleyError) {
        error.printStackTrace()
    }

}

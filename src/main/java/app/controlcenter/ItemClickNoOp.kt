/*
 * Click handler that does nothing; set on type-1 tile roots.
 */
package app.controlcenter

import android.view.View

object ItemClickNoOp : (View) -> Unit {
    override fun invoke(view: View) {
        // No operation here!
    }

}

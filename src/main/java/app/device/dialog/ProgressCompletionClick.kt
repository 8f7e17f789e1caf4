/*
 * Clicks the given dialog's cancel button, quietly ignoring any error thrown while doing so.
 */
package app.device.dialog

import app.attr.ViewIds
import com.google.android.material.button.MaterialButton

internal class ProgressCompletionClick(private val dialog: TwoStepActionDialog) : () -> Unit {
    override fun invoke() {
        try {
            dialog.view?.findViewById<MaterialButton?>(ViewIds.btnCancel)?.performClick()
        } catch (e: Throwable) { }
    }
}

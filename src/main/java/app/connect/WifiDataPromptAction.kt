/*
 * Shows the turn-on-Wi-Fi-or-data toast via the activity, else the context; silent when both are
 * null.
 */
package app.connect

import android.app.Activity
import android.content.Context
import app.ui.showToast
import com.brideto.R

class WifiDataPromptAction(
    private val activity: Activity?,
    private val context: Context?,
) : () -> Unit {
    override fun invoke() {
        (activity ?: context)?.showToast(R.string.turn_on_wifi_or_data)
    }
}

/*
 * Shows the turn-on-Wi-Fi-or-data toast through the activity, falling back to the context; nothing
 * happens when both are null.
 */
package app.connect

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.ui.showToast
import com.brideto.R

class TurnOnWifiToastAction(
    private val activity: FragmentActivity?,
    private val context: Context?,
) : () -> Unit {
    override fun invoke() {
        (activity ?: context)?.showToast(R.string.turn_on_wifi_or_data)
    }
}

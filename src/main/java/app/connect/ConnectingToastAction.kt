/*
 * Shows the connecting toast through the activity when present, otherwise the context; does
 * nothing when both are null.
 */
package app.connect

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.ui.showToast
import com.brideto.R

class ConnectingToastAction(
    private val activity: FragmentActivity?,
    private val context: Context?,
) : () -> Unit {
    override fun invoke() {
        (activity ?: context)?.showToast(R.string.connecting)
    }
}

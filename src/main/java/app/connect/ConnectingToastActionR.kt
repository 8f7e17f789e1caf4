/*
 * Shows the connecting toast, using the activity when non-null and the context otherwise; with
 * both null, nothing is shown.
 */
package app.connect

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.ui.showToast
import com.brideto.R

class ConnectingToastActionR(
    private val activity: FragmentActivity?,
    private val context: Context?,
) : () -> Unit {
    override fun invoke() {
        (activity ?: context)?.showToast(R.string.connecting)
    }
}

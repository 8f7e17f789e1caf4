/*
 * Short extension names for converting dp to px, for reaching an activity's content view and for
 * getting the activity's fragment manager.
 */
package ui

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.ui.contentView
import app.ui.dpToPxInt

/** dp to px */
fun Int.dp(): Int = dpToPxInt()

val Activity.rootView: View
    get() = contentView()

val Fragment.activityFragmentManager: FragmentManager
    get() = requireActivity().supportFragmentManager

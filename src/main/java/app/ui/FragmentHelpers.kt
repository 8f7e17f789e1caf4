package app.ui

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner

/** The activity's fragment manager, which holds the screens opened over the whole window. */
val Fragment.sfm: FragmentManager
    get() = requireActivity().supportFragmentManager

val FragmentActivity.sfm: FragmentManager
    get() = supportFragmentManager

/** The fragment manager of the fragment's own children. */
fun Fragment.fm(): FragmentManager = childFragmentManager

fun Fragment.getFragmentClassName(): String = fragmentClassName

@JvmName("fragmentClassNameOf")
fun getFragmentClassName(fragment: Fragment): String = fragment.fragmentClassName

fun getViewLifecycleOwner(fragment: Fragment): LifecycleOwner = fragment.viewLifecycleOwner

fun Fragment.getViewOwner(): LifecycleOwner = viewLifecycleOwner

fun Fragment.viewOwner(): LifecycleOwner = viewLifecycleOwner

/** The view's lifecycle while the fragment has a view, else the fragment's own, so it never throws. */
fun Fragment.safeViewLifecycleOwner(): LifecycleOwner = if (view != null) viewLifecycleOwner else this

val Fragment.viewLifecycleScope: LifecycleCoroutineScope
    get() = getViewLifecycleScope()

fun Fragment.getCoroutineScope(): LifecycleCoroutineScope = getViewLifecycleScope()

/** Runs func when back is pressed while the view has focus; func tells whether it handled it. */
fun setOnBackPressedListener(view: View, func: () -> Boolean) = view.setOnKeyListener { _, keyCode, event ->
    keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && func()
}

/** Runs func after a layout pass that moves or resizes the view (func may lay out a child again, which passes unchanged). */
fun View.onLayout(func: () -> Unit) = addOnLayoutChangeListener { _, l, t, r, b, oldL, oldT, oldR, oldB ->
    if (l != oldL || t != oldT || r != oldR || b != oldB) func()
}

/** Runs func once the view is laid out, at once when it already is. */
fun View.doOnReady(func: () -> Unit) = doOnLayout { func() }

/** Runs func for the keyboard's search action; func tells whether it handled it. */
fun TextView.onEditorSearch(func: () -> Boolean) = setOnEditorActionListener { _, actionId, _ ->
    actionId == EditorInfo.IME_ACTION_SEARCH && func()
}

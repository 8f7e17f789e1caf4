/*
 * Holds soft-keyboard and view helpers: hide, toggle or force-show the input method through
 * InputMethodManager, plus two ways of testing whether the keyboard is visible. The keyboard calls
 * print any error they catch and return Unit in place of the manager's result. doOnPreDraw runs a
 * callback once, just before the next draw.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import kotlin.math.roundToInt

fun Activity.contentView(): View = findViewById(android.R.id.content)

fun Context.hideKeyboard(view: View?): Any? = try {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE)?.let { it as InputMethodManager }
    // A null view gives a null window token.
    imm?.hideSoftInputFromWindow(view?.windowToken, 0)
} catch (x: Throwable) {
    x.printStackTrace()
}

fun Activity.toggleKeyboard(): Unit? = try {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE)?.let { it as InputMethodManager }
    imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
} catch (x: Throwable) {
    x.printStackTrace()
}

fun Context.toggleKeyboard(): Unit? = try {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE)?.let { it as InputMethodManager }
    imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
} catch (x: Throwable) {
    x.printStackTrace()
}

fun Activity.isKeyboardOpen(): Boolean {
    val r = Rect()
    contentView().getWindowVisibleDisplayFrame(r)
    // Example: with content 2000 px tall and a visible frame of 1200 px, the 800 px gap is
    // compared against 50 dp converted to px.
    return contentView().height - r.height() > dpToPx(50).roundToInt()
}

fun Context.isKeyboardOpenByReflection(): Boolean = try {
    val methodResult = getSystemService(Context.INPUT_METHOD_SERVICE).let {
        val inputMethodManager = it as InputMethodManager
        // The method is looked up by name at runtime, and any failure, including a missing method,
        // gives false.
        val method = InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight")
        method.invoke(inputMethodManager) as Int
    }
    methodResult > 0
} catch (x: Throwable) {
    false
}

fun View.doOnPreDraw(runnable: () -> Unit) {
    val listener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // Removing the listener first makes the runnable run only once; returning true lets
            // the draw go ahead.
            viewTreeObserver.removeOnPreDrawListener(this)
            runnable()
            return true
        }
    }
    viewTreeObserver.addOnPreDrawListener(listener)
}

fun Context.forceShowKeyboard(): Unit? = try {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE)?.let { it as InputMethodManager }
    // SHOW_FORCED is used here, while toggleKeyboard uses SHOW_IMPLICIT; this block catches only
    // Exception, not Error.
    imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
} catch (x: Exception) {
    x.printStackTrace()
}

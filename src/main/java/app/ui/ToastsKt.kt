/*
 * Builds a toast from a string resource or text, optionally puts a font on its TextView, and shows
 * it. The Fragment variants do nothing when context is null, that is, while the fragment is not
 * attached. The shorthands fix the duration to short or long.
 */
package app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

fun Context.showShortToast(resId: Int, fontResId: Int? = null) = showToast(resId, Toast.LENGTH_SHORT, fontResId)

fun Context.showShortToast(text: String?, fontId: Int? = null) = showToast(text, Toast.LENGTH_SHORT, fontId)

fun Fragment.showShortToast(resId: Int, fontResId: Int? = null) {
    context?.showToast(resId, Toast.LENGTH_SHORT, fontResId)
}

fun Fragment.showShortToast(text: String?, fontResId: Int? = null) {
    context?.showToast(text, Toast.LENGTH_SHORT, fontResId)
}

private fun applyToastFont(context: Context, toast: Toast, fontResId: Int?) {
    try {
        // If the view is null or not a LinearLayout with a TextView first, the throwable is
        // swallowed and the toast keeps its default font.
        val toastLayout = toast.view as LinearLayout
        val toastTV = toastLayout.getChildAt(0) as TextView
        // With no font id given, TypefaceProvider.defaultTypeface() is applied, so there is always
        // an attempt to set a font.
        val font = if (fontResId != null) ResourcesCompat.getFont(context, fontResId) else TypefaceProvider.defaultTypeface()
        toastTV.typeface = font
    } catch (_: Throwable) {
    }
}

fun Context.showToast(resId: Int, duration: Int = Toast.LENGTH_SHORT, fontId: Int? = null) {
    val toast = Toast.makeText(this, resId, duration)
    // The font is loaded with the application context rather than the caller's.
    applyToastFont(applicationContext, toast, fontId)
    toast.show()
}

fun Context.showToast(text: String?, duration: Int = Toast.LENGTH_SHORT, fontId: Int? = null) {
    // A null text is shown as an empty toast.
    val toast = Toast.makeText(this, text ?: "", duration)
    applyToastFont(applicationContext, toast, fontId)
    toast.show()
}

fun Fragment.showToast(resId: Int, duration: Int = Toast.LENGTH_SHORT, fontResId: Int? = null) {
    context?.showToast(resId, duration, fontResId)
}

fun Fragment.showToast(text: String?, duration: Int = Toast.LENGTH_SHORT, fontResId: Int? = null) {
    context?.showToast(text, duration, fontResId)
}

fun showToast(context: Context, resId: Int) = context.showToast(resId)

/**
 * This variant always uses Toast.LENGTH_LONG.
 */
fun showToastWithDuration(context: Context, resId: Int) = context.showToast(resId, Toast.LENGTH_LONG)

fun Context.toast(resId: Int) = showToast(resId)

fun Context.toast(text: String?) = showToast(text)

fun Fragment.toast(resId: Int) = showToast(resId)

/** A message that needs reading: a long toast. */
fun Context.showMessage(text: String?) = showToast(text, Toast.LENGTH_LONG)

fun Fragment.showMessage(resId: Int) = showToast(resId, Toast.LENGTH_LONG)

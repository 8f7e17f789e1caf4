package app.ui

import android.app.Activity
import android.content.Context
import android.view.View

fun Activity.isKeyboardVisible(): Boolean = isKeyboardOpen()

val Activity.isKeyboardVisible: Boolean
    @JvmName("keyboardVisible") get() = isKeyboardOpen()

@JvmName("isKeyboardVisibleIn")
fun isKeyboardVisible(activity: Activity): Boolean = activity.isKeyboardOpen()

/** Contexts that are no activity ask the input method for its window height instead. */
fun isKeyboardOpen(context: Context): Boolean = (context as? Activity)?.isKeyboardOpen() ?: context.isKeyboardOpenByReflection()

fun Context.isKeyboardShown(): Boolean = isKeyboardOpen(this)

/** Hides the keyboard from the focused view, or from the content view when none has focus. */
fun Activity.hideKeyboard() = hideKeyboard(currentFocus ?: contentView())

@JvmName("hideKeyboardIn")
fun hideKeyboard(activity: Activity) = activity.hideKeyboard()

fun Context.hideKeyboardFrom(view: View?) = hideKeyboard(view)

fun closeKeyboard(context: Context, view: View?) = context.hideKeyboard(view)

fun Context.showKeyboard() = forceShowKeyboard()

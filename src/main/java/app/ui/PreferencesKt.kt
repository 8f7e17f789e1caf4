/*
 * Thin SharedPreferences helpers that default to private mode; openFragmentPreferences returns
 * null when the fragment has no context.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment

fun Fragment.openFragmentPreferences(name: String, mode: Int = Context.MODE_PRIVATE) =
        context?.getSharedPreferences(name, mode)

fun Context.openPreferences(name: String, mode: Int = Context.MODE_PRIVATE): SharedPreferences =
        getSharedPreferences(name, mode)

/**
 * Returns defaultValue also when getString yields null, so the result is never null.
 */
fun SharedPreferences.readString(name: String, defaultValue: String = "") =
        getString(name, defaultValue) ?: defaultValue

fun SharedPreferences.readBoolean(name: String, defaultValue: Boolean) =
        getBoolean(name, defaultValue)

fun SharedPreferences.readInt(name: String, defaultValue: Int = 0) = getInt(name, defaultValue)

/*
 * Reads an optional boolean intent extra, falling back to a default when absent.
 */
package app.ui

import android.content.Intent

fun Intent.getBooleanExtraOrDefault(name: String, defaultValue: Boolean = false) =
    if (hasExtra(name)) getBooleanExtra(name, defaultValue) else defaultValue

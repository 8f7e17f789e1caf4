package app.ui

import android.graphics.Typeface

/**
 * The app's default typeface, set once at start; toasts without a font of their own use it.
 */
object TypefaceProvider {
    private var typeface: Typeface? = null

    fun setTypeface(typeface: Typeface?) {
        this.typeface = typeface
    }

    fun defaultTypeface(): Typeface = typeface ?: Typeface.DEFAULT
}

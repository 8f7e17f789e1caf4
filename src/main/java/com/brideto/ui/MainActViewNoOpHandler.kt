package com.brideto.ui

import android.view.View

/**
 * Use where a non-null (View) -> Unit must be passed but nothing should happen.
 */
internal object MainActViewNoOpHandler : (View) -> Unit {
  override fun invoke(v: View) {
    // Intentionally does nothing.
  }
}

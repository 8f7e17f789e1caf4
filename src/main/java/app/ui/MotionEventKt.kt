/*
 * Treats both ACTION_UP and ACTION_CANCEL as the end of a touch.
 */
package app.ui

import android.view.MotionEvent

val MotionEvent.isTouchEnd: Boolean
    get() = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL

/*
 * Accepts a timer exactly when its type is TimerType.SECURITY.
 */
package com.brideto.data.local.models

import app.timer.list.TimerType
import com.brideto.ui.timer.Timer

object IsSecurityTimerPredicate : (Timer) -> Boolean {
    override fun invoke(timer: Timer) = timer.type == TimerType.SECURITY
}

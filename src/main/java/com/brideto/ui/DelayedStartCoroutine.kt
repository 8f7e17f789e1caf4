/*
 * Suspends the caller for 100 milliseconds; onStart awaits it before enabling device refresh.
 */
package com.brideto.ui

import kotlinx.coroutines.delay

internal suspend fun delayedStart() {
    delay(100)
}

/*
 * Suspends the caller for 200 milliseconds without blocking its thread.
 */
package com.brideto.ui

import kotlinx.coroutines.delay

internal suspend fun delayedInit() {
    delay(200)
}

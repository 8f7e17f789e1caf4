/*
 * Action whose invoke does nothing, for callers that need a callback.
 */
package com.brideto.ui

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}

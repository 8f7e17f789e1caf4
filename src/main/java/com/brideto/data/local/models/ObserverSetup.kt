/*
 * Registers BroadcastRequestHandler as a permanent alertEvents observer, so posted replies go out
 * by UDP.
 */
package com.brideto.data.local.models

object ObserverSetup : () -> Unit {
    override fun invoke() {
        DemoDevice.CREATOR.alertEvents.observeForever(ObserverWrapper(BroadcastRequestHandler))
    }
}

/*
 * Deferred action that answers the exchange with the string half of the stored pair.
 */
package com.brideto.data.local.models

import app.server.BrightnessActionsHost

class ResponseSender(
    private val exchange: BrightnessActionsHost,
    private val entry: Pair<String, Long>
) : () -> Unit {
    override fun invoke() {
        exchange.respond(entry.first)
    }
}

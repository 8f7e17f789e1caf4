/*
 * Tests whether a channel's id equals the "c" parameter after toIntOrZero converts it.
 */
package com.brideto.data.local.models

import app.ui.toIntOrZero

class ChannelIdMatcher(private val params: Map<String, String>) : (Channel) -> Boolean {

    override fun invoke(channel: Channel) =
        channel.id == params["c"].toIntOrZero()
}

package common

import command.CommandSource

/** A screen that steps to the device left or right of the shown one, as the notification's arrows ask. */
interface DeviceSelector {
    enum class Side {
        LEFT,
        RIGHT
    }

    fun select(side: Side, source: CommandSource)
}

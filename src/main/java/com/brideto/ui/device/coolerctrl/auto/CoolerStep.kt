/*
 * Describes one step of an automatic cooler sequence, made of an index, an action and a delay,
 * which Gson reads and writes under those same names.
 */
package com.brideto.ui.device.coolerctrl.auto

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class CoolerStep(
    @Expose
    @SerializedName("index")
    var index: Int,
    @Expose
    @SerializedName("action")
    val action : Action,
    @Expose
    @SerializedName("delay")
    val delay : Int)
{
    @Keep
    enum class Action {
        NOP,
        TURN_ON_HIGH,
        TURN_ON_LOW,
        TURN_OFF,
        TURN_ON_PUMP,
        TURN_OFF_PUMP
    }

    /**
     * Looks up the action by its position in Action, so 3 gives TURN_OFF. An ordinal outside 0..5
     * throws instead.
     */
    constructor(index: Int, actionOrdinal: Int, delay: Int) : this(index, Action.values()[actionOrdinal], delay)
}

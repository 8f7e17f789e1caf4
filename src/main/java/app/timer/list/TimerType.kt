/*
 * Lists the timer kinds, each with an integer code that Gson reads and writes as the matching
 * string, and a localized display label.
 */
package app.timer.list

import android.content.Context
import app.ui.getStringRes
import com.google.gson.annotations.SerializedName
import com.brideto.R

enum class TimerType(val t: Int) {
    @SerializedName("1") CORNO(1) {
        override fun nameFa(context: Context?) = context?.getStringRes(R.string.chronometer) ?: ""
    }

    , @SerializedName("2") ALARM(2) {
        override fun nameFa(context: Context?) = context?.getStringRes(R.string.alarm) ?: ""
    }

    , @SerializedName("3") CYCLIC(3) {
        override fun nameFa(context: Context?) = context?.getStringRes(R.string.cyclic) ?: ""
    }

    , @SerializedName("4") SECURITY(4) {
        override fun nameFa(context: Context?) = context?.getStringRes(R.string.home_security) ?: ""
    }

    , @SerializedName("5") BATTERY_CHARGING_PROTECTION(5) {
        override fun nameFa(context: Context?) = context?.getStringRes(R.string.battery_charging_protection) ?: ""
    }

    ;

    /**
     * Returns the label from string resources, or an empty string when context is null.
     */
    abstract fun nameFa(context: Context?): String

    companion object {
        /**
         * Throws NoSuchElementException when no type has the given code, for example 0 or 6.
         */
        fun fromCode(code: Int) = values().first { it.t == code }
    }
}

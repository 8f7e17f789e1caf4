/*
 * Three measured quantities, each with a unit sign, a lowercase query key, and a localized name
 * and title read from string resources through the given Context. Humidity and light share the
 * same percent sign.
 */
package app.device.tehumsensor

import android.content.Context
import app.ui.getStringRes
import com.brideto.R

enum class SensorMeasure(val sign: String) {

    TEMPERATURE("\u00B0c") {
        override val query: String get() = "temperature"
        override fun getName(context: Context): String = getStringRes(context, R.string.temperature)
        override fun getTitle(context: Context): String = getStringRes(context, R.string.temperature_operator)
    },

    HUMIDITY("%") {
        override val query: String get() = "humidity"
        override fun getName(context: Context): String = getStringRes(context, R.string.humidity)
        override fun getTitle(context: Context): String = getStringRes(context, R.string.humidity_operator)
    },

    LIGHT("%") {
        override val query: String get() = "light"
        override fun getName(context: Context): String = getStringRes(context, R.string.light)
        override fun getTitle(context: Context): String = getStringRes(context, R.string.light_operator)
    };

    abstract fun getName(context: Context): String
    abstract fun getTitle(context: Context): String
    /**
     * Each key is spelled the same as the data field the sensor fragment reads for that quantity.
     */
    abstract val query: String
}

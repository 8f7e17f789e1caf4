/*
 * Base holder for timer list rows, plus shared text helpers. bindType stores the device type and
 * subtitle on the holder and returns it, so the call can be chained with a bind. The companion
 * builds phrases such as hours, minutes and seconds joined by an "and" word. It works either from
 * a count of seconds or from separate fields. Each unit word comes from string resources and is
 * lowercased with the resources locale.
 */
package app.timer.list

import android.content.Context
import android.view.View
import app.base.BaseItemViewHolder
import app.ui.getLocale
import app.ui.getStringRes
import com.brideto.R
import com.brideto.data.local.models.DeviceType
import java.util.Locale

abstract class TimerBaseViewHolder(itemView: View) : BaseItemViewHolder<Any?>(itemView) {

    /**
     * Readable from outside, but written only through bindType.
     */
    var deviceType: DeviceType? = null
        private set

    private var subtitle: String? = null

    fun bindType(type: DeviceType?, subtitle: String?): TimerBaseViewHolder {
        this.deviceType = type
        this.subtitle = subtitle
        return this
    }

    companion object {

        private fun String.toLowerLocale(context: Context): String {
            // Uses the resources locale, or Locale.US when resources or its locale is null.
            val locale = context.resources?.getLocale() ?: Locale.US
            return lowercase(locale)
        }

        /**
         * Splits the seconds into hours, leftover minutes and seconds, then joins the non-zero
         * parts with the and_amp word. For 3725: second 5, minute 62, minuteRem 2, hours 1, which
         * gives three parts. A duration of zero still yields the seconds part, because result is
         * empty at that point. Any exception is printed and an empty string returned.
         */
        fun formatDuration(context: Context?, duration: Int): String {
            try {
                val result = StringBuilder()

                val second = duration % 60
                val minute = duration / 60
                val minuteRem = minute % 60

                val hours = minute / 60

                if (hours != 0) {
                    result.append("$hours ${context?.let { getStringRes(it, R.string.hour)?.toLowerLocale(it) }}")
                }
                if (minuteRem != 0) {
                    if (result.isNotEmpty()) {
                        result.append(" ${context?.let { getStringRes(it, R.string.and_amp)?.toLowerLocale(it) }} ")
                    }
                    result.append("$minuteRem ${context?.let { getStringRes(it, R.string.minute)?.toLowerLocale(it) }}")
                }
                if (second != 0 || result.isEmpty()) {
                    if (result.isNotEmpty()) {
                        result.append(" ${context?.let { getStringRes(it, R.string.and_amp)?.toLowerLocale(it) }} ")
                    }
                    result.append("$second ${context?.let { getStringRes(it, R.string.second)?.toLowerLocale(it) }}")
                }

                return result.toString()
            } catch (e: Throwable) {
                e.printStackTrace()

                return ""
            }
        }

        /**
         * Joins the parts the same way as formatDuration, but uses the fields as given without
         * carrying. So minute 90 prints as 90 with the minute word, not as one hour and thirty
         * minutes.
         */
        fun formatTime(context: Context?, hour: Int, minute: Int, second: Int): String {
            try {
                val result = StringBuilder()

                if (hour != 0) {
                    result.append("$hour ${context?.let { getStringRes(it, R.string.hour)?.toLowerLocale(it) }}")
                }
                if (minute != 0) {
                    if (result.isNotEmpty()) {
                        result.append(" ${context?.let { getStringRes(it, R.string.and_amp)?.toLowerLocale(it) }} ")
                    }
                    result.append("$minute ${context?.let { getStringRes(it, R.string.minute)?.toLowerLocale(it) }}")
                }
                if (second != 0 || result.isEmpty()) {
                    if (result.isNotEmpty()) {
                        result.append(" ${context?.let { getStringRes(it, R.string.and_amp)?.toLowerLocale(it) }} ")
                    }
                    result.append("$second ${context?.let { getStringRes(it, R.string.second)?.toLowerLocale(it) }}")
                }

                return result.toString()
            } catch (e: Throwable) {
                e.printStackTrace()

                return ""
            }
        }
    }

}

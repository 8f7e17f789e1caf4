/*
 * Binds a Timer to a list row. It dims timers whose state is 0 and titles the row with the type
 * name and action. It picks icons from the type and from the repeat, save and notification flags,
 * then shows the time and a status line. Views are found through a per-holder cache, and countdown
 * status text reuses TimerBaseViewHolder.formatDuration.
 */
package app.timer.list

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import app.attr.ViewIds
import app.ui.getStringRes
import com.google.android.material.imageview.ShapeableImageView
import com.brideto.R
import com.brideto.ui.timer.Timer

@SuppressLint("SetTextI18n")
class TimerItemViewHolder(itemView: View) : TimerBaseViewHolder(itemView) {

    /**
     * Declared before containerView, because initializers run in order and that lookup writes into
     * this map.
     */
    val itemViewCache: MutableMap<Int, View> = LinkedHashMap()

    val containerView: View? = findCachedView<ShapeableImageView>(ViewIds.timerIcon)

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(id: Int): T? {
        var view: View? = itemViewCache[id]
        if (view == null) {
            view = itemRoot.findViewById<View>(id) ?: return null
            itemViewCache[id] = view
        }

        return view as T?
    }

    val itemRoot: View
        get() = itemView

    override fun bind(item: Any?, position: Int) {
        // The as cast accepts null but throws ClassCastException for any non-null item that is not
        // a Timer; the reads below all tolerate null.
        val timer = item as Timer?

        findCachedView<LinearLayout>(ViewIds.timerContent)?.alpha = if (timer?.state == 0) 0.35f else 1.0f

        // The action label is chosen from func; null or unmapped func values fall back to
        // R.string.tohi.
        findCachedView<AppCompatTextView>(ViewIds.txtTimerTitle)?.text = "${timer?.type?.nameFa(context)}  -  ${context?.let {
            getStringRes(it, when (timer?.func) {
                0 -> R.string.turn_off
                1 -> R.string.turn_on
                2 -> R.string.change_state
                3 -> R.string.turn_on_momentarily
                100 -> R.string.turn_on_low
                101 -> R.string.turn_on_high
                else -> R.string.tohi
            })
        }}"

        // Only CORNO gets the timer icon; ALARM, other types and null share the alarm clock.
        findCachedView<AppCompatImageView>(ViewIds.imgTimerType)?.setImageResource(when (timer?.type) {
            TimerType.ALARM -> R.drawable.ic_alarm_clock
            TimerType.CORNO -> R.drawable.ic_timer
            else -> R.drawable.ic_alarm_clock
        })

        findCachedView<AppCompatImageView>(ViewIds.imgRepeat)?.setImageResource(if (timer?.repeat == true) {
            R.drawable.ic_repeat_black_24dp
        } else {
            R.drawable.ic_repeat_black_24dp_off
        })

        findCachedView<AppCompatImageView>(ViewIds.imgSave)?.setImageResource(if (timer?.save == true) {
            R.drawable.ic_save_black_24dp
        } else {
            R.drawable.ic_save_black
        })

        // Hidden when notification is false or the timer is null.
        findCachedView<AppCompatImageView>(ViewIds.imgNotification)?.isVisible = timer?.notification == true

        findCachedView<AppCompatTextView>(ViewIds.txtTime)?.text = timer?.timeStr

        // State 1 alarms list their weekdays, and other alarms add the completed label. State 1
        // CORNO timers show the remaining seconds through formatDuration, with a null remained
        // counted as 0; other CORNO timers show completed. Any other type gets an empty line.
        findCachedView<AppCompatTextView>(ViewIds.txtStatus)?.text = when (timer?.type) {
            TimerType.ALARM -> if (timer?.state == 1) {
                timer?.weekDayName(context)
            } else {
                "${timer?.weekDayName(context)} - ${context?.let { getStringRes(it, R.string.completed) }}"
            }

            TimerType.CORNO -> if (timer?.state == 1) {
                "${context?.let { getStringRes(it, R.string.remained_time) }}: ${TimerBaseViewHolder.formatDuration(context, timer?.remained?.toInt() ?: 0)}"
            } else {
                context?.let { getStringRes(it, R.string.completed) }
            }
            else -> ""
        }

    }

    override fun bindPayloads(item: Any?, position: Int, payloads: List<Any>) {
    }

    val secondaryView: View?
        get() = null

}

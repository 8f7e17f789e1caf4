/*
 * Fills one schedule row of the timer list from a TimerSchedule. The title string depends on
 * whether deviceType's group is PSH215, the state icons on whether it is PSH212, and the save icon
 * on the timer's save flag. The off and on texts are copied straight from the schedule. Views are
 * looked up once through findView and kept in viewCache, so later binds of the recycled row reuse
 * them.
 */
package app.timer.list

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textview.MaterialTextView
import com.brideto.R
import com.brideto.data.local.models.DeviceGroup
import app.ui.getStringRes
import java.util.LinkedHashMap

class ScheduleViewHolder(itemView: View) : TimerBaseViewHolder(itemView) {

    // Views already looked up, by id
    @JvmField
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    val containerView: View
        get() = itemView

    /**
     * This runs during construction and needs viewCache to be initialized on an earlier line,
     * because property initializers run in declaration order.
     */
    private val icon: View? = findView(R.id.icon) as ShapeableImageView?

    val iconView
        get() = icon

    val cancelActionView: View?
        get() = null

    /**
     * A missing id returns null without being cached, so the layout is searched again on the next
     * call.
     */
    fun findView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = containerView.findViewById<View>(id) ?: return null
            viewCache[id] = view
        }
        return view
    }

    override fun bind(item: Any?, position: Int) {
        val context = itemView.context
        // With a null item, the title and state icons are still set from the device group. Both
        // times become null, and the save icon falls to ic_save_black because a null save is not
        // true.
        val timer = item as TimerSchedule?
        (findView(R.id.text_title) as MaterialTextView?)?.text = when {
            deviceType?.group == DeviceGroup.PSH215 -> context.getStringRes(R.string.power_consumption_optimization)
            else -> context.getStringRes(R.string.cyclic)
        }
        (findView(R.id.imageViewStateOn) as AppCompatImageView?)?.setImageResource(when {
            deviceType?.group == DeviceGroup.PSH212 -> R.drawable.ic_light_bulb
            else -> R.drawable.ic_state_on
        })
        (findView(R.id.imageViewStateOff) as AppCompatImageView?)?.setImageResource(when {
            deviceType?.group == DeviceGroup.PSH212 -> R.drawable.ic_light_bulb_off
            else -> R.drawable.ic_state_off
        })
        (findView(R.id.timeOff) as AppCompatTextView?)?.text = timer?.offText
        (findView(R.id.timeOn) as AppCompatTextView?)?.text = timer?.onText
        (findView(R.id.save) as AppCompatImageView?)?.setImageResource(when {
            timer?.save == true -> R.drawable.ic_save_black_24dp
            else -> R.drawable.ic_save_black
        })
    }

    override fun bindPayloads(item: Any?, position: Int, payloads: List<Any>) { }

}

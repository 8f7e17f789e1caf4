/*
 * Fills one alert row of the timer list from a TimerAlert. The on and off state icons depend on
 * whether deviceType's group is PSH212. The notification icon is shown only when the alert's
 * notification flag is true, and the two time texts are copied from the alert. Child views are
 * fetched through findView, which remembers each lookup in viewCache.
 */
package app.timer.list

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.imageview.ShapeableImageView
import com.brideto.R
import com.brideto.data.local.models.DeviceGroup
import java.util.LinkedHashMap

class AlertViewHolder(itemView: View) : TimerBaseViewHolder(itemView) {

    // Views already looked up, by id
    @JvmField
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    val containerView: View
        get() = itemView

    val cancelActionView: View?
        get() = null

    /**
     * This runs during construction, so it needs viewCache to be initialized on an earlier line,
     * because property initializers run top to bottom.
     */
    private val icon: View? = findView(R.id.image_icon) as ShapeableImageView?

    val iconView
        get() = icon

    /**
     * A missing id returns null and is not stored in the cache, so a later call for that id
     * searches the layout again.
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
        // A null item leaves both time texts null and hides the notification icon. A non-null item
        // of any other type fails this cast with a ClassCastException.
        val alert = item as TimerAlert?
        (findView(R.id.imageViewStateOn) as AppCompatImageView?)?.setImageResource(when {
            deviceType?.group == DeviceGroup.PSH212 -> R.drawable.ic_light_bulb
            else -> R.drawable.ic_state_on
        })
        (findView(R.id.imageViewStateOff) as AppCompatImageView?)?.setImageResource(when {
            deviceType?.group == DeviceGroup.PSH212 -> R.drawable.ic_light_bulb_off
            else -> R.drawable.ic_state_off
        })
        (findView(R.id.notification) as AppCompatImageView?)?.visibility = when {
            alert?.notification == true -> View.VISIBLE
            else -> View.GONE
        }
        (findView(R.id.alertTimeOff) as AppCompatTextView?)?.text = alert?.offText
        (findView(R.id.alertTimeOn) as AppCompatTextView?)?.text = alert?.onText
    }

    override fun bindPayloads(item: Any?, position: Int, payloads: List<Any>) { }

}

/*
 * Fills one LanbezoOperator card: the title, the channel row, the card tint, the type title and
 * two threshold chips. Views are found once by id through findCachedView and kept in viewCache.
 * Notification operators get fixed text and "if ≥/≤" chips. Other operators look up their
 * destination device and set the name and channel in a posted block after that lookup. Since
 * holders are reused, each branch resets any visibility the other branch may have changed.
 */
package app.lanbezo.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import app.attr.ViewIds
import app.base.BaseItemViewHolder
import app.net.DeviceConnector
import app.ui.getColor
import app.ui.getStringRes
import app.ui.postOnMainThread
import app.ui.runOnMainThread
import app.ui.toColorStateList
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import com.brideto.data.local.models.DeviceType2
import com.brideto.ui.device.tehumsensor.operators.LanbezoOperator

@SuppressLint("SetTextI18n")
class LanbezoOperatorViewHolder(itemView: View)
    : BaseItemViewHolder<LanbezoOperator>(itemView) {

    /**
     * Keyed by view id; filled lazily and never cleared.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Must stay after viewCache, because initializers run in declaration order and this lookup
     * writes into the map.
     */
    val containerView: View? = findCachedView<ShapeableImageView>(ViewIds.operatorIcon)

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(id: Int): T? {
        var view: View? = viewCache[id]
        if (view == null) {
            view = itemRoot.findViewById<View>(id) ?: return null
            viewCache[id] = view
        }

        return view as T?
    }

    override fun bind(item: LanbezoOperator, position: Int) {
        val context = itemView.context

        // Notifications use the fixed notification title and hide the channel row.
        if (item.isNotification) {
            findCachedView<AppCompatTextView>(ViewIds.txtDeviceName)?.text = getStringRes(context, R.string.notification)
            findCachedView<AppCompatTextView>(ViewIds.txtChannelName)?.isVisible = false
        } else {
            runOnMainThread {
                // device is null when database or deviceDao is null, and the title then falls back
                // below.
                val device = App.database?.deviceDao?.findByIp(DeviceConnector.toIp(item.destination))
                val channelsType = when (device?.group) {
                    DeviceType2.PSH215 -> LanbezoOperatorsFragment.defaultChannels(context)
                    else -> device?.channels
                }

                val channel: Channel? = channelsType?.firstOrNull { item.channel == it.id }

                postOnMainThread {
                    // Fallback title: the destination without its "PEK" prefix and last eight
                    // characters goes to DeviceType.fromSsid, and the formatted address follows on
                    // a new line.
                    findCachedView<AppCompatTextView>(ViewIds.txtDeviceName)?.text = device?.name
                            ?: DeviceType.fromSsid(item.destination.removePrefix("PEK").dropLast(8)).knownName(context, false) +
                            "\n" + DeviceConnector.formatAddress(item.destination)
                    // Re-shown because a recycled holder may have hidden it for a notification.
                    findCachedView<AppCompatTextView>(ViewIds.txtChannelName)?.isVisible = true
                    // Unnamed channels show the output label with a one-based index, so
                    // item.channel 0 reads as output 1.
                    findCachedView<AppCompatTextView>(ViewIds.txtChannelName)?.text = "🔹 " + (channel?.name
                            ?: (getStringRes(context, R.string.output) + " ${item.channel + 1}"))
                }
            }
        }

        // Negative ids, for example -1, get the lighter color.
        findCachedView<MaterialCardView>(ViewIds.cardOperator)?.setCardBackgroundColor(when {
            item.id >= 0 -> getColor(context, R.color.colorPrimary)
            else -> getColor(context, R.color.colorPrimaryLight)
        })
        findCachedView<AppCompatTextView>(ViewIds.txtType)?.text = item.typeEnum.getTitle(context)


        if (item.isNotification) {
            // A threshold of -100 or lower hides its chip: on = -100 hides txtOn, while on = 25
            // shows "≥ 25". The !! calls require txtOn and txtOff to exist in the layout.
            findCachedView<AppCompatTextView>(ViewIds.txtOn)?.isVisible = item.on > -100
            findCachedView<AppCompatTextView>(ViewIds.txtOn)?.text = getStringRes(context, R.string._if) +  " ≥  ${item.on} ${item.typeEnum.sign}"
            ViewCompat.setBackgroundTintList(findCachedView<AppCompatTextView>(ViewIds.txtOn)!!,
                    getColor(context, R.color.colorPrimaryLight).toColorStateList())
            findCachedView<AppCompatTextView>(ViewIds.txtOff)?.isVisible = item.off > -100
            findCachedView<AppCompatTextView>(ViewIds.txtOff)?.text = getStringRes(context, R.string._if) +  " ≤  ${item.off} ${item.typeEnum.sign}"
            ViewCompat.setBackgroundTintList(findCachedView<AppCompatTextView>(ViewIds.txtOff)!!,
                    getColor(context, R.color.colorPrimaryLight).toColorStateList())
        } else {
            // Forced visible to undo hiding left by an earlier notification bind.
            findCachedView<AppCompatTextView>(ViewIds.txtOn)?.isVisible = true
            findCachedView<AppCompatTextView>(ViewIds.txtOn)?.text = (getStringRes(context, R.string.on) + ": ${item.on} ${item.typeEnum.sign}")
            ViewCompat.setBackgroundTintList(findCachedView<AppCompatTextView>(ViewIds.txtOn)!!,
                    Color.parseColor("#3C503E").toColorStateList())
            findCachedView<AppCompatTextView>(ViewIds.txtOff)?.isVisible = true
            findCachedView<AppCompatTextView>(ViewIds.txtOff)?.text = getStringRes(context, R.string.off) + ": ${item.off} ${item.typeEnum.sign}"
            ViewCompat.setBackgroundTintList(findCachedView<AppCompatTextView>(ViewIds.txtOff)!!,
                    Color.parseColor("#523B3B").toColorStateList())
        }

    }

    override fun bindPayloads(item: LanbezoOperator, position: Int, payloads: List<Any>) {
        payloads.forEach {
            when (it) {

            }
        }
    }

    val itemRoot: View
        get() = itemView

    val secondaryView: View?
        get() = null
}

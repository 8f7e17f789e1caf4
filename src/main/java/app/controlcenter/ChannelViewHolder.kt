/*
 * Renders one Channel as a flexbox tile and applies the adapter's ChannelPayload updates to it.
 * bind sets size, click state, elevation, opacity, icon and name from the channel. It also hides
 * every progress and result indicator, so a recycled view starts clean. bindPayloads then switches
 * those indicators one payload at a time: a state spinner, a fading success or error icon, or a
 * second spinner that takes the icon's place. Type-1 channels get a double-width tile with on and
 * off images and an edtTemp field instead of a single icon.
 */
package app.controlcenter

import android.annotation.SuppressLint
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import com.google.android.flexbox.FlexboxLayoutManager
import com.brideto.R
import com.brideto.data.local.models.Channel
import app.attr.ViewIds
import app.ui.DimensionUtils
import app.ui.fade
import ir.midenor.needtool.views.A3RelativeLayout
import app.base.BaseDeviceViewHolder

@SuppressLint("SetTextI18n")
class ChannelViewHolder(itemView: View, private val baseWidth: Float) : BaseDeviceViewHolder<Channel>(itemView) {
    fun getItemView() = itemView

    val rootView: View?
        get() = null
    val foregroundView: View?
        get() = null

    override fun bind(item: Channel, position: Int) {
        "bind() >  pos: $position  -  item: ${item.id}"

        itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)?.let {
            // The cast assumes the RecyclerView uses a FlexboxLayoutManager; params from any other
            // manager throw ClassCastException here.
            val newLp = it.layoutParams as FlexboxLayoutManager.LayoutParams
            // Type 1 takes two base widths, and both shapes lose dpToPxPrecise(4.5) pixels: with
            // baseWidth 200 and that value at 9, type 1 gets 391 and others 191. Height is always
            // 60% of one base width, here 120.
            newLp.width = ((if (item.type == 1) baseWidth * 2 else baseWidth) - DimensionUtils.dpToPxPrecise(4.5)).toInt()
            newLp.height = (baseWidth * 6f / 10).toInt()
            it.layoutParams = newLp
        }
        itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)?.isEnabled = true
        // Type-1 roots are neither clickable nor focusable because their actions sit on imgOn and
        // imgOff.
        itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)?.isClickable = item.type != 1
        itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)?.isFocusable = item.type != 1

        // View.foreground can only be set from API 23, so older devices get no ripple; type 1 gets
        // a transparent drawable so no ripple covers the whole tile.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)?.foreground = AppCompatResources.getDrawable(
                context!!,
                if (item.type == 1) R.drawable.ic_transparent_10dp else R.drawable.rounded_background_fg_ripple
            )
        }
        // Selected tiles sit higher, 8 dp against 5 dp; onItemClear restores the same 5 dp.
        itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)?.elevation = if (item.isSelected) DimensionUtils.dpToPx(8) else DimensionUtils.dpToPx(5)
        // Negative ids are drawn at half opacity and, when not type 1, with the add icon below.
        itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)?.alpha = if (item.id >= 0) 1f else 0.5f

        // Every full bind resets all state indicators, so a recycled holder shows none of them
        // from the channel it showed before; payloads turn them back on.
        itemView.findViewById<ProgressBar>(ViewIds.prbState)?.visibility = View.GONE
        itemView.findViewById<AppCompatImageView>(ViewIds.imgStateSuccess)?.visibility = View.GONE
        itemView.findViewById<AppCompatImageView>(ViewIds.imgStateError)?.visibility = View.GONE
        itemView.findViewById<ProgressBar>(ViewIds.prb)?.visibility = View.GONE

        // Type 1 shows imgOn, imgOff and edtTemp in place of the single icon; the field also loses
        // any focus left from an earlier binding.
        itemView.findViewById<AppCompatImageView>(ViewIds.img)?.visibility = if (item.type != 1) View.VISIBLE else View.GONE
        itemView.findViewById<AppCompatImageView>(ViewIds.imgOn)?.visibility = if (item.type == 1) View.VISIBLE else View.GONE
        itemView.findViewById<AppCompatImageView>(ViewIds.imgOff)?.visibility = if (item.type == 1) View.VISIBLE else View.GONE
        itemView.findViewById<AppCompatEditText>(ViewIds.edtTemp)?.visibility = if (item.type == 1) View.VISIBLE else View.GONE
        itemView.findViewById<AppCompatEditText>(ViewIds.edtTemp)?.clearFocus()

        if (item.type != 1) {
            if (item.id >= 0) {
                // Clear the old image first; getIdentifier returns 0 when no drawable has the
                // built name, e.g. icon 7 looks up ic_channel_icon_7.
                itemView.findViewById<AppCompatImageView>(ViewIds.img)?.setImageDrawable(null)
                val resId = "@drawable/ic_channel_icon_${item.icon}"
                val resource = itemView.resources.getIdentifier(resId, null, context!!.packageName)
                itemView.findViewById<AppCompatImageView>(ViewIds.img)?.setImageResource(resource)
            } else {
                itemView.findViewById<AppCompatImageView>(ViewIds.img)?.apply {
                    setImageResource(R.drawable.ic_round_add_24)
                }
            }
        }
        itemView.findViewById<AppCompatTextView>(ViewIds.txtName)?.text = item.name
        // isSelected lets a marquee ellipsize scroll the name, if the layout sets one.
        itemView.findViewById<AppCompatTextView>(ViewIds.txtName)?.isSelected = true
    }

    /**
     * Payloads are applied in list order, so later ones win: [PROGRESS, SUCCESS] ends with the
     * spinner hidden and the success icon fading.
     */
    override fun bindPayloads(item: Channel, position: Int, payloads: List<Any>) {
        "changed() >  pos: $position  -  payloads: $payloads"
        payloads.forEach { payload ->
            when (payload) {
                ChannelAdapter.ChannelPayload.UPDATE -> {
                    bind(item, position)
                }
                ChannelAdapter.ChannelPayload.SELECT_STATE_CHANGED -> {
                }
                ChannelAdapter.ChannelPayload.SORT_MODE_ACTIVE -> {
                    sortModeActive = true
                }
                ChannelAdapter.ChannelPayload.SORT_MODE_LOCKED -> {
                    sortModeActive = false
                }
                // Clear any animation left from an earlier SUCCESS or ERROR fade before hiding
                // both result icons.
                ChannelAdapter.ChannelPayload.PROGRESS -> {
                    itemView.findViewById<ProgressBar>(ViewIds.prbState)?.visibility = View.VISIBLE
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateSuccess)?.clearAnimation()
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateSuccess)?.visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateError)?.clearAnimation()
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateError)?.visibility = View.GONE
                }
                // PROGRESS2 swaps img for prb; only the next full bind hides prb again and
                // restores img.
                ChannelAdapter.ChannelPayload.PROGRESS2 -> {
                    itemView.findViewById<ProgressBar>(ViewIds.prb)?.visibility = View.VISIBLE
                    itemView.findViewById<AppCompatImageView>(ViewIds.img)?.visibility = View.GONE
                }
                // SUCCESS calls fade with 2000 ms, while ERROR below uses 4000 ms.
                ChannelAdapter.ChannelPayload.SUCCESS -> {
                    itemView.findViewById<ProgressBar>(ViewIds.prbState)?.visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateSuccess)?.visibility = View.VISIBLE
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateSuccess)?.let {
                        it.fade(animationDuration = 2000L)
                    }
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateError)?.visibility = View.GONE
                }
                ChannelAdapter.ChannelPayload.ERROR -> {
                    itemView.findViewById<ProgressBar>(ViewIds.prbState)?.visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateSuccess)?.visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateError)?.visibility = View.VISIBLE
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateError)?.let {
                        it.fade(animationDuration = 4000L)
                    }
                }
                // NOP hides all three state views but leaves prb and img as they are.
                ChannelAdapter.ChannelPayload.NOP -> {
                    itemView.findViewById<ProgressBar>(ViewIds.prbState)?.visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateSuccess)?.visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.imgStateError)?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Back to the 5 dp resting elevation that bind uses for unselected tiles; the catch also
     * covers the !! when lytRoot is missing.
     */
    override fun onItemClear() {
        try {
            ViewCompat.setElevation(itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)!!, DimensionUtils.dpToPx(5))
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Lifted to 10 dp, above the 8 dp that a selected tile gets in bind.
     */
    override fun onItemSelected() {
        try {
            ViewCompat.setElevation(itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)!!, DimensionUtils.dpToPx(10))
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    companion object {
        // shared by all holders
        private var sortModeActive: Boolean = false
    }

}

/*
 * Adapts a list of Channel items to flexbox tiles, creating a ChannelViewHolder for each row and
 * setting its click handlers by channel type. After the base class handles each bind,
 * onBindViewHolder installs listeners that read the holder's current adapter position when fired
 * and pass it to onClick or onLongClick. Type-1 channels send ON and OFF from two image buttons,
 * with ON carrying a "temp" parameter. Every other type sends TRIG from a tap anywhere on the
 * tile. The ChannelPayload values are the partial-update signals that
 * ChannelViewHolder.bindPayloads applies.
 */
package app.controlcenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.attr.ViewIds
import app.ui.ClickUtils
import app.ui.StringUtils
import app.ui.setOnBackPressedListener
import app.base.BaseRecyclerAdapter
import app.base.ButtonListener
import com.brideto.R
import com.brideto.data.local.models.ActionType
import com.brideto.data.local.models.Channel
import ir.midenor.needtool.views.A3RelativeLayout

/**
 * onClick receives the tapped view, the adapter position at click time, the channel, the action
 * and a parameter map; the map is empty for TRIG and OFF.
 */
@Suppress("TooGenericExceptionCaught", "LongParameterList", "unused")
class ChannelAdapter(
    rcl: RecyclerView,
    private var selector: ButtonListener<Channel>?,
    private val onLongClick: (Int, Channel) -> Boolean,
    private val onClick: (v: View, position: Int, channel: Channel, actionType: ActionType, params: Map<String, String>?) -> Unit,
) : BaseRecyclerAdapter<Channel, ChannelViewHolder>(rcl) {

    override fun isDragEnabled(): Boolean {
        return false
    }

    override fun getListener() = selector

    /**
     * Selection comes from the Channel itself, so changing isSelected and rebinding is what moves
     * the tile between 8 dp and 5 dp elevation.
     */
    override fun isItemSelected(item: Channel): Boolean {
        return item.isSelected
    }

    /**
     * Sent as payloads with item change notifications; ChannelViewHolder.bindPayloads handles them
     * in order, and only UPDATE reruns the full bind.
     */
    enum class ChannelPayload {
        UPDATE,
        SELECT_STATE_CHANGED,
        SORT_MODE_ACTIVE,
        SORT_MODE_LOCKED,
        PROGRESS,
        PROGRESS2,
        SUCCESS,
        ERROR,
        NOP,
    }

    /**
     * Each holder takes the current itemWidth when it is created and keeps it, so a later
     * setItemWidth call only reaches holders created after it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        return ChannelViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.itm_device_controlcenter_function, parent, false),
            itemWidth
        )
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // The position is read from the holder when the row is clicked. A long click on the last row
        // is consumed without calling onLongClick.
        holder.itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)?.setOnLongClickListener { v ->
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION || position == (itemCount - 1)) { // is last position
                return@setOnLongClickListener true
            }
            onLongClick(position, items[position])
        }

        // Recycled holders keep the listeners from their last binding, so each branch sets the
        // root's click handler again for the new item's type.
        if (items[position].type != 1) {
            holder.itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)?.apply {
                // Reading adapterPosition at click time keeps the index right after rows move or
                // are inserted without a rebind; NO_POSITION means the row is leaving, so the
                // click is dropped.
                ClickUtils.onClick(this) { v ->
                    val position = holder.adapterPosition
                    if (position == RecyclerView.NO_POSITION) return@onClick
                    onClick(v, position, items[position], ActionType.TRIG, emptyMap())
                }
            }
        } else if (items[position].type == 1) {
            holder.itemView.findViewById<A3RelativeLayout>(ViewIds.lytRoot)?.apply {
                // Replaces any TRIG handler that a recycled holder may still carry, since type-1
                // tiles act only through imgOn and imgOff.
                ClickUtils.onClick(this, ItemClickNoOp)
            }
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.imgOn)?.apply {
                // ON sends the current edtTemp text under "temp", with "25" given to
                // StringUtils.orDefault as the default.
                ClickUtils.onClick(this) { v ->
                    val position = holder.adapterPosition
                    if (position == RecyclerView.NO_POSITION) return@onClick
                    onClick(
                        v,
                        position,
                        items[position],
                        ActionType.ON,
                        mapOf("temp" to StringUtils.orDefault(holder.itemView.findViewById<AppCompatEditText>(ViewIds.edtTemp).text.toString(), "25"))
                    )
                }
            }
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.imgOff)?.apply {
                ClickUtils.onClick(this) { v ->
                    val position = holder.adapterPosition
                    if (position == RecyclerView.NO_POSITION) return@onClick
                    onClick(v, position, items[position], ActionType.OFF, emptyMap())
                }
            }
            holder.itemView.findViewById<AppCompatEditText>(ViewIds.edtTemp)?.apply {
                // A back press while edtTemp is focused clears its focus through ClearFocusAction.
                setOnBackPressedListener(this, ClearFocusAction(holder))
            }
        }
    }

    /**
     * Base tile width passed to each new holder; it stays 0 until setItemWidth is called.
     */
    private var itemWidth: Float = 0f

    fun setItemWidth(w: Float) {
        itemWidth = w
    }

}

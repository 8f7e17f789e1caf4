/*
 * Binds Device items into rows inflated from itm_device_main. It passes the click listener, the
 * selectable flag and each item's isSelected flag to BaseRecyclerAdapter, then sets each row's
 * bottom margin.
 */
package app.device.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseRecyclerAdapter
import app.base.ButtonListener
import app.ui.dpToPxInt
import com.brideto.R
import com.brideto.data.local.db.models.Device

class DeviceAdapter(
    rcl: RecyclerView,
    private val selectable: Boolean = true,
    private var onClickListener: (ButtonListener<Device>)?
) : BaseRecyclerAdapter<Device, DeviceViewHolder>(rcl) {

    enum class DevicePayload {
        UPDATE, SELECT_STATE_CHANGED, SORT_MODE_ACTIVE, SORT_MODE_LOCKED
    }

    override fun getListener() = onClickListener
    override fun isSelectable() = selectable
    override fun isItemSelected(item: Device) = item.isSelected

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // The margin is reassigned on every bind, so a recycled row that used to be last goes back
        // to 6dp. With 10 items, position 9 gets 64dp, which leaves space below the final row, and
        // positions 0 to 8 get 6dp.
        holder.itemView.layoutParams = (holder.itemView.layoutParams as RecyclerView.LayoutParams).apply {
            bottomMargin = when (position) {
                items.lastIndex -> 64
                else -> 6
            }.dpToPxInt()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DeviceViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.itm_device_main, parent, false)
        )
}

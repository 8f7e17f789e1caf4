/*
 * Draws one device row with its type name, device name and uniqueId, plus a highlighted background
 * and a check icon when the device is selected. bind sets every view. bindPayloads runs for the
 * SELECT_STATE_CHANGED payload sent after a tap and redraws only the selection parts, leaving the
 * texts as they are.
 */
package app.ui.groupedit

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.brideto.R
import com.brideto.data.local.db.models.Device
import app.ui.getColor
import ir.midenor.needtool.views.A3RelativeLayout
import app.net.uniqueId
import app.base.BaseItemViewHolder

@SuppressLint("SetTextI18n")
class DeviceViewHolder(itemView: View) : BaseItemViewHolder<Device>(itemView) {

    val layoutView: View
        get() = itemView

    override fun bind(item: Device, position: Int) {

        // Selected rows get the a1white color and others get a transparent background, so a reused
        // holder never keeps a highlight from an earlier item.
        itemView.findViewById<A3RelativeLayout>(R.id.rl_item).setBackgroundColor(if (item.isSelected) getColor(context!!, R.color.a1white) else Color.TRANSPARENT)

        itemView.findViewById<AppCompatTextView>(R.id.txt_type).text = item.type?.typeName

        // GONE rather than INVISIBLE, so the check icon takes no space on unselected rows.
        itemView.findViewById<AppCompatImageView>(R.id.imgCheck).visibility = if (item.isSelected) View.VISIBLE else View.GONE

        itemView.findViewById<AppCompatTextView>(R.id.txt_device_name).text = item.name
        itemView.findViewById<AppCompatTextView>(R.id.txt_device_imei).text = item.uniqueId()

    }

    override fun bindPayloads(item: Device, position: Int, payloads: List<Any>) {

        "changed() >  pos: $position  -  payloads: $payloads"

        // Payloads other than SELECT_STATE_CHANGED match nothing in this loop, so the row is left
        // unchanged for them.
        payloads.forEach {
            if (it == DeviceAdapter.SelectState.SELECT_STATE_CHANGED) {
                itemView.findViewById<A3RelativeLayout>(R.id.rl_item).setBackgroundColor(if (item.isSelected) getColor(context!!, R.color.a1white) else Color.TRANSPARENT)
                itemView.findViewById<AppCompatImageView>(R.id.imgCheck).visibility = if (item.isSelected) View.VISIBLE else View.GONE
            }
        }

    }

    /**
     * Both accessors return the same rl_item layout.
     */
    fun getRowView(): View = itemView.findViewById<A3RelativeLayout>(R.id.rl_item)
    fun getContainerView(): View = itemView.findViewById<A3RelativeLayout>(R.id.rl_item)

}

/*
 * Lists Modem rows, inflating each from itm_modem into a ModemViewHolder that does the binding. A
 * click on a row's action view reports the row's current position and item to the listener.
 * setAvailabilityState sends an enum payload to every row, and the holder's bindPayloads matches
 * it.
 */
package app.modem

import android.view.LayoutInflater
import android.view.ViewGroup
import app.base.BaseChannelAdapter
import app.base.ButtonListener
import com.brideto.R
import com.brideto.data.local.db.models.Modem
import app.ui.setClickListener

class ModemAdapter(private var listener: ButtonListener<Modem>?) : BaseChannelAdapter<Modem, ModemViewHolder>() {

    override fun getListener(): ButtonListener<Modem>? {
        return listener
    }

    override fun onBindViewHolder(holder: ModemViewHolder, position: Int) {
        holder.bind(items[position], position)
        holder.getActionView()?.setClickListener {
            // The position is read when the click happens rather than captured at bind time, so a
            // moved row reports where it is now. A negative value means the row has no position,
            // and the click is then dropped.
            val pos = holder.adapterPosition
            if (pos < 0) return@setClickListener
            getListener()?.onItemClick(pos, items[pos], it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModemViewHolder {
        return ModemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.itm_modem, parent, false))
    }

    /**
     * Sends state to every row as a change payload.
     */
    fun setAvailabilityState(state: AvailabilityState) {
        notifyItemRangeChanged(0, itemCount, state)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * These values are the payload objects that ModemViewHolder.bindPayloads switches on.
     */
    enum class AvailabilityState{ DISABLED, ENABLED }
}

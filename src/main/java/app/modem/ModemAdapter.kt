package app.modem

import android.view.LayoutInflater
import android.view.ViewGroup
import base.BaseChannelAdapter
import base.ButtonListener
import com.brideto.R
import com.brideto.data.local.db.models.Modem
import app.ui.setClickListener

/**
 * ModemAdapter → q()
 */
class ModemAdapter(private var listener: ButtonListener<Modem>?) : BaseChannelAdapter<Modem, ModemViewHolder>() {

    override fun getListener(): ButtonListener<Modem>? {
        return listener
    }

    override fun bindItem(holder: ModemViewHolder, position: Int) {
        holder.bind(getItems()[position], position)
        holder.getActionView()?.setClickListener {
            getListener()?.onClick(holder.q(), getItems()[position], it)
        }
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): ModemViewHolder {
        return ModemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.itm_modem, parent, false))
    }

    /**
     * The id is the row position, so a modem moved to another row gets a different id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Sent as change payloads so bindPayloads toggles only alpha and the action view, skipping a
     * full bind.
     */
    enum class AvailabilityState{ DISABLED, ENABLED }
}

/*
 * Supplies the device rows for the group edit list, reports each row's selection to the base
 * adapter and filters rows by name or unique id. The fragment fills devices once, and the filter
 * reads from that list and publishes matches through setItems.
 */
package app.ui.groupedit

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import com.brideto.R
import com.brideto.data.local.db.models.Device
import app.net.uniqueId
import app.base.BaseChannelAdapter
import app.base.ButtonListener
import java.util.Locale

class DeviceAdapter(private val listener: ButtonListener<Device>) : BaseChannelAdapter<Device, DeviceViewHolder>() {

    /**
     * Sent as a notifyItemChanged payload to ask for a partial rebind of the selection look.
     */
    enum class SelectState {
        SELECT_STATE_CHANGED
    }

    /**
     * Full source list; the filter reads it and never changes it.
     */
    val devices = arrayListOf<Device>()

    override fun getListener(): ButtonListener<Device> {
        return listener
    }

    override fun isItemSelected(item: Device): Boolean {
        return item.isSelected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        return DeviceViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.itm_device_simple, parent, false)
        )
    }

    val filter = object : Filter() {
        override fun performFiltering(charSequence: CharSequence?): FilterResults {
            val filteredList = arrayListOf<Device>()
            // A null or empty query returns every device.
            if (charSequence.isNullOrEmpty()) {
                filteredList.addAll(devices)
            } else {
                // Trimmed, case-insensitive substring match on name or uniqueId. For example, " AB
                // " becomes "ab" and matches a device named "Lab 2". A query of only spaces trims
                // to empty and matches all devices.
                val searchTerm: String = charSequence.toString().trim().lowercase(Locale.ROOT)
                devices.forEach {
                    if (it.name?.lowercase(Locale.ROOT)?.contains(searchTerm) == true || it.uniqueId().lowercase(Locale.ROOT).contains(searchTerm))
                        filteredList.add(it)
                }
            }
            return FilterResults().apply { values = filteredList }
        }
        override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
            (filterResults?.values as? ArrayList<Device>)?.let {
                setItems(it)
            }
        }
    }


}

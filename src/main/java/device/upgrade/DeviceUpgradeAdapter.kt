/*
 * Shows a list of DeviceUpgrade items as rows inflated from the upgrade item layout. Taps and long
 * presses on each row's action button go to the listener along with the row's current position.
 */
package device.upgrade

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import app.ui.setClickListener

import app.base.BaseChannelAdapter

import com.brideto.R

class DeviceUpgradeAdapter(private val context: Context?, private val listener: UpgradeClickListener?) : BaseChannelAdapter<DeviceUpgrade, DeviceViewHolder>() {

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind(items[position], position)
        holder.actionButton?.setClickListener {
            // Reads the position at click time, not at bind time, so a row that has moved reports
            // its current index. A negative position, meaning the row has none, is ignored.
            val pos = holder.adapterPosition
            if (pos >= 0) listener?.onClick(items[pos], pos)
        }
        holder.actionButton?.setOnLongClickListener {
            val pos = holder.adapterPosition
            if (pos >= 0) listener?.onClick(items[pos], pos, true)
            // Returning true consumes the long press.
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        return DeviceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.itm_device_upgrade, parent, false))
    }

    /**
     * Item ids are just positions, so an item's id changes when it moves.
     */
    override fun getItemId(position: Int) = position.toLong()

    enum class UpgradeStatus {
        CHECK, STATE_CHANGED, LOADING_STARTED, LOADING_ENDED, DOWNLOADING, UPLOADING_STARTED, UPLOADING_ENDED, UPGRADED
    }
}

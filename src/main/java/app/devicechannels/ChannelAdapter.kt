/*
 * Shows each Channel in an editable row and turns edits to that row into ChannelListener calls for
 * the channel's position. The list comes in through setChannels, which redraws every row. Each
 * row's listeners read the holder's adapter position when the event fires, not the position it was
 * bound at. Names and timeouts are sent when the keyboard's Done action fires, and an icon is sent
 * after the listener's picker returns a code.
 */
package app.devicechannels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.R
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import com.brideto.data.local.models.DeviceType2
import com.brideto.data.local.models.SwitchMode

/**
 * What DeviceChannelsFragment does for a row of its channel list; i is the channel's position.
 */
interface ChannelListener {
    fun setTraditionalKeyMode(i: Int, mode: Int, intResult: (b: Boolean) -> Unit)
    fun learnChannel(i: Int)
    fun setTimeout(i: Int, value: Float, intResult: (b: Boolean) -> Unit)
    fun setClickAction(i: Int, action: SwitchMode)
    fun pickIcon(i: Int, code: (String) -> Unit)
    fun setIcon(i: Int, code: String)
    fun setTwoStepAction(position: Int, enable: Boolean)
    fun renameChannel(i: Int, name: String)
    fun deleteChannel(i: Int)
    fun setPowerOnOffState(i: Int, value: Int, intResult: (b: Boolean) -> Unit)
    fun applyConfiguration(i: Int, showDialog: Boolean, keyValues: Map<String, Any?>?)
    fun setActiveOutput(i: Int, isSelected: Boolean): Boolean
}

/**
 * The device's channels in DeviceSettingAct, one editable row each: name, timeout, icon, learn and
 * delete. A PSH200 channel's name goes to the device; other names are kept on the phone.
 */
class ChannelAdapter(
    private val label: String,
    private val type: DeviceType?,
    private val listener: ChannelListener
) : RecyclerView.Adapter<ChannelAdapter.ChannelHolder>() {

    enum class Payload {
        CHANNEL_TRADITIONAL_INPUT_MODE_CHANGED,
        CHANNEL_LEARN_STATE_CHANGED,
        CHANNEL_TIMEOUT_CHANGED,
        CHANNEL_POWER_ONOFF_STATE_CHANGED
    }

    class ChannelHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: EditText = view.findViewById(R.id.etChannelName)
        val timeout: EditText = view.findViewById(R.id.etChannelTimeout)
        val icon: TextView = view.findViewById(R.id.btnChannelIcon)
        val learn: View = view.findViewById(R.id.btnChannelLearn)
        val delete: View = view.findViewById(R.id.btnChannelDelete)
    }

    private var channels: List<Channel> = emptyList()

    /**
     * A null array empties the list; the array is copied into a new list, so later writes to the
     * array don't reach the rows.
     */
    fun setChannels(channels: Array<Channel>?) {
        this.channels = channels?.toList() ?: emptyList()
        notifyDataSetChanged()
    }

    /**
     * Replaces the list without notifying, so rows already on screen keep what they showed until
     * they are bound again.
     */
    fun updateChannels(channels: List<Channel>) {
        this.channels = channels
    }

    override fun getItemCount() = channels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChannelHolder(LayoutInflater.from(parent.context).inflate(R.layout.itm_setting_channel, parent, false))

    override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
        val channel = channels[position]
        // Rows are numbered from one: with label "Channel", the first row's hint is "Channel 1".
        holder.name.hint = "$label ${position + 1}"
        holder.name.setText(channel.name)
        holder.timeout.setText(channel.timeout.toString())
        // An empty icon code shows the R.string.icon text instead.
        holder.icon.text = channel.icon.ifEmpty { holder.icon.context.getString(R.string.icon) }
        holder.learn.visibility = if (channel.learnEnabled) View.VISIBLE else View.GONE
        holder.name.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            // Read when Done fires, so a row that has moved since it was bound reports its current
            // position.
            val at = holder.bindingAdapterPosition
            val name = holder.name.text.toString()
            // A PSH200 gets the new name as a configuration change; any other type, or a null
            // type, goes through renameChannel.
            if (type?.group == DeviceType2.PSH200) listener.applyConfiguration(at, true, mapOf("name" to name))
            else listener.renameChannel(at, name)
            // Returning false leaves Done to the editor's default handling.
            false
        }
        holder.timeout.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            // Text that isn't a number, such as an empty field, sends nothing; the result
            // callback's value is ignored.
            holder.timeout.text.toString().toFloatOrNull()?.let { listener.setTimeout(holder.bindingAdapterPosition, it) {} }
            false
        }
        holder.icon.setOnClickListener {
            // Unlike the name, the chosen icon is sent as configuration whatever the device type.
            listener.pickIcon(holder.bindingAdapterPosition) { code -> listener.applyConfiguration(holder.bindingAdapterPosition, true, mapOf("icon" to code)) }
        }
        holder.learn.setOnClickListener { listener.learnChannel(holder.bindingAdapterPosition) }
        holder.delete.setOnClickListener { listener.deleteChannel(holder.bindingAdapterPosition) }
    }
}

/*
 * RecyclerView adapter for RemoteUser.Task rows, each inflated from itm_ru_task into a
 * TaskViewHolder. On every bind it first gives the holder the device provider and the three
 * callbacks and sets the row's enabled flag from editable, then lets BaseChannelAdapter do the
 * item binding.
 */
package app.remote.task

import android.view.LayoutInflater
import android.view.ViewGroup
import app.base.BaseChannelAdapter
import app.base.ButtonListener
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.ActionType
import com.brideto.ui.setting.remote.RemoteUser

class RemoteTaskAdapter(
    private var dataSource: ButtonListener<RemoteUser.Task>?,
    private var device: () -> Device?,
    private var onAddButtonClicked: ((Int) -> Unit),
    private var onChannelSelected: ((Int, Int, Int) -> Unit),
    private var onActionSelected: ((Int, Int, ActionType) -> Unit)
) : BaseChannelAdapter<RemoteUser.Task, TaskViewHolder>() {
    override fun getListener(): ButtonListener<RemoteUser.Task>? = dataSource

    /** Whether the rows take taps; AddButtonDialog turns it on for the tasks it edits. */
    private var editable = false

    /**
     * Only stores the flag; rows already on screen keep their old enabled state until they are
     * bound again.
     */
    fun setEditable(editable: Boolean) {
        this.editable = editable
    }
    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        holder.setDeviceProvider(device)
        holder.setItemClickListener(onAddButtonClicked)
        holder.setChannelListener(onChannelSelected)
        holder.setActionListener(onActionSelected)
        // Rows start disabled because editable defaults to false.
        holder.itemView.isEnabled = editable
        // Called last, so the base binding runs with the holder's provider, listeners and enabled
        // state already set.
        super.onBindViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        return TaskViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.itm_ru_task, parent, false))
    }

    enum class UpdatePayload {
        STATE
    }
}

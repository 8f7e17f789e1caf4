/*
 * Binds RemoteUser.Button items into RemoteButtonViewHolder rows inflated from the button item
 * layout, leaving list storage and the rest of binding to BaseChannelAdapter.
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

class ButtonAdapter(
    private var listener: ButtonListener<RemoteUser.Button>?,
    private var device: () -> Device?,
    private var onAddClicked: (Int) -> Unit,
    private var onEditClicked: (Int, ActionType) -> Unit,
    private var onDeleteClicked: (Int, Int) -> Unit
) : BaseChannelAdapter<RemoteUser.Button, RemoteButtonViewHolder>() {

    override fun onBindViewHolder(holder: RemoteButtonViewHolder, position: Int) {
        // Callbacks and the device supplier are reassigned on every bind, before the base binding,
        // so a recycled holder carries this adapter's handlers when its row is filled. The device
        // is passed as a function, so the holder reads the current device when needed.
        holder.device = device
        holder.onAddButtonClicked = onAddClicked
        holder.onActionSelected = onEditClicked
        holder.onChannelSelected = onDeleteClicked
        super.onBindViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoteButtonViewHolder =
        RemoteButtonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.itm_ru_button, parent, false))

    override fun getListener(): ButtonListener<RemoteUser.Button>? = listener

    enum class ChangeType { STATE }
}

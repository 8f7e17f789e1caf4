/*
 * Binds one RemoteUser.Task row, showing either an add button or a card with a channel spinner and
 * an action spinner, depending on the task state. The host supplies a device provider and three
 * listeners through the setters. The device provider is read during bind, while the listeners are
 * fetched through their getters only when an event fires. bind fills both spinners, copies each
 * chosen entry into a text field and reports the choice with the adapter position. bindPayloads
 * only refreshes visibility for STATE payloads, and all view lookups go through a per-holder id
 * cache.
 */
package app.remote.task

import android.annotation.SuppressLint
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.core.view.isVisible
import app.base.BaseItemViewHolder
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.ActionType
import com.brideto.ui.setting.remote.RemoteUser
import ir.midenor.needtool.views.ForceSelectableSpinner
import util.clk
import app.ui.dpToPxInt
import app.ui.getStringRes
import app.ui.isRtl

/**
 * The view holder for one task row; the opening comment above covers its wiring.
 */
@SuppressLint("SetTextI18n")
class TaskViewHolder(itemView: View) : BaseItemViewHolder<RemoteUser.Task>(itemView) {

    /**
     * Defaults to no device, so bind then lists only the notification entry in the channel
     * spinner.
     */
    private var deviceProvider: (() -> Device?) = { null }
    /**
     * Keyed by view id; holds only views that were actually found.
     */
    private val viewCache = mutableMapOf<Int, View>()
    private var anchorView: View? = null
    /**
     * Receives the adapter position, the action spinner index and the ActionType at that index.
     */
    private var actionListener: ((Int,Int, ActionType) -> Unit) = { _, _, _ -> }
    private var itemClickListener: ((Int) -> Unit) = { }
    /**
     * Receives the adapter position, the channel spinner index and the chosen channel's id.
     */
    private var channelListener: ((Int, Int, Int) -> Unit) = { _, _, _ -> }

    private val ctx by lazy { itemView.context }

    fun getItemView(): View = itemView
    fun anchor(): View? = anchorView
    fun secondaryView(): View? = null
    fun getActionListener(): (Int, Int, ActionType) -> Unit = actionListener
    fun getItemClickListener(): (Int) -> Unit = itemClickListener
    fun getChannelListener(): (Int, Int, Int) -> Unit = channelListener

    fun setDeviceProvider(provider: () -> Device?) {
        deviceProvider = provider
    }
    fun setActionListener(listener: (Int,Int, ActionType) -> Unit) {
        actionListener = listener
    }
    fun setItemClickListener(listener: (Int) -> Unit) {
        itemClickListener = listener
    }
    fun setChannelListener(listener: (Int,Int, Int) -> Unit) {
        channelListener = listener
    }

    // Looks a view up by id once and keeps it for later calls.
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        // A miss is not stored, so an id absent from the layout is searched again on every call.
        if (view == null) {
            view = getItemView()?.findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun bind(item: RemoteUser.Task, position: Int) {
        val isRtl = ctx.resources.isRtl

        findCachedView(R.id.btnAddAction)?.let { btn ->
            btn as MaterialButton
            // The add button is shown only in the ADD state.
            btn.isVisible = item.state == RemoteUser.Task.TaskState.ADD

            btn.iconGravity = if (isRtl) MaterialButton.ICON_GRAVITY_END else MaterialButton.ICON_GRAVITY_START

            btn.clk {
                getItemClickListener().invoke(adapterPosition)
            }
        }

        findCachedView(R.id.cardChannelAction)?.let { vg ->
            vg as MaterialCardView
            // The channel/action card is shown only in the TASK state, so it and the add button
            // are never both visible after bind.
            vg.isVisible = item.state == RemoteUser.Task.TaskState.TASK
        }

        // Icon side follows layout direction: the start icon shows in RTL, the end icon otherwise.
        findCachedView(R.id.tilChannelA)?.let { it as TextInputLayout }.apply {
            this?.isStartIconVisible = isRtl
            this?.isEndIconVisible = !isRtl
        }
        findCachedView(R.id.spnChannelType)?.let { it as ForceSelectableSpinner }.apply {
            this?.run {
                // Adds 20dp of padding on the left in RTL and on the right otherwise, keeping the
                // current top and bottom padding.
                setPadding(if (isRtl) 20.dpToPxInt else 0, paddingTop, if (!isRtl) 20.dpToPxInt else 0, paddingBottom)
            }
        }

        findCachedView(R.id.tilActionA)?.let { it as TextInputLayout }.apply {
            this?.isStartIconVisible = isRtl
            this?.isEndIconVisible = !isRtl
        }
        findCachedView(R.id.spnAction)?.let { it as ForceSelectableSpinner }.apply {
            this?.run {
                setPadding(if (isRtl) 20.dpToPxInt else 0, paddingTop, if (!isRtl) 20.dpToPxInt else 0, paddingBottom)
            }
        }

        // Having no device yields an empty array, leaving only the notification entry.
        val channels = deviceProvider()?.channels ?: emptyArray()

        // The notification entry is appended last, so its index equals channels.size; with 3
        // channels, indices 0 to 2 are channels and index 3 is notification.
        val channelItems = channels.map { it.name }.toMutableList().apply { add(getStringRes(ctx, R.string.notification)) }
        findCachedView(R.id.spnChannelType)?.let { it as ForceSelectableSpinner }.apply {
            this?.adapter = ArrayAdapter(
                ctx,
                R.layout.itm_spn_def,
                channelItems.toTypedArray()
            ).also { adp ->
                adp.setDropDownViewResource(R.layout.itm_spn_dd_def)
            }
        }
        findCachedView(R.id.spnChannelType)?.let { it as ForceSelectableSpinner }.apply {
            this?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Mirrors the spinner's selected label into the read-only style text field.
                    findCachedView(R.id.etChannel)?.let { it as TextInputEditText }.apply {
                        this?.setText((findCachedView(R.id.spnChannelType) as ForceSelectableSpinner?)?.selectedItem as String?)
                    }
                    // The extra notification entry has no channel and reports id 0xFF.
                    getChannelListener().invoke(adapterPosition, position, channels.getOrNull(position)?.id ?: 0xFF)
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        (findCachedView(R.id.spnChannelType) as ForceSelectableSpinner).setSelection(item.selectedChannelIndex)

        // Labels follow enum declaration order, so a spinner index maps straight back to
        // ActionType.values()[position] below.
        val actionItems = ActionType.values().map { it.getName(ctx) }
        findCachedView(R.id.spnAction)?.let { it as ForceSelectableSpinner }.apply {
            this?.adapter = ArrayAdapter(
                ctx,
                R.layout.itm_spn_def,
                actionItems
            ).also { adp ->
                adp.setDropDownViewResource(R.layout.itm_spn_dd_def)
            }
        }
        findCachedView(R.id.spnAction)?.let { it as ForceSelectableSpinner }.apply {
            this?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    findCachedView(R.id.etAction)?.let { it as TextInputEditText }.apply {
                        this?.setText((findCachedView(R.id.spnAction) as ForceSelectableSpinner?)?.selectedItem as String?)
                    }
                    // Indexing values() relies on the adapter holding one entry per ActionType in
                    // the same order.
                    getActionListener().invoke(adapterPosition, position, ActionType.values()[position])
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        (findCachedView(R.id.spnAction) as ForceSelectableSpinner?)?.setSelection(item.selectedActionIndex)
    }

    /**
     * Handles partial updates; payloads other than STATE are ignored.
     */
    override fun bindPayloads(item: RemoteUser.Task, position: Int, payloads: List<Any>) {
        payloads.forEach { pl ->
            when (pl) {
                RemoteTaskAdapter.UpdatePayload.STATE -> {
                    findCachedView(R.id.btnAddAction)?.let { btn ->
                        btn as MaterialButton
                        // Unlike bind, the button stays visible in any non-TASK state but accepts
                        // clicks only in ADD.
                        btn.isClickable = item.state == RemoteUser.Task.TaskState.ADD
                        btn.isVisible = item.state != RemoteUser.Task.TaskState.TASK
                    }
                    findCachedView(R.id.cardChannelAction)?.let { vg ->
                        vg as MaterialCardView
                        vg.isVisible = item.state == RemoteUser.Task.TaskState.TASK
                    }
                }
            }
        }
    }

}

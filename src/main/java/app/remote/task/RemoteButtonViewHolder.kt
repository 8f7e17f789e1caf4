/*
 * Binds one RemoteUser.Button row, where the button's state decides what is shown. It shows or
 * hides the add/learn button, the progress bar and the task card. It lays the channel and action
 * pickers out for the current text direction. It fills the channel picker from the device supplied
 * by the device lambda, plus a notification entry. Each picker choice is copied into its matching
 * text field. A full bind sets everything; bindPayloads redoes only the state-driven views when
 * the STATE payload arrives. The callbacks must be assigned before bind, since the listeners read
 * them when they fire.
 */
package app.remote.task

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.attr.ViewIds
import app.base.BaseItemViewHolder
import app.ui.dpToPxInt
import app.ui.getDrawableRes
import app.ui.getStringRes
import app.ui.isRtl
import app.ui.onClick
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.ActionType
import com.brideto.ui.setting.remote.RemoteUser
import ir.midenor.needtool.views.ForceSelectableSpinner

@SuppressLint("SetTextI18n")
class RemoteButtonViewHolder(itemView: View) : BaseItemViewHolder<RemoteUser.Button>(itemView) {
    /**
     * Lazy because itemView is only reachable once the constructor has run; it is read on every
     * bind for resources and adapters.
     */
    override val context: Context by lazy { itemView.context }
    private val rootView: View? = null
    /**
     * Maps view ids to views found under itemView. A missing view is not stored, so lookups for it
     * hit findViewById again each time.
     */
    val viewCache = mutableMapOf<Int, View>()
    val containerView: View
        get() = itemView

    // Looks up a view by id once and keeps it for later calls
    fun findCachedView(id: Int): View? = viewCache[id] ?: containerView.findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * Called on every full bind, so the channel list reflects whatever device the provider returns
     * at that moment; null yields only the notification entry.
     */
    var device: () -> Device? = { null }
    /**
     * Receives the holder's adapterPosition at tap time, not the position passed to bind.
     */
    var onAddButtonClicked: (Int) -> Unit = {}
    var onActionSelected: (Int, ActionType) -> Unit = { _, _ -> }
    var onChannelSelected: (Int, Int) -> Unit = { _, _ -> }

    /**
     * Worked example: DEFAULT hides the button and progress bar and shows the card. ADD shows the
     * button with the add icon, the add_button text and taps enabled, and hides the card. LEARN
     * shows the button with no icon and the press_desired_key text, disables taps, shows the
     * progress bar and hides the card.
     */
    override fun bind(item: RemoteUser.Button, position: Int) {
        val isRtl = context.resources.isRtl()
        (findCachedView(ViewIds.btnAddButton) as MaterialButton?)?.also {
            it.isVisible = item.state != RemoteUser.Button.ButtonState.DEFAULT
            it.icon = if (item.state == RemoteUser.Button.ButtonState.ADD) context.getDrawableRes(R.drawable.ic_add_black_24dp) else null
            it.text = context.getStringRes(if (item.state == RemoteUser.Button.ButtonState.ADD) R.string.add_button else R.string.press_desired_key)
        }
        (findCachedView(ViewIds.btnAddButton) as MaterialButton?)?.also {
            // Keeps the icon on the reading-start side: END when RTL, START otherwise.
            it.iconGravity = if (isRtl) MaterialButton.ICON_GRAVITY_END else MaterialButton.ICON_GRAVITY_START
        }
        (findCachedView(ViewIds.prb) as ProgressBar?)?.also {
            it.isVisible = item.state == RemoteUser.Button.ButtonState.LEARN
        }
        (findCachedView(ViewIds.cardTask) as MaterialCardView?)?.also {
            it.isGone = item.state != RemoteUser.Button.ButtonState.DEFAULT
        }
        (findCachedView(ViewIds.tilChannel) as TextInputLayout?)?.also {
            // Exactly one of the two icons is visible: the start icon in RTL, the end icon in LTR.
            it.isStartIconVisible = isRtl
        }
        (findCachedView(ViewIds.tilChannel) as TextInputLayout?)?.also {
            it.isEndIconVisible = !isRtl
        }
        (findCachedView(ViewIds.spnChannel) as ForceSelectableSpinner?)?.also {
            // setPadding takes left and right, so in RTL the 20dp goes on the left edge and in LTR
            // on the right, with 0 on the other side.
            val padStart = if (isRtl) 20.dpToPxInt() else 0
            val padEnd = if (!isRtl) 20.dpToPxInt() else 0
            it.setPadding(padStart, it.paddingTop, padEnd, it.paddingBottom)
        }
        (findCachedView(ViewIds.tilAction) as TextInputLayout?)?.also {
            it.isStartIconVisible = isRtl
        }
        (findCachedView(ViewIds.tilAction) as TextInputLayout?)?.also {
            it.isEndIconVisible = !isRtl
        }
        (findCachedView(ViewIds.spnAction) as ForceSelectableSpinner?)?.also {
            val padStart = if (isRtl) 20.dpToPxInt() else 0
            val padEnd = if (!isRtl) 20.dpToPxInt() else 0
            it.setPadding(padStart, it.paddingTop, padEnd, it.paddingBottom)
        }
        // Example: channels named A and B give [A, B, notification text]; the notification entry
        // is always appended last, so its index equals the channel count.
        val deviceChannels = device.invoke()?.channels.orEmpty().map { it.name }.toMutableList()
        deviceChannels.also {
            it.add(context.getStringRes(R.string.notification))
        }
        (findCachedView(ViewIds.spnChannel) as ForceSelectableSpinner?)?.also {
            it.adapter = ArrayAdapter(context, R.layout.itm_spn_def, deviceChannels.toTypedArray()).apply {
                setDropDownViewResource(R.layout.itm_spn_dd_def)
            }
        }
        (findCachedView(ViewIds.spnChannel) as ForceSelectableSpinner?)?.also {
            // Copies the chosen label into the matching text field. It rereads selectedItem from
            // the cached spinner instead of using position, and the cast relies on the adapter
            // holding strings.
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    (findCachedView(ViewIds.edtChannel) as TextInputEditText?)?.setText((findCachedView(ViewIds.spnChannel) as ForceSelectableSpinner?)?.selectedItem as String?)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        (findCachedView(ViewIds.spnAction) as ForceSelectableSpinner?)?.also {
            // Labels follow ActionType.values() order, so spinner index i corresponds to
            // values()[i].
            it.adapter = ArrayAdapter(context, R.layout.itm_spn_def, ActionType.values().map { it.getName(context) }).apply {
                setDropDownViewResource(R.layout.itm_spn_dd_def)
            }
        }
        (findCachedView(ViewIds.spnAction) as ForceSelectableSpinner?)?.also {
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    (findCachedView(ViewIds.edtAction) as TextInputEditText?)?.setText((findCachedView(ViewIds.spnAction) as ForceSelectableSpinner?)?.selectedItem as String?)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        (findCachedView(ViewIds.btnAddButton) as MaterialButton?)?.also {
            // The listener is attached on every bind, replacing the previous one for this recycled
            // view.
            it.onClick {
                onAddButtonClicked.invoke(adapterPosition)
            }
            // Set after the listener is attached; only ADD leaves the button tappable.
            it.isClickable = item.state == RemoteUser.Button.ButtonState.ADD
        }
    }

    /**
     * Partial rebind: only payloads equal to ButtonAdapter.ChangeType.STATE act, reapplying the
     * same state rules as bind. Other payloads are ignored, and duplicate STATE entries just
     * repeat the same work.
     */
    override fun bindPayloads(item: RemoteUser.Button, position: Int, payloads: List<Any>) {
        payloads.forEach { payload ->
            if (payload == ButtonAdapter.ChangeType.STATE) {
                (findCachedView(ViewIds.btnAddButton) as MaterialButton?)?.also {
                    it.isClickable = item.state == RemoteUser.Button.ButtonState.ADD
                }
                (findCachedView(ViewIds.btnAddButton) as MaterialButton?)?.also {
                    it.isVisible = item.state != RemoteUser.Button.ButtonState.DEFAULT
                }
                (findCachedView(ViewIds.btnAddButton) as MaterialButton?)?.also {
                    it.icon = if (item.state == RemoteUser.Button.ButtonState.ADD) context.getDrawableRes(R.drawable.ic_add_black_24dp) else null
                }
                (findCachedView(ViewIds.btnAddButton) as MaterialButton?)?.also {
                    it.text = context.getStringRes(if (item.state == RemoteUser.Button.ButtonState.ADD) R.string.add_button else R.string.press_desired_key)
                }
                (findCachedView(ViewIds.prb) as ProgressBar?)?.also {
                    it.isVisible = item.state == RemoteUser.Button.ButtonState.LEARN
                }
                (findCachedView(ViewIds.cardTask) as MaterialCardView?)?.also {
                    it.isGone = item.state != RemoteUser.Button.ButtonState.DEFAULT
                }
            }
        }
    }

    fun getRootView(): View? {
        return rootView
    }

    fun getEmptyView(): View? {
        return null
    }

}

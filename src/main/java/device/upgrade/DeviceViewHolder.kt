/*
 * Renders one device row of the upgrade list and updates it in place from payloads. A full bind
 * fills the name, the formatted SSID, the version and the change text, then collapses the change
 * text and hides the progress bar. Later partial updates come through bindPayloads as
 * UpgradeStatus values. These restyle the upgrade button from the item's upgradeState, drive the
 * progress bar and switch button taps on or off through setLoading. Views are looked up with
 * findViewById on every access and never cached, and safe calls skip a step when a layout lacks
 * that id.
 */
package device.upgrade

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import app.base.BaseItemViewHolder
import app.attr.ViewIds
import app.net.DeviceConnector
import app.ui.getColorRes
import app.ui.getStringRes
import app.ui.runDelayed
import device.upgrade.DeviceUpgradeAdapter.UpgradeStatus
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.brideto.R

@SuppressLint("SetTextI18n")
class DeviceViewHolder(itemView: View) : BaseItemViewHolder<DeviceUpgrade?>(itemView) {

    /**
     * Resolved on each read and never stored. It is null if the item layout has no view with that
     * id.
     */
    val actionButton: MaterialButton? get() = itemView.findViewById(ViewIds.btnUpgrade)

    /**
     * Always returns null, so this holder supplies no overlay view.
     */
    fun getOverlayView(): View? = null

    /**
     * Resets the row to its collapsed, idle look. bindPayloads also calls this for the UPGRADED
     * state, and the button keeps its last text and tint because bind never touches the button.
     */
    override fun bind(item: DeviceUpgrade?, position: Int) {
        itemView.findViewById<AppCompatTextView>(ViewIds.txtName)?.text = item?.name
        // The SSID text becomes null when the item or its ssid is null, because the let block is
        // then skipped.
        itemView.findViewById<AppCompatTextView>(ViewIds.txtSsid)?.run { text = item?.ssid?.let { DeviceConnector.formatSsid(it) } }
        // String concatenation turns a null item or null version into the literal text null after
        // the version label.
        itemView.findViewById<AppCompatTextView>(ViewIds.txtVersion)?.run { text = context?.getStringRes(R.string.version) + " " + item?.version }
        itemView.findViewById<AppCompatTextView>(ViewIds.txtChanges)?.text = item?.formattedChanges
        // The change text is filled but starts hidden. A card tap or the DOWNLOAD state reveals
        // it.
        itemView.findViewById<AppCompatTextView>(ViewIds.txtChanges)?.visibility = View.GONE
        itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.visibility = View.GONE
        // GONE plus zero alpha is the starting point that setLoading's fade-in and the DOWNLOADING
        // branch both check for.
        itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.alpha = 0f

        // A tap anywhere on the card swaps between the change text and the new-version text
        // through toggleInfoVisibility.
        itemView.findViewById<MaterialCardView>(ViewIds.cardDevice)?.setOnClickListener {
            toggleInfoVisibility(it)
        }
    }

    /**
     * Applies each payload in list order. A list such as [STATE_CHANGED, LOADING_ENDED] first
     * restyles the button, then re-enables it and fades the bar out. Payload objects that match no
     * case fall through to the empty else branch.
     */
    override fun bindPayloads(item: DeviceUpgrade?, position: Int, payloads: List<Any>) {
        "changed() >  pos: $position  -  payloads: $payloads"
        payloads.forEach {
            when (it) {
                UpgradeStatus.CHECK -> {
                    // After a 500 ms delay, simulates a tap on the upgrade button, so whatever
                    // click listener is attached to it runs as if the user had pressed it.
                    runDelayed(500) {
                        itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.performClick() }
                }
                UpgradeStatus.STATE_CHANGED -> {
                    itemView.findViewById<AppCompatTextView>(ViewIds.txtChanges)?.run { text = item?.formattedChanges }
                    // Taps are restored before the state switch so that NO_UPGRADE can turn them
                    // off again. Every other state leaves the button tappable.
                    itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.isClickable = true
                    itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.isLongClickable = true
                    // The new-version text is cleared first, and only UPGRADE and DOWNLOAD write
                    // it back.
                    itemView.findViewById<AppCompatTextView>(ViewIds.txtNewVersion)?.text = ""
                    when (item?.upgradeState) {
                        UpgradeState.CHECK -> {
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run { text = context?.getStringRes(R.string.check_upgrade) }
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run { backgroundTintList = ColorStateList.valueOf(context.getColorRes(R.color.transparent)) }
                        }
                        UpgradeState.NO_UPGRADE -> {
                            // The button stays untappable in this state until a later
                            // STATE_CHANGED or setLoading(false) turns taps back on.
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run { text = context?.getStringRes(R.string.not_found) + " ):" }
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#616161"))
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.isClickable = false
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.isLongClickable = false
                        }
                        UpgradeState.UPGRADE -> {
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run { text = context?.getStringRes(R.string.start_upgrade) }
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#0091ea"))
                            // Builds the text from the to-label, the version label and version2,
                            // separated by single spaces.
                            itemView.findViewById<AppCompatTextView>(ViewIds.txtNewVersion)?.run { text = context?.getStringRes(R.string.to) + " " + context?.getStringRes(R.string.version) + " " + item?.version2 }
                        }
                        UpgradeState.DOWNLOAD -> {
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run { text = context?.getStringRes(R.string.download) }
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#0091ea"))
                            itemView.findViewById<AppCompatTextView>(ViewIds.txtNewVersion)?.run { text = context?.getStringRes(R.string.version) + " " + item?.version2 }
                            // Shows the change text and hides the new-version line, the same
                            // pairing toggleInfoVisibility keeps, so one card tap swaps them back.
                            itemView.findViewById<AppCompatTextView>(ViewIds.txtChanges)?.visibility = View.VISIBLE
                            itemView.findViewById<AppCompatTextView>(ViewIds.txtNewVersion)?.visibility = View.GONE
                        }
                        UpgradeState.UPGRADED -> {
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run { text = context?.getStringRes(R.string.updated) + "!" }
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#00B049"))
                            // Calling bind here hides the change text and progress bar again and
                            // refreshes the row fields from item. The button text and tint set
                            // just above survive.
                            bind(item, position)
                        }
                        UpgradeState.UPGRADE_BY_FILE -> {
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run { text = context?.getStringRes(R.string.start_upgrade) }
                            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#0091ea"))
                            itemView.findViewById<AppCompatTextView>(ViewIds.txtNewVersion)?.text = ""
                        }
                        else -> {}
                    }
                }
                UpgradeStatus.LOADING_STARTED -> {
                    // The spinner drawable is tinted with R.color.pek using SRC_IN, which keeps
                    // the drawable's shape and replaces its color.
                    val progressBarDrawable = itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.indeterminateDrawable
                    progressBarDrawable?.setColorFilter(
                        itemView.findViewById<ProgressBar>(ViewIds.prbProgress).context.getColorRes(R.color.pek), PorterDuff.Mode.SRC_IN
                    )
                    setLoading(true)
                }
                UpgradeStatus.LOADING_ENDED -> {
                    setLoading(false)
                }
                UpgradeStatus.UPLOADING_STARTED -> {
                    // Uploading reuses the spinner but tints it with the same literal color the
                    // button gets in the UPGRADE and DOWNLOAD states.
                    itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run { text = context?.getStringRes(R.string.update) + "..." }
                    itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.indeterminateDrawable?.
                    setColorFilter(Color.parseColor("#0091ea"), android.graphics.PorterDuff.Mode.SRC_IN)
                    setLoading(true)
                }
                UpgradeStatus.UPLOADING_ENDED -> {
                    setLoading(false)
                }
                UpgradeStatus.DOWNLOADING -> {
                    // Unlike setLoading, this shows the bar at once at full opacity, with no fade
                    // and no change to button taps.
                    if(itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.visibility == View.GONE){
                        itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.visibility = View.VISIBLE
                    }
                    if(itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.alpha ?: 1f < 1f)
                        itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.alpha = 1f

                    if(itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.isIndeterminate == true)
                        // Switches to determinate mode so the progress value is drawn. A later
                        // setLoading(true) switches it back to spinner mode.
                        itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.isIndeterminate = false

                    // A null item gives 0, an empty bar.
                    val progress = item?.progress ?: 0
                    // The animated setProgress overload exists only from API 24 (N). Older devices
                    // jump straight to the value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.setProgress(progress, true)
                    else
                        itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.progress = progress
                }
                UpgradeStatus.UPGRADED -> {
                    // Cycles the smiley suffix on the button text: none -> " (:" -> " (;" -> none
                    if(itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.text?.toString()?.contains("(:") == true)
                        itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run {
                            // Strips " (:" together with its leading space before appending " (;",
                            // so faces never stack. For example, text "T (:" becomes "T (;".
                            text = this.text.toString().replace(" (:", "") + " (;"
                        }
                    else if(itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.text?.toString()?.contains("(;") == true)
                        itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run {
                            text = this.text.toString().replace(" (;", "")
                        }
                    else
                        itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.run {
                            text = "${this.text} (:"
                        }
                }
                else -> {}
            }
        }
    }

    /**
     * Expands the change text only when it is hidden and non-empty, and any other case hides it,
     * so empty changes never open. The new-version line then takes the opposite visibility, so
     * exactly one of the two shows after a tap.
     */
    private fun toggleInfoVisibility(view: View) {
        itemView.findViewById<AppCompatTextView>(ViewIds.txtChanges)?.run {
            visibility = if (this.visibility == View.GONE && this.text?.length != 0) View.VISIBLE else View.GONE
        }

        itemView.findViewById<AppCompatTextView>(ViewIds.txtNewVersion)?.run {
            visibility = if (itemView.findViewById<AppCompatTextView>(ViewIds.txtChanges)?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * With show=true, turns off button taps, forces spinner mode and fades the bar in over 300 ms,
     * but only when the bar was GONE, so repeated calls don't restart the fade. With show=false,
     * turns taps back on and fades a visible bar out.
     */
    private fun setLoading(show: Boolean) {
        if (show) {
            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.isClickable = false
            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.isLongClickable = false
            if(itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.isIndeterminate == false)
                itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.isIndeterminate = true
            if (itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.visibility == View.GONE) {
                itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.visibility = View.VISIBLE
                // Alpha is reset to 0 first so the fade always starts fully transparent, whatever
                // value an earlier change left.
                itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.alpha = 0f
                itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.animate()
                    ?.alpha(1f)
                    ?.setDuration(300)
                    ?.start()
            }
        } else {
            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.isClickable = true
            itemView.findViewById<MaterialButton>(ViewIds.btnUpgrade)?.isLongClickable = true
            if (itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.visibility == View.VISIBLE) {
                // Forced to 1 so the fade-out always starts from fully opaque.
                itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.alpha = 1f
                itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.animate()?.alpha(0f)?.setDuration(
                    300
                )?.start()
                // The delay matches the 300 ms fade, so the bar leaves the layout only once it has
                // become transparent.
                runDelayed(300){
                    itemView.findViewById<ProgressBar>(ViewIds.prbProgress)?.visibility = View.GONE
                }
            }
        }
    }
}

/*
 * Binds a flat list of changelog items into a RecyclerView, showing each VersionItem as a release
 * header and every other item as an icon-and-text row. getItemViewType marks VersionItem positions
 * with 1, and onCreateViewHolder turns any positive type into a HeaderViewHolder. onBindViewHolder
 * relies on that pairing when it casts the item to VersionItem. The typeface is applied to every
 * text view and the direction to the containers and icon; when either is null the views keep what
 * their layouts set.
 */
package changelog

import com.brideto.R
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import app.ui.DimensionUtils

class ChangelogAdapter : RecyclerView.Adapter<ChangeViewHolder> {

    private val items: List<ChangeItem>
    private val typeface: Typeface?
    private val direction: Int?
    private var iconWidth: Int? = null
    /**
     * Together with iconWidth, holds the layout's original icon width and start margin, captured
     * on the first cell bind.
     */
    private var iconMarginStart: Int? = null

    constructor(
        items: List<ChangeItem>,
        typeface: Typeface?,
        direction: Int?
    ) {
        this.items = items
        this.typeface = typeface
        this.direction = direction
    }

    override fun onBindViewHolder(holder: ChangeViewHolder, position: Int) {
        val item = items[position]
        if (holder is HeaderViewHolder) {
            item as VersionItem
            holder.apply {
                direction?.let { cellHeader.direction = it }
                txtVersion.text = item.version
                txtVersion.typeface = typeface
                txtSummary.visibility = if (item.summary == null) GONE else VISIBLE
                direction?.let { txtSummary.direction = it }
                txtSummary.text = item.summary
                txtSummary.typeface = typeface
                txtDate.text = item.date
                txtDate.typeface = typeface
            }
        } else {
            holder.apply {
                direction?.let { cell.direction = it }
                direction?.let { imgDesc.direction = it }
                // Keep the layout's own icon size so a reused row gets it back after a TEXT row.
                val iconParams = imgDesc.layoutParams as LinearLayout.LayoutParams
                // Captured only while iconWidth is null, so the values come from the first cell
                // bound, before any TEXT row on that view could have shrunk them.
                if (iconWidth == null) { iconWidth = iconParams.width; iconMarginStart = iconParams.marginStart }
                imgDesc.updateLayoutParams<LinearLayout.LayoutParams> {
                    width = iconWidth ?: width
                    marginStart = iconMarginStart ?: marginStart
                }
                // The size is restored above before this runs because the TEXT branch shrinks it
                // inside the expression; a null type reaches else and, like TEXT, sets resource 0.
                imgDesc.setImageResource(
                    when (item.type) {
                        ChangeType.NEW -> R.drawable.ic_round_add_24
                        ChangeType.FIX -> R.drawable.ic_check_black_24dp
                        ChangeType.INFO -> R.drawable.ic_error_black_24dp
                        ChangeType.CHANGE -> R.drawable.ic_repeat_black_24dp
                        // A CUSTOM item without an icon id uses the outline drawable; an id of 0
                        // is not null, so it is passed through unchanged.
                        ChangeType.CUSTOM -> item.icon ?: R.drawable.ic_pek_outline
                        // TEXT rows collapse the icon to zero width and keep only a 6 dp start
                        // margin before the text.
                        ChangeType.TEXT -> {
                            imgDesc.updateLayoutParams<LinearLayout.LayoutParams> {
                                width = 0
                                marginStart = DimensionUtils.dpToPxInt(6)
                            }
                            0
                        }
                        else -> 0
                    }
                )
                textDesc.text = item.text
                textDesc.typeface = typeface
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChangeViewHolder {
        // Paired with getItemViewType: 1 means a VersionItem, so it gets the header layout and
        // holder.
        return if (viewType > 0)
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.itm_changelog_header, parent, false))
        else
            ChangeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.itm_changelog_cell, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] is VersionItem) 1 else 0
    }

}

package app.base

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of a BaseChannelAdapter: bind draws the whole item, bindPayloads only the changes that a
 * notifyItemChanged with payloads names.
 */
abstract class BaseItemViewHolder<in T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    open val context: Context?
        get() = itemView.context

    abstract fun bind(item: T, position: Int)

    open fun bindPayloads(item: T, position: Int, payloads: List<Any>) {}
}

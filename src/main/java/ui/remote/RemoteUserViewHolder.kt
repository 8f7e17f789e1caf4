/*
 * Shows one RemoteUser as a list row, with a name line and one line per button listing its tasks.
 * Views are looked up by id through findCachedView, which stores each view it finds in viewCache
 * so later binds skip findViewById.
 */
package ui.remote

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.attr.ViewIds
import com.brideto.R
import com.brideto.data.local.models.ActionType
import com.brideto.ui.setting.remote.RemoteUser
import app.base.BaseItemViewHolder
import app.ui.getStringRes
import app.ui.isRtl

@SuppressLint("SetTextI18n")
class RemoteUserViewHolder(
    itemView: View
)
    : BaseItemViewHolder<RemoteUser>(itemView) {

    // Views already looked up under the item view, by id
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    private val ctx: Context by lazy { itemView.context }

    /**
     * These getters go through the cache on every access and yield null if the layout lacks that
     * id.
     */
    private val nameTv: AppCompatTextView?
        get() = findCachedView(ViewIds.tvName) as AppCompatTextView?
    private val taskTv: AppCompatTextView?
        get() = findCachedView(ViewIds.tvButtons) as AppCompatTextView?

    val detailView: View?
        get() = null
    val secondaryView: View?
        get() = null

    val containerView: View
        get() = itemView

    // Finds a view under the item view, keeping it in the cache once found
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            // A missing id returns null without caching anything, so it is searched for again on
            // the next call.
            view = containerView.findViewById<View>(id) ?: return null
            viewCache[id] = view
        }
        return view
    }

    override fun bind(item: RemoteUser, position: Int) {

        ctx.resources.isRtl()
        nameTv?.apply { text = item.name }
        taskTv?.apply {
            // Buttons are joined by newlines and each button's tasks by the default ", ". For
            // example, a button A with two tasks gives "A : [ <output> 1  ON ], [ <output> 2  OFF
            // ]".
            text = item.buttons.joinToString("\n") {
                it.name + " : " + it.tasks.joinToString {
                    val output = ctx.getStringRes(R.string.output)
                    val channel = it.channel
                    // first throws NoSuchElementException if no ActionType has a code equal to the
                    // task's action.
                    val action = ActionType.values().first { a -> a.code == it.action }
                    "[ $output $channel  $action ]"
                }
            }
        }

    }

    /**
     * Every payload falls into the empty else branch, so a payload update changes nothing.
     */
    override fun bindPayloads(item: RemoteUser, position: Int, payloads: List<Any>) {
        payloads.forEach {
            when (it) {

                else -> {}
            }
        }
    }


}

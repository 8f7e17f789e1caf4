/*
 * Back-press callback for edtTemp that clears the field's focus and returns false.
 */
package app.controlcenter

import androidx.appcompat.widget.AppCompatEditText
import app.attr.ViewIds

class ClearFocusAction(private val holder: ChannelViewHolder) : () -> Boolean {
    override fun invoke(): Boolean {
        holder.itemView.findViewById<AppCompatEditText>(ViewIds.edtTemp)?.clearFocus()
        return false
    }

}

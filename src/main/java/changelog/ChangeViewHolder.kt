/*
 * Row holder for a changelog entry; each property getter calls findViewById on every access, so
 * views are looked up again rather than cached.
 */
package changelog

import com.brideto.R
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ir.midenor.needtool.views.A3ImageView
import ir.midenor.needtool.views.A3LinearLayout

open class ChangeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val imgDesc: A3ImageView get() = itemView.findViewById(R.id.imgDesc)
    val cell: A3LinearLayout get() = itemView.findViewById(R.id.cell)
    val textDesc: TextView get() = itemView.findViewById(R.id.textDesc)
}

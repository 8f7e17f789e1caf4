/*
 * Release header holder; the four views are looked up once at construction, and creation throws if
 * the layout lacks any id.
 */
package changelog

import com.brideto.R
import android.view.View
import android.widget.TextView
import ir.midenor.needtool.views.A3ConstraintLayout
import ir.midenor.needtool.views.A3TextView

class HeaderViewHolder(v: View) : ChangeViewHolder(v) {
    val cellHeader = itemView.findViewById<A3ConstraintLayout>(R.id.cellHeader)!!
    val txtVersion = itemView.findViewById<TextView>(R.id.txtVersion)!!
    val txtSummary = itemView.findViewById<A3TextView>(R.id.txtSummary)!!
    val txtDate = itemView.findViewById<TextView>(R.id.txtDate)!!
}

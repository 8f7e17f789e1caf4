package changelog

import android.view.View
import android.widget.TextView
import ir.midenor.needtool.views.A3ConstraintLayout
import ir.midenor.needtool.views.A3TextView

/**
 * Views are found once at construction; !! throws if the header layout lacks any of these ids.
 */
class HeaderViewHolder(v: View) : ChangeViewHolder(v) {
    val cellHeader = itemView.findViewById<A3ConstraintLayout>(Ids.cellHeader)!!
    val txtVersion = itemView.findViewById<TextView>(Ids.txtVersion)!!
    val txtSummary = itemView.findViewById<A3TextView>(Ids.txtSummary)!!
    val txtDate = itemView.findViewById<TextView>(Ids.txtDate)!!
}

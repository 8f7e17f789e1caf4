/*
 * Inflates oval icon items into IconViewHolders for a list of string items and supplies its base
 * class with the button listener passed to the constructor.
 */
package iconselector

import android.view.LayoutInflater
import android.view.ViewGroup
import com.brideto.R
import app.base.BaseChannelAdapter
import app.base.ButtonListener

class IconAdapter(private var listener: ButtonListener<String>) : BaseChannelAdapter<String, IconViewHolder>() {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder =
		IconViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.itm_icon_oval, parent, false))

	override fun getListener(): ButtonListener<String> = listener
}

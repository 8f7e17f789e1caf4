/*
 * Shows one icon per string item by building a drawable name from it and looking the resource up
 * by name at run time. Payload updates change nothing, and no overlay view exists.
 */
package iconselector

import android.annotation.SuppressLint
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.attr.ViewIds
import app.base.BaseItemViewHolder

@SuppressLint("SetTextI18n")
class IconViewHolder(itemView: View) : BaseItemViewHolder<String>(itemView) {

	fun getItemView(): View = itemView

	override fun bind(item: String, position: Int) {
		"bind() >  pos: $position  -  item: $item"

		val drawableId = item
		// For item "7" this gives "drawable/ic_channel_icon_7", resolved in the app's own package.
		val path = "drawable/ic_channel_icon_$drawableId"
		// getIdentifier returns 0 when no drawable has that name, and setImageResource(0) then
		// shows no image.
		val resId = itemView.resources.getIdentifier(path, null, itemView.context.packageName)

		itemView.findViewById<AppCompatImageView>(ViewIds.imgIcon)?.setImageResource(resId)
	}

	override fun bindPayloads(item: String, position: Int, payloads: List<Any>) {
		"changed() >  pos: $position  -  payloads: $payloads"
	}

	fun getImageView(): View? = itemView.findViewById<AppCompatImageView>(ViewIds.imgIcon)

	fun getOverlayView(): View? = null
}

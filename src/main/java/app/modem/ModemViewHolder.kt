/*
 * Binds one Modem to a row. The row shows an add or check icon with a tint, the ssid, and the ip
 * only for added modems, which also get bold text. A disabled modem is dimmed and its action view
 * turned off. Views are found by id through findCachedView, which keeps each one in the views map
 * so later binds skip findViewById. bindPayloads handles availability payloads and changes only
 * the root alpha and whether the action view is enabled.
 */
package app.modem

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import app.attr.ViewIds
import app.base.BaseItemViewHolder
import com.brideto.R
import com.brideto.data.local.db.models.Modem
import ir.midenor.needtool.views.A3RelativeLayout
import app.ui.toColorStateList

@SuppressLint("SetTextI18n")
class ModemViewHolder(itemView: View) : BaseItemViewHolder<Modem?>(itemView) {

    /**
     * The cache is keyed by view id and lasts as long as the holder, so it survives rebinding the
     * holder to other items.
     */
    @JvmField
    var views: MutableMap<Int, View> = LinkedHashMap()

    // Looks the view up once and keeps it; views that are not found are not cached
    fun findCachedView(resId: Int): View? {
        var view = views[resId]
        if (view == null) {
            view = getItemView().findViewById<View>(resId) ?: return null
            views[resId] = view
        }
        return view
    }

    fun getItemView(): View { return itemView }
    fun getActionView(): View? { return findCachedView(ViewIds.viewAction) }
    fun getDetailView(): View? { return null }

    override fun bind(item: Modem?, position: Int) {
        (findCachedView(ViewIds.imgState) as AppCompatImageView?)?.apply { setImageResource(if ((item?.isAdded == true) || (item?.isAvailButAdded == true)) R.drawable.ic_check_black_24dp else R.drawable.ic_add_black_24dp) }
        // The tint is chosen in order: isAdded first, then isAvailButAdded, else the third color.
        // Any error while tinting is swallowed so the rest of bind still runs.
        try { (findCachedView(ViewIds.imgState) as AppCompatImageView?)?.apply { ImageViewCompat.setImageTintList(this, (if (item?.isAdded == true) Color.parseColor("#cccccc") else if (item?.isAvailButAdded == true) Color.parseColor("#33bb33") else Color.parseColor("#ffffff")).toColorStateList()) } } catch (ignored: Throwable) {}
        (findCachedView(ViewIds.txtSsid) as AppCompatTextView?)?.text = item?.ssid
        (findCachedView(ViewIds.txtIp) as AppCompatTextView?)?.text = item?.ip
        TextViewCompat.setTextAppearance(findCachedView(ViewIds.txtSsid) as AppCompatTextView, if (item?.isAdded == true) R.style.AppTheme_TextAppearance_Bold else R.style.AppTheme_TextAppearance)
        (findCachedView(ViewIds.txtIp) as AppCompatTextView?)?.visibility = if (item?.isAdded == true) View.VISIBLE else View.GONE
        (findCachedView(ViewIds.lytRoot) as A3RelativeLayout?)?.apply { alpha   = if (item?.enabled == false) 0.3f else 1f }
        findCachedView(ViewIds.viewAction)?.apply { isEnabled = item?.enabled != false }
    }

    override fun bindPayloads(item: Modem?, position: Int, payloads: List<Any>) {
        // Payloads that are not AvailabilityState values match no branch and are ignored. DISABLED
        // dims to 0.4, unlike the 0.3 that bind uses.
        for (payload in payloads) {
            when (payload) {
                ModemAdapter.AvailabilityState.DISABLED -> { (findCachedView(ViewIds.lytRoot) as A3RelativeLayout?)?.apply { alpha   = 0.4f }; findCachedView(ViewIds.viewAction)?.apply { isEnabled = false } }
                ModemAdapter.AvailabilityState.ENABLED  -> { (findCachedView(ViewIds.lytRoot) as A3RelativeLayout?)?.apply { alpha   = 1f   }; findCachedView(ViewIds.viewAction)?.apply { isEnabled = true  } }
            }
        }
    }
}

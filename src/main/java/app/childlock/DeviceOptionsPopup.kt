/*
 * Inflates an options menu with four items (share, edit, background colour and delete), and each
 * item runs its constructor callback and then dismisses the popup. updateVisibility can be called
 * to hide the items that do not apply to a given device. It looks each item up again from the
 * shared contentView every time it runs.
 */
package app.childlock

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import app.popup.AnchoredPopupWindow
import app.ui.setOnClick
import com.brideto.R
import com.brideto.data.local.db.models.Device

/**
 * DeviceOptionsPopup — options menu for a device card.
 * Each item runs its callback and then dismisses the popup.
 */
@SuppressLint("SetTextI18n")
class DeviceOptionsPopup(
    context: Context?,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onBackgroundColor: () -> Unit,
    onDelete: () -> Unit
) : AnchoredPopupWindow(), PopupWindow.OnDismissListener {

    /**
     * The layout is inflated with a null parent, so the root's own layout parameters are dropped
     * and the popup's WRAP_CONTENT sizes apply.
     */
    private val contentView: View = LayoutInflater.from(context)
        .inflate(R.layout.popup_device_options, null)

    init {
        setContentView(contentView)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable plus outside-touchable means a tap outside closes the menu, and the
        // transparent background leaves the layout's own drawing visible.
        isFocusable = true
        isOutsideTouchable = true
        setOnDismissListener(this)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        animationStyle = 0

        val shareButton = contentView.findViewById<ir.midenor.needtool.views.A3TextView>(R.id.itmShare)
        // The callback runs first, while the popup is still showing, and dismiss follows it.
        shareButton.setOnClick { onShare(); dismiss() }

        val editButton = contentView.findViewById<ir.midenor.needtool.views.A3TextView>(R.id.itmEdit)
        editButton.setOnClick { onEdit(); dismiss() }

        val bgColorButton = contentView.findViewById<ir.midenor.needtool.views.A3TextView>(R.id.itmBackgroundColor)
        bgColorButton.setOnClick { onBackgroundColor(); dismiss() }

        val deleteButton = contentView.findViewById<ir.midenor.needtool.views.A3TextView>(R.id.itmDelete)
        deleteButton.setOnClick { onDelete(); dismiss() }
    }

    /**
     * Adjusts the items to the given device:
     *   - device == null → nothing changes
     *   - demo device → share and edit hidden
     *   - below API 24 → background colour hidden
     */
    fun updateVisibility(device: Device?) {
        device ?: return
        contentView.findViewById<ir.midenor.needtool.views.A3TextView>(R.id.itmShare).visibility =
            if (device.isDemo) View.GONE else View.VISIBLE
        contentView.findViewById<ir.midenor.needtool.views.A3TextView>(R.id.itmEdit).visibility =
            if (device.isDemo) View.GONE else View.VISIBLE
        // The colour picker reads GradientDrawable.getColor, which exists only from API 24.
        contentView.findViewById<ir.midenor.needtool.views.A3TextView>(R.id.itmBackgroundColor).visibility =
            if (Build.VERSION.SDK_INT >= 24) View.VISIBLE else View.GONE
    }

    /**
     * This listener is registered in init, and dismissing does nothing further.
     */
    override fun onDismiss() {
    }
}

/*
 * Builds a settings row from itm_setting_btn: a title with an optional tinted icon, and an arrow
 * that can be swapped for a progress indicator or rotated. The init block reads the styled
 * attributes once and puts the icon on the side where text starts, based on isRtl. The check
 * property later animates the arrow between two angles.
 */
package com.brideto.ui.customviews

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.ui.isRtl
import com.brideto.R
import androidx.appcompat.content.res.AppCompatResources
import kotlinx.android.synthetic.main.itm_setting_btn.view.*

class SettingButton(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr) {

    // Two-argument form used for XML inflation, passing 0 as defStyleAttr.
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        if (context != null) {
            inflate(context, R.layout.itm_setting_btn, this)

            // Attributes are read by index: 0 expanded, 1 icon resource, 2 icon colour, 3 title
            // text.
            val a = context.obtainStyledAttributes(attrs, R.styleable.SettingButton)

            val expanded = a.getBoolean(0, false)
            val text = a.getString(3)
            val iconRes = a.getResourceId(1, 0)
            // Int.MIN_VALUE marks an absent colour, so the icon keeps its own colours.
            val iconColor: Int = a.getColor(2, Int.MIN_VALUE)
            var icon: Drawable? = null
            // A failure while loading or tinting is only printed, and the title is still set
            // below.
            try {
                icon = AppCompatResources.getDrawable(context, iconRes)
                if (iconColor != Int.MIN_VALUE && icon != null)
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            tvTitle.text = text
            if (icon != null) {
                if (context.resources.isRtl())
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
                else
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            }

            // direction is 1 in RTL and -1 otherwise, so an expanded row starts at 90 degrees in
            // LTR and -90 in RTL, and a collapsed one at 0.
            val direction = if (resources.isRtl()) 1 else -1
            ivArrow?.rotation = if (expanded) direction * -90f else 0f
            ivArrow?.setColorFilter(Color.parseColor("#666666"))

            // TypedArray must be recycled after the last read.
            a.recycle()
        }
    }

    // The default true shows the spinner and hides the arrow; false restores the arrow.
    fun setProgress(progress: Boolean = true) {
        ivArrow?.visibility = if (progress) View.GONE else View.VISIBLE
        pbLoading?.visibility = if (progress) View.VISIBLE else View.GONE
    }

    var check: Boolean = false
        set(value) {
            field = value
            val direction = if (resources.isRtl()) 1 else -1
            // true turns the arrow to -90 in LTR or 90 in RTL, and false turns it to the opposite
            // angle, over 500 ms.
            ivArrow?.animate()?.rotation(if (value) direction * 90f else direction * -90f)?.setDuration(500)?.start()
        }
}

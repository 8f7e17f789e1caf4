/*
 * A menu row view that reads text, icon and notice-flag attributes from XML, inflates the
 * itm_navmenu layout into itself and fills the child views.
 */
package com.brideto.ui.devices

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.brideto.R

class NavMenuItem : RelativeLayout {

    var layout: RelativeLayout? = null
    private var image: AppCompatImageView? = null
    var txt: AppCompatTextView? = null
    private var ctx: Context

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        ctx = context
        applyAttributes(attrs)
    }

    fun applyAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.NavMenuItem).apply {
            // Attributes are read by index (0 icon, 1 notice, 2 text). These indices must match
            // the positions in R.styleable.NavMenuItem, and all reads must happen before recycle.
            // findViewById resolves to this view, not to the TypedArray.
            val txt = getString(2) ?: ""
            val icon = getResourceId(0, 0)
            val notice = getBoolean(1, false)
            recycle()
            // Inflates the item layout into this view
            View.inflate(ctx, R.layout.itm_navmenu, this@NavMenuItem) as RelativeLayout
            this@NavMenuItem.txt = findViewById(R.id.text)
            this@NavMenuItem.image = findViewById(R.id.img)
            findViewById<View>(R.id.imgNotice).visibility = if (notice) View.VISIBLE else View.GONE
            this@NavMenuItem.txt?.text = txt
            this@NavMenuItem.image?.setImageResource(icon)
        }
    }

}

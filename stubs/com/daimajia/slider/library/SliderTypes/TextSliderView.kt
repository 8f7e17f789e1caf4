// Stand-in for the slider library's slide with a caption (see SliderLayout).
package com.daimajia.slider.library.SliderTypes

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class TextSliderView(context: Context) : BaseSliderView(context) {
    /**
     * Builds the slide in code, while the library's TextSliderView inflates a layout resource
     * instead.
     */
    override fun getView(): View {
        val image = ImageView(context)
        val caption = TextView(context).apply { text = description }
        return FrameLayout(context).apply {
            addView(image)
            addView(caption, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
            bind(this, image)
        }
    }
}

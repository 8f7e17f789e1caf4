// Stand-in for the slider library's slide (see SliderLayout): an image from a resource or a URL
// (loaded through Picasso) with a click listener.
package com.daimajia.slider.library.SliderTypes

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso

abstract class BaseSliderView(protected val context: Context) {
    /**
     * Only two scale types exist here, unlike the library's enum, which also has CenterCrop and
     * Fit.
     */
    enum class ScaleType { CenterInside, FitCenterCrop }

    private var imageRes = 0
    private var imageUrl: String? = null
    private var scaleType = ScaleType.FitCenterCrop
    private var clickListener: ((BaseSliderView) -> Unit)? = null
    var description: String? = null
        private set

    fun image(res: Int) = apply { imageRes = res }
    fun image(url: String) = apply { imageUrl = url }
    fun description(text: String) = apply { description = text }
    fun setScaleType(type: ScaleType) = apply { scaleType = type }
    fun setOnSliderClickListener(listener: (BaseSliderView) -> Unit) = apply { clickListener = listener }

    abstract fun getView(): View

    protected fun bind(view: View, target: ImageView) {
        view.setOnClickListener { clickListener?.invoke(this) }
        target.scaleType = if (scaleType == ScaleType.CenterInside) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
        val url = imageUrl
        if (url != null) Picasso.get().load(url).into(target) else target.setImageResource(imageRes)
    }
}

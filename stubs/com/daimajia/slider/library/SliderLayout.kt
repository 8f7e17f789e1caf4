// Stand-in for the image slider library (com.daimajia.slider): its only release loads images
// through Picasso.with, which the Picasso that the app calls (Picasso.get) no longer has. Shows
// one slide at a time and moves to the next every duration.
package com.daimajia.slider.library

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.daimajia.slider.library.SliderTypes.BaseSliderView

class SliderLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val slides = arrayListOf<BaseSliderView>()
    private var current = 0
    private var duration = 4000L
    private val next = Runnable { show(current + 1) }

    fun addSlider(slide: BaseSliderView) {
        slides.add(slide)
        if (slides.size == 1) show(0)
    }

    fun removeAllSliders() {
        removeCallbacks(next)
        slides.clear()
        removeAllViews()
    }

    fun setDuration(millis: Long) {
        duration = millis
        show(current)
    }

    private fun show(index: Int) {
        removeCallbacks(next)
        if (slides.isEmpty()) return
        current = index % slides.size
        removeAllViews()
        addView(slides[current].getView())
        if (slides.size > 1) postDelayed(next, duration)
    }
}

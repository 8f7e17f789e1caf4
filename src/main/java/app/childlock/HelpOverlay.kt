package app.childlock

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import app.ui.readBoolean
import com.brideto.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * One-time swipe hints on the device screen.
 *
 * Each hint is remembered as a boolean flag in the "helps" preferences
 * and is not shown again once set.
 */
@SuppressLint("ApplySharedPref")
class HelpOverlay {
    /**
     * Companion state is shared by every HelpOverlay instance.
     */
    companion object {
        // While set, no hint is shown
        private var helpShown: Boolean = false
    }

    private fun getPreferences(context: Context?): SharedPreferences? {
        return context?.getSharedPreferences("helps", Context.MODE_PRIVATE)
    }

    // Shows the three swipe hints with animated arrows.
    // Returns false when the hint was already shown or hints are blocked.
    fun showSwipeHints(fragment: FragmentActivity?, swpLeftHelp: AppCompatImageView?, swpRightHelp: AppCompatImageView?, swpTopHelp: AppCompatImageView?): Boolean {
        val prefs = getPreferences(fragment?.baseContext)
        // The stored flag is checked before the shared block; either one stops the hint.
        if (prefs?.readBoolean("help-Frgs-DeviceFrg-Swipe", false) == true) return false
        if (helpShown) return false

        swpLeftHelp?.visibility = View.VISIBLE
        swpRightHelp?.visibility = View.VISIBLE
        swpTopHelp?.visibility = View.VISIBLE

        // Load the arrow GIF into both side hints and start it
        try {
            // Each target forwards the loaded drawable to a DrawableImageViewTarget wrapping the same view, then
            // starts it.
            val leftCallback = DrawableImageViewTarget(swpRightHelp!!)
            val rightCallback = DrawableImageViewTarget(swpLeftHelp!!)
            // A null fragment makes this throw into the catch; prefs is then null, so nothing is
            // stored, yet true is returned.
            Glide.with(fragment!!)
                .load(R.drawable.gif_arrow)
                .into(object : ImageViewTarget<Drawable>(swpRightHelp) {
                    override fun setResource(drawable: Drawable?) {}
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        super.onResourceReady(resource, transition)
                        leftCallback.onResourceReady(resource, transition)
                        leftCallback.onStart()
                    }
                })
            Glide.with(fragment)
                .load(R.drawable.gif_arrow)
                .into(object : ImageViewTarget<Drawable>(swpLeftHelp) {
                    override fun setResource(drawable: Drawable?) {}
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        super.onResourceReady(resource, transition)
                        rightCallback.onResourceReady(resource, transition)
                        rightCallback.onStart()
                    }
                })
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }

        // The flag is written even if loading failed, so the hint never repeats. commit() stores
        // it synchronously.
        getPreferences(fragment?.baseContext)?.edit()?.putBoolean("help-Frgs-DeviceFrg-Swipe", true)?.commit()
        return true
    }

    // Shows the top swipe hint with an animated arrow.
    // Returns false when the hint was already shown or hints are blocked.
    fun showTopHint(fragment: FragmentActivity?, swpTopHelp: AppCompatImageView?): Boolean {
        val prefs = getPreferences(fragment?.baseContext)
        if (prefs?.readBoolean("help-Frgs-DeviceFrg-Swipe-Top", false) == true) return false
        if (helpShown) return false

        swpTopHelp?.visibility = View.VISIBLE

        // Load the arrow GIF into the hint and start it
        try {
            val topCallback = DrawableImageViewTarget(swpTopHelp!!)
            Glide.with(fragment!!)
                .load(R.drawable.gif_arrow)
                .into(object : ImageViewTarget<Drawable>(swpTopHelp) {
                    override fun setResource(drawable: Drawable?) {}
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        super.onResourceReady(resource, transition)
                        topCallback.onResourceReady(resource, transition)
                        topCallback.onStart()
                    }
                })
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }

        // Stored under its own key, independent of the side-swipe flag.
        getPreferences(fragment?.baseContext)?.edit()?.putBoolean("help-Frgs-DeviceFrg-Swipe-Top", true)?.commit()
        return true
    }

}

/*
 * Base activity that plays custom slide animations whenever it starts another activity or
 * finishes. startActivity and startActivityForResult apply the forward pair after their super
 * call, and finish applies the back pair, each through overridePendingTransition and only while
 * animationsEnabled is true. The four getters choose which resource plays, swapping forward and
 * back resources when the configured direction and resources.isRtl() disagree.
 */
package app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.brideto.R

abstract class TransitionActivity(
    private var animationsEnabled: Boolean = true,
    private var animationsDirection: AnimationDirection = AnimationDirection.LTR,
    private var forwardEnterAnim: Int = R.anim.forward_enter,
    private var forwardExitAnim: Int = R.anim.forward_exit,
    private var backEnterAnim: Int = R.anim.back_enter,
    private var backExitAnim: Int = R.anim.back_exit
): AppCompatActivity() {
    private fun applyEnterTransition() {
        if (animationsEnabled) {
            overridePendingTransition(
                getEnterAnimRes(),
                getExitAnimRes()
            )
        }
    }

    private fun applyExitTransition() {
        if (animationsEnabled) {
            overridePendingTransition(
                getBackEnterAnimRes(),
                getBackExitAnimRes()
            )
        }
    }

    /**
     * overridePendingTransition has to come after super.finish() so that the back pair applies to
     * this closing transition.
     */
    override fun finish() {
        super.finish()
        // The trace message is built but not emitted.
        (screenName() + " | finish()")
        applyExitTransition()
    }

    fun getEnterAnimRes() = when (animationsDirection) {
        // Example: with direction LTR on a right-to-left layout, entering uses backEnterAnim, so
        // the motion mirrors the layout.
        AnimationDirection.LTR -> if (resources.isRtl()) backEnterAnim else forwardEnterAnim
        AnimationDirection.RTL -> if (resources.isRtl()) forwardEnterAnim else backEnterAnim
    }
    fun getExitAnimRes() = when (animationsDirection) {
        AnimationDirection.LTR -> if (resources.isRtl()) backExitAnim else forwardExitAnim
        AnimationDirection.RTL -> if (resources.isRtl()) forwardExitAnim else backExitAnim
    }
    fun getBackEnterAnimRes() = when (animationsDirection) {
        // The back getters mirror the forward ones: with direction LTR on a left-to-right layout,
        // finish plays backEnterAnim and backExitAnim.
        AnimationDirection.LTR -> if (resources.isRtl()) forwardEnterAnim else backEnterAnim
        AnimationDirection.RTL -> if (resources.isRtl()) backEnterAnim else forwardEnterAnim
    }
    fun getBackExitAnimRes() = when (animationsDirection) {
        AnimationDirection.LTR -> if (resources.isRtl()) forwardExitAnim else backExitAnim
        AnimationDirection.RTL -> if (resources.isRtl()) backExitAnim else forwardExitAnim
    }

    override fun startActivity(intent: Intent?, options: Bundle?) {
        super.startActivity(intent, options)
        (screenName() + " | startActivity()")
        applyEnterTransition()
    }

    @Suppress("DEPRECATION")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
        (screenName() + " | startActivityForResult()")
        applyEnterTransition()
    }

    abstract fun screenName(): String

    /**
     * Mutable map from Int keys to View, open to subclasses.
     */
    val views = mutableMapOf<Int, View>()

    enum class AnimationDirection {
        LTR, RTL
    }
}

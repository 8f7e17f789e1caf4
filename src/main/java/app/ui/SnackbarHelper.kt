/*
 * Builds, styles and shows Material Snackbars. makeSnackbar and makeSnackbarForView take the same
 * steps in the same order: create, raise elevation, optional action, tint, message colour and
 * size, asset font, resource font, gravity, layout direction, then show. makeSnackbar passes its
 * @ColorRes ids through getColor(this, …), while makeSnackbarForView uses its colour arguments as
 * colour ints. showSnackbar calls makeSnackbar, then changes the background and top margin of the
 * bar it has already shown. SnackbarHelper maps positional arguments onto showSnackbar. Every
 * builder returns null and shows nothing when the view or the text is null.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.FontRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar

/**
 * Returns colorAccent, or 0 when getColor finds no colour. It returns null only if something
 * throws, and callers fall back to Color.CYAN only on null, not on 0.
 */
private fun resolveAccentColor(context: Context): Int? {
    return try {
        val ta: TypedArray = context.obtainStyledAttributes(
            TypedValue().data,
            intArrayOf(android.R.attr.colorAccent)
        )
        val color = ta.getColor(0, 0)
        ta.recycle()
        color
    } catch (_: Throwable) {
        null
    }
}

/**
 * Returns the first name ending in ".ttf", in the order AssetManager.list gives them; the match is
 * case-sensitive. Returns null for an empty or missing folder, or when listing throws.
 */
private fun findFontAsset(context: Context): String? {
    return try {
        val fontsList = context.assets.list("fonts/")
        if (!fontsList.isNullOrEmpty()) {
            for (fontName in fontsList) {
                if (fontName.endsWith(".ttf")) {
                    return "fonts/$fontName"
                }
            }
        }
        null
    } catch (_: Throwable) {
        null
    }
}

/**
 * Zero for a colour id or for textSize keeps the bar's own look, and textSize goes to
 * TextView.textSize in sp. An empty actionText adds no action, and the default CALLI mode loads no
 * asset font.
 */
fun Context.makeSnackbar(
    view: View?,
    direction: LayoutDirection = LayoutDirection.INHERIT,
    text: String?,
    length: Int = Snackbar.LENGTH_LONG,
    gravity: Int = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
    font: FontMode = FontMode.CALLI,
    fontPath: String? = null,
    @FontRes typefaceRes: Int? = null,
    @ColorRes textColorRes: Int = 0,
    textSize: Float = 0F,
    @ColorRes backgroundTintRes: Int = 0,
    actionText: String? = "",
    @ColorRes actionTextColorRes: Int = 0,
    action: () -> Unit = {}
): Snackbar? {
    if (view == null || text == null) return null

    val snackbar = Snackbar.make(view, text, length)

    // 100 dp lifts the bar above sibling views, for example 275 px at density 2.75.
    snackbar.view.translationZ = 100.dpToPx()

    if (!actionText.isNullOrEmpty()) {
        snackbar.setAction(actionText) { action() }
        // An explicit colour id wins, then the theme accent. CYAN is used only when the accent
        // lookup throws.
        val actionColor = when {
            actionTextColorRes != 0 -> getColor(this, actionTextColorRes)
            else -> resolveAccentColor(this) ?: Color.CYAN
        }
        snackbar.setActionTextColor(actionColor)
    }

    val sbView = snackbar.view

    if (backgroundTintRes != 0) {
        sbView.backgroundTintList = ColorStateList.valueOf(getColor(this, backgroundTintRes))
    }

    // R is Material's, so these are the Snackbar layout's own snackbar_text and snackbar_action
    // ids. If either is missing, the ?. calls skip the styling.
    val messageTextView = sbView.findViewById<TextView>(R.id.snackbar_text)
    messageTextView?.let {
        if (textColorRes != 0) {
            it.setTextColor(getColor(this, textColorRes))
        }
        if (textSize != 0F) {
            it.textSize = textSize
        }
    }

    // PATH without a fontPath falls through to null, keeping the default font, just as CALLI does.
    val effectiveFontPath = when {
        font == FontMode.PATH && fontPath != null -> fontPath
        font == FontMode.AUTO -> findFontAsset(view.context)
        else -> null
    }

    if (effectiveFontPath != null) {
        val tf = Typeface.createFromAsset(assets, effectiveFontPath)
        if (tf != null) {
            messageTextView?.typeface = tf
            sbView.findViewById<TextView>(R.id.snackbar_action)?.typeface = tf
        }
    }

    // Applied after the asset font, so when both are given the font resource wins.
    if (typefaceRes != null) {
        val tf = ResourcesCompat.getFont(view.context, typefaceRes)
        if (tf != null) {
            messageTextView?.typeface = tf
            sbView.findViewById<TextView>(R.id.snackbar_action)?.typeface = tf
        }
    }

    val barLayoutParams = snackbar.view.layoutParams

    // Gravity is set only under a CoordinatorLayout or FrameLayout parent. Reassigning
    // layoutParams makes the change take effect, and other parent types keep their default
    // placement.
    when (barLayoutParams) {
        is CoordinatorLayout.LayoutParams -> {
            val params = snackbar.view.layoutParams as CoordinatorLayout.LayoutParams
            params.gravity = gravity
            snackbar.view.layoutParams = params
        }
        is FrameLayout.LayoutParams -> {
            val params = snackbar.view.layoutParams as FrameLayout.LayoutParams
            params.gravity = gravity
            snackbar.view.layoutParams = params
        }
    }

    ViewCompat.setLayoutDirection(
        snackbar.view,
        when (direction) {
            LayoutDirection.LTR -> ViewCompat.LAYOUT_DIRECTION_LTR
            // LOCALE is reached through else.
            LayoutDirection.RTL -> ViewCompat.LAYOUT_DIRECTION_RTL
            LayoutDirection.INHERIT -> ViewCompat.LAYOUT_DIRECTION_INHERIT
            else -> ViewCompat.LAYOUT_DIRECTION_LOCALE
        }
    )
    // Shown before returning, so the caller's later changes apply to a visible bar.
    snackbar.show()
    return snackbar
}

/**
 * Takes no Context, and its colour arguments are colour ints rather than resource ids. Pass
 * Color.RED, not R.color.red. Asset fonts are read through view.context.
 */
fun makeSnackbarForView(
    view: View?,
    direction: LayoutDirection = LayoutDirection.INHERIT,
    text: String?,
    length: Int = Snackbar.LENGTH_LONG,
    gravity: Int = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
    font: FontMode = FontMode.CALLI,
    fontPath: String? = null,
    @FontRes typefaceRes: Int? = null,
    textColorRes: Int = 0,
    textSize: Float = 0F,
    backgroundTintRes: Int = 0,
    actionText: String? = "",
    actionTextColorRes: Int = 0,
    action: () -> Unit = {}
): Snackbar? {
    if (view == null || text == null) return null

    val snackbar = Snackbar.make(view, text, length)

    snackbar.view.translationZ = 100.dpToPx()

    if (!actionText.isNullOrEmpty()) {
        snackbar.setAction(actionText) { action() }
        val actionColor = when {
            // Used directly as the action's colour int.
            actionTextColorRes != 0 -> actionTextColorRes
            else -> resolveAccentColor(view.context) ?: Color.CYAN
        }
        snackbar.setActionTextColor(actionColor)
    }

    val sbView = snackbar.view

    if (backgroundTintRes != 0) {
        // ColorStateList.valueOf takes the argument as a colour int.
        sbView.backgroundTintList =
            ColorStateList.valueOf(backgroundTintRes)
    }

    val messageTextView = sbView.findViewById<TextView>(R.id.snackbar_text)
    messageTextView?.let {
        if (textColorRes != 0) {
            it.setTextColor(textColorRes)
        }
        if (textSize != 0F) {
            it.textSize = textSize
        }
    }

    val effectiveFontPath = when {
        font == FontMode.PATH && fontPath != null -> fontPath
        font == FontMode.AUTO -> findFontAsset(view.context)
        else -> null
    }

    if (effectiveFontPath != null) {
        val tf = Typeface.createFromAsset(view.context.assets, effectiveFontPath)
        if (tf != null) {
            sbView.findViewById<TextView>(R.id.snackbar_action)?.typeface = tf
            messageTextView?.typeface = tf
        }
    }

    if (typefaceRes != null) {
        val tf = ResourcesCompat.getFont(view.context, typefaceRes)
        if (tf != null) {
            messageTextView?.typeface = tf
            sbView.findViewById<TextView>(R.id.snackbar_action)?.typeface = tf
        }
    }

    val barLayoutParams = snackbar.view.layoutParams

    when (barLayoutParams) {
        is CoordinatorLayout.LayoutParams -> {
            val params = snackbar.view.layoutParams as CoordinatorLayout.LayoutParams
            params.gravity = gravity
            snackbar.view.layoutParams = params
        }
        is FrameLayout.LayoutParams -> {
            val params = snackbar.view.layoutParams as FrameLayout.LayoutParams
            params.gravity = gravity
            snackbar.view.layoutParams = params
        }
    }

    ViewCompat.setLayoutDirection(
        snackbar.view,
        when (direction) {
            LayoutDirection.LTR -> ViewCompat.LAYOUT_DIRECTION_LTR
            LayoutDirection.RTL -> ViewCompat.LAYOUT_DIRECTION_RTL
            LayoutDirection.INHERIT -> ViewCompat.LAYOUT_DIRECTION_INHERIT
            else -> ViewCompat.LAYOUT_DIRECTION_LOCALE
        }
    )
    snackbar.show()
    return snackbar
}

/** How makeSnackbar picks a font: CALLI keeps the bar's own, PATH loads fontPath, AUTO the first font asset. */
enum class FontMode {
    CALLI,
    PATH,
    AUTO
}

/**
 * The app's notice bar, by default at the top. A stroke colour draws a 1 dp frame round the bar,
 * which then gets backgroundColorRes (white when 0) as its fill; topMargin is in dp.
 */
fun Context.showSnackbar(
    view: View?,
    message: String?,
    gravity: Int = Gravity.TOP,
    @FontRes typefaceRes: Int? = null,
    @ColorRes textColorRes: Int = 0,
    @ColorRes backgroundColorRes: Int = 0,
    @ColorRes strokeColorRes: Int = 0,
    topMargin: Int = 0,
    duration: Int = Snackbar.LENGTH_LONG
): Snackbar? {
    // backgroundColorRes is first applied as a tint. With a stroke colour, the tint is then
    // replaced by the drawable below.
    val snackbar = makeSnackbar(
        view, text = message, length = duration, gravity = gravity, typefaceRes = typefaceRes,
        textColorRes = textColorRes, backgroundTintRes = backgroundColorRes
    ) ?: return null
    if (strokeColorRes != 0) {
        // The tint is cleared so that it cannot recolour the new drawable's fill and stroke.
        snackbar.view.backgroundTintList = null
        snackbar.view.background = GradientDrawable().apply {
            // 8 dp corners, which is 22 px at density 2.75.
            cornerRadius = 8.dpToPx()
            setColor(if (backgroundColorRes != 0) getColor(this@showSnackbar, backgroundColorRes) else Color.WHITE)
            // The width is truncated: at density 2.75 the 1 dp frame is 2 px.
            setStroke(1.dpToPxInt(), getColor(this@showSnackbar, strokeColorRes))
        }
    }
    if (topMargin != 0) {
        (snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = topMargin.dpToPxInt()
            snackbar.view.layoutParams = it
        }
    }
    return snackbar
}

/**
 * Positional shims over showSnackbar. Neither passes a background colour, so when a stroke is
 * given the fill is white.
 */
object SnackbarHelper {
    /**
     * Uses showSnackbar's LENGTH_LONG default. viewGroup becomes the anchor view.
     */
    fun showErrorSnackbar(
        activity: Activity,
        viewGroup: View?,
        message: String?,
        gravity: Int,
        @FontRes textFont: Int?,
        @ColorRes textColor: Int,
        @ColorRes strokeColor: Int
    ) = activity.showSnackbar(
        viewGroup, message, gravity, typefaceRes = textFont, textColorRes = textColor, strokeColorRes = strokeColor
    )

    /**
     * borderResId becomes the stroke colour, and duration is passed through as given.
     */
    fun showSnackBar(
        context: Context,
        view: View?,
        snack: String?,
        @FontRes typeface: Int?,
        @ColorRes textColor: Int,
        @ColorRes borderResId: Int,
        duration: Int,
        gravity: Int
    ) = context.showSnackbar(
        view, snack, gravity, typefaceRes = typeface, textColorRes = textColor, strokeColorRes = borderResId,
        duration = duration
    )
}

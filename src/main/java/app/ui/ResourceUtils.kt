/*
 * Thin wrappers over Context, Resources and ContextCompat for colors, drawables, strings, locale
 * and layout direction, plus object helpers for dp and px conversion.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.util.Locale

fun Context.getColor(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/**
 * requireContext throws when the fragment is not attached, and getColor throws for a missing id;
 * either failure becomes null.
 */
fun Fragment.getColorOrNull(@ColorRes id: Int): Int? = try {
    ContextCompat.getColor(requireContext(), id)
} catch (ignored: Throwable) {
    null
}

/**
 * From Android N the configuration holds a locale list and its first entry is used; older versions
 * read the single locale field.
 */
fun Resources.getLocale(): Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) configuration.locales[0]
else configuration.locale

fun Context.getDrawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

fun @receiver:ColorInt Int.toColorStateList(): ColorStateList = ColorStateList.valueOf(this)

/**
 * TextUtils returns View.LAYOUT_DIRECTION_LTR (0) or View.LAYOUT_DIRECTION_RTL (1), which is used
 * as an index into LocaleDirection.values(), so the enum's first two constants must keep that
 * order.
 */
fun Locale.getLayoutDirection() = LocaleDirection.values()[TextUtils.getLayoutDirectionFromLocale(this)]

fun Resources.isRtl() = getLocale().getLayoutDirection() == LocaleDirection.LD_RTL

fun Context.getStringRes(@StringRes id: Int): String = getString(id)

fun Fragment.getFragmentString(@StringRes id: Int): String = getString(id)

fun Context.getColorRes(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun Context.getDrawableRes(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

fun Resources.currentLocale(): Locale = getLocale()

/**
 * The JvmName stops this getter from clashing on the JVM with the isRtl() function above, which
 * has the same name and receiver.
 */
val Resources.isRtl: Boolean
    @JvmName("isRtlLayout") get() = isRtl()

object ResourceUtils {
    // Uses the system display density and truncates: at density 2.75, 10 dp gives 27.5 and returns
    // 27.
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    // These three delegate to extensions of the same name on the number types.
    fun dpToPxInt(dp: Int): Int = dp.dpToPxInt()

    fun dpToPxIntDouble(dp: Double): Int = dp.dpToPxInt()

    fun pxToDp(px: Int): Float = px.pxToDp()
}

object ColorUtils {
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    fun toColorStateList(@ColorInt color: Int): ColorStateList = color.toColorStateList()
}

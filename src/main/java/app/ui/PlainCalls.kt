/*
 * Each function passes its first argument as the receiver of a mostly same-named extension, or for
 * getColor to ContextCompat, and returns that result unchanged; nothing here holds state, so the
 * call forms behave exactly like the extensions they wrap.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.util.Locale

/*
 * The app.ui helpers in the form several callers use: the receiver handed in as first argument.
 */

fun getStringRes(context: Context, @StringRes id: Int): String = context.getStringRes(id)

/**
 * Goes through ContextCompat rather than an extension, so the color comes back as a packed ARGB
 * int, with the context's theme applied on API levels that support themed colors.
 */
fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

fun getLocale(resources: Resources): Locale = resources.getLocale()

fun isRtl(resources: Resources): Boolean = resources.isRtl()

fun dpToPx(dp: Int): Float = dp.dpToPx()

fun dpToPxInt(dp: Int): Int = dp.dpToPxInt()

fun openPreferences(context: Context, name: String): SharedPreferences = context.openPreferences(name)

/**
 * Unlike openPreferences, the result is nullable, so callers must handle a null that the fragment
 * extension hands back.
 */
fun openFragmentPreferences(fragment: Fragment, name: String): SharedPreferences? = fragment.openFragmentPreferences(name)

fun setOnBackPressed(view: View, onBackPressed: () -> Unit) = view.setOnBackPressed(onBackPressed)

fun getActivityFragmentManager(fragment: Fragment): FragmentManager = fragment.getActivityFragmentManager()

/**
 * The return type is inferred from the fragment extension, so it changes if that extension's type
 * changes.
 */
fun getViewLifecycleScope(fragment: Fragment) = fragment.getViewLifecycleScope()

fun popBackStackByTag(fragmentManager: FragmentManager, tag: String) = fragmentManager.popBackStackByTag(tag)

fun isValidJson(text: String): Boolean = text.isValidJson()

fun roundToDecimals(value: Float, decimals: Int): Double = value.roundToDecimals(decimals)

fun tintBitmap(bitmap: Bitmap, color: Int) = bitmap.tintBitmap(color)

fun isEventInView(view: View, event: MotionEvent): Boolean = view.isEventInView(event)

/**
 * Reads the isTouchEnd property rather than calling a function; BaseDeviceFragment.handleTouch
 * uses the same check to release a held button.
 */
fun isTouchEnd(event: MotionEvent): Boolean = event.isTouchEnd

fun extractHost(url: String): String = url.extractHost()

fun capitalize(text: String): String = text.capitalize()

/**
 * Calls the same capitalize extension as the function above, so both names give the same result.
 */
fun capitalizeFirst(text: String): String = text.capitalize()

fun isLocationEnabled(context: Context): Boolean = context.isLocationEnabled()

fun getOrCreateArguments(fragment: Fragment): Bundle = fragment.getOrCreateArguments()

fun toIntOrZero(text: String?): Int = text.toIntOrZero()

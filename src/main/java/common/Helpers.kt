package common

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.telephony.TelephonyManager
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.ui.LocaleHelper
import app.ui.NetworkUtils
import app.ui.cancelMain
import app.ui.fadeIn
import app.ui.fadeOut
import app.ui.fragmentClassName
import app.ui.getDeviceInfo
import app.ui.getTelephonyManager
import app.ui.getWifiManager
import app.ui.isVpnActive
import app.ui.openPreferences
import app.ui.postRunnableDelayed
import app.ui.readString
import app.ui.runDelayed
import app.ui.runInBackground
import app.ui.runOnMain
import java.net.HttpURLConnection
import java.net.URL

fun Context.getStr(@StringRes id: Int): String = getString(id)

fun Context.prefs(name: String): SharedPreferences = openPreferences(name)

/** The stored text, or "" when there is none. */
fun SharedPreferences.string(key: String): String = readString(key)

fun Intent.boolExtra(name: String): Boolean = getBooleanExtra(name, false)

fun String.asUrl(): URL = URL(this)

fun isDarkMode(context: Context): Boolean =
    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

fun wrapLocale(context: Context, language: String?): Context = LocaleHelper.wrap(context, language)

/** Fragments are added under their class name, so this is the tag to find one by. */
fun tagOf(fragment: Fragment): String = fragment.fragmentClassName

/** Fragments enter the back stack under their class name. */
fun Fragment.backStackName(): String = fragmentClassName

fun FragmentActivity.fragmentMngr(): FragmentManager = supportFragmentManager

fun View.gone(animate: Boolean = false) {
    if (animate) fadeOut() else visibility = View.GONE
}

fun View.visible(animate: Boolean = false) {
    if (animate) fadeIn() else visibility = View.VISIBLE
}

fun deviceInfo(context: Context): Map<String, Any?> = context.getDeviceInfo()

/** One line on the phone for the log: "key: value" pairs of deviceInfo. */
fun deviceDetails(context: Context): String = deviceInfo(context).entries.joinToString { "${it.key}: ${it.value}" }

fun runLater(delay: Number, func: () -> Unit) = runDelayed(delay, func)

fun postRunnable(runnable: Runnable, delay: Number) = postRunnableDelayed(runnable, delay.toLong())

fun cancelRunnable(runnable: Runnable?) = cancelMain(runnable)

fun isWifiConnected(context: Context): Boolean = NetworkUtils.isWifiAvailable(context)

fun isDataConnected(context: Context): Boolean = NetworkUtils.isDataAvailable(context)

fun isVpnConnected(context: Context): Boolean = isVpnActive(context)

fun hasSim(context: Context): Boolean = getTelephonyManager(context)?.simState == TelephonyManager.SIM_STATE_READY

/** Android keeps the hotspot state behind a hidden WifiManager call; when it cannot be read, off. */
fun isHotspotOn(context: Context): Boolean = try {
    getWifiManager(context)?.let { it.javaClass.getMethod("isWifiApEnabled").invoke(it) as Boolean } ?: false
} catch (x: Exception) {
    false
}

/**
 * Asks url on a background thread whether the internet answers, waiting at most connectTimeout ms
 * to connect and readTimeout ms for the reply, and hands the answer to callback on the main thread.
 */
fun checkInternet(callback: (Boolean) -> Unit, url: URL, connectTimeout: Long, readTimeout: Long) = runInBackground {
    val connected = try {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeout.toInt()
        connection.readTimeout = readTimeout.toInt()
        try {
            connection.responseCode > 0
        } finally {
            connection.disconnect()
        }
    } catch (x: Exception) {
        false
    }
    runOnMain { callback(connected) }
}

/**
 * Waits, checking every two seconds for at most half a minute, until the phone is on a Wi-Fi
 * network again after a device restart, then runs onReady on the main thread.
 */
fun Context.waitForReconnect(onReady: () -> Unit, attempt: Int = 0) {
    runDelayed(2000) {
        if (isWifiConnected(this) || attempt >= 15) onReady() else waitForReconnect(onReady, attempt + 1)
    }
}

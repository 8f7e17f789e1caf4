/*
 * Thin wrappers that give system services and app.ui helpers the names other code calls them by.
 * It also holds two checks of its own: whether the change-Wi-Fi app-op lets the app switch
 * networks, and the version names of the app and of Google Play services.
 */
package util

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.telephony.TelephonyManager
import android.view.View
import app.ui.NetworkUtils
import app.ui.getConnectivityManager
import app.ui.getTelephonyManager
import app.ui.getWifiManager
import app.ui.onClick
import app.ui.runOnMain

fun wifiManager(context: Context): WifiManager? = getWifiManager(context)

fun connectivityManager(context: Context): ConnectivityManager? = getConnectivityManager(context)

fun telephonyManager(context: Context): TelephonyManager? = getTelephonyManager(context)

/**
 * The cast is nullable, so a service that is missing gives null instead of throwing.
 */
fun getNotificationManager(context: Context): NotificationManager? =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

fun isCellularConnected(context: Context): Boolean = NetworkUtils.isDataAvailable(context)

/**
 * Whether the system lets the app switch Wi-Fi networks: the change-Wi-Fi app-op that some phones
 * let the user refuse. Phones without that op let every app switch.
 */
fun hasWifiChangePermission(context: Context): Boolean = try {
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    // checkOpNoThrow is deprecated from Q on, where unsafeCheckOpNoThrow returns the same mode;
    // the suppression is for the older call.
    @Suppress("DEPRECATION")
    val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        appOps.unsafeCheckOpNoThrow("android:change_wifi_state", Process.myUid(), context.packageName)
    } else {
        appOps.checkOpNoThrow("android:change_wifi_state", Process.myUid(), context.packageName)
    }
    // MODE_DEFAULT counts as allowed too, so only an explicit refusal, such as MODE_IGNORED or
    // MODE_ERRORED, gives false.
    mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT
} catch (x: Exception) {
    true
}

/** The app's own version and that of Google Play services, by the keys appVersion and psVersion. */
fun getVersionInfo(context: Context): Map<String, String?> = mapOf(
    "appVersion" to versionName(context, context.packageName),
    "psVersion" to versionName(context, "com.google.android.gms")
)

/**
 * A package that is not installed makes getPackageInfo throw, which gives null here, so psVersion
 * is null on phones without Play services.
 */
private fun versionName(context: Context, packageName: String): String? = try {
    context.packageManager.getPackageInfo(packageName, 0).versionName
} catch (x: Exception) {
    null
}

/**
 * getString's result is a nullable type, so the elvis gives callers a non-null String even when a
 * null is stored.
 */
fun SharedPreferences.readStringOrDefault(name: String, defaultValue: String): String =
    getString(name, defaultValue) ?: defaultValue

fun uiThread(func: () -> Unit) = runOnMain(func)

fun postToMainThread(func: () -> Unit) = runOnMain(func)

fun View.stdOnClick(func: (View) -> Unit) = onClick(func)

fun View.clk(func: (View) -> Unit) = onClick(func)

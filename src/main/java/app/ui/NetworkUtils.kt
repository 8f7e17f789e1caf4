package app.ui

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import java.net.InetAddress

fun getWifiManager(context: Context): WifiManager? =
    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?

fun getConnectivityManager(context: Context): ConnectivityManager? =
    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

fun getTelephonyManager(context: Context): TelephonyManager? =
    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

fun Context.locationManager(): LocationManager? = getSystemService(Context.LOCATION_SERVICE) as LocationManager?

fun Context.getPowerManager(): PowerManager? = getSystemService(Context.POWER_SERVICE) as PowerManager?

@JvmName("powerManagerOf")
fun getPowerManager(context: Context): PowerManager? = context.getPowerManager()

val Context.isWifiEnabled: Boolean
    @JvmName("wifiEnabled") get() = getWifiManager(this)?.isWifiEnabled == true

fun isWifiEnabled(context: Context): Boolean = context.isWifiEnabled

/** Whether the user lets the phone use mobile data; below O the global setting tells. */
fun isMobileDataEnabled(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getTelephonyManager(context)?.isDataEnabled == true
    else Settings.Global.getInt(context.contentResolver, "mobile_data", 0) == 1

fun isVpnActive(context: Context): Boolean = NetworkUtils.hasTransport(context, NetworkCapabilities.TRANSPORT_VPN)

@JvmName("vpnActive")
fun Context.isVpnActive(): Boolean = isVpnActive(this)

object NetworkUtils {
    /** Whether any network the phone holds now runs over the given transport. */
    fun hasTransport(context: Context, transport: Int): Boolean {
        val manager = getConnectivityManager(context) ?: return false
        return manager.allNetworks.any { manager.getNetworkCapabilities(it)?.hasTransport(transport) == true }
    }

    fun isVpnActive(context: Context): Boolean = app.ui.isVpnActive(context)

    fun isWifiAvailable(context: Context): Boolean = hasTransport(context, NetworkCapabilities.TRANSPORT_WIFI)

    fun isDataAvailable(context: Context): Boolean = hasTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR)

    fun hasDataConnection(context: Context): Boolean = isDataAvailable(context)

    /**
     * Finds out on a background thread whether the host's name resolves, i.e. whether the network
     * is ready to reach it, and hands the answer to callback on that thread.
     */
    fun schedule(callback: (Boolean) -> Unit, host: String?) = runInBackground {
        val ready = try {
            host != null && InetAddress.getByName(host) != null
        } catch (x: Exception) {
            false
        }
        callback(ready)
    }
}

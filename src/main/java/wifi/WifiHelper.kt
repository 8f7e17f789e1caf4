package wifi

import android.content.Context
import app.ui.getWifiManager
import app.ui.runDelayed

/**
 * Moves the phone to a saved Wi-Fi network (Android 6, where the app may still switch networks):
 * withContext(context).connectWith(ssid, password).setTimeout(ms).onConnectionResult(cb).start().
 * The result is whether the phone is on that network when the timeout ends.
 */
class WifiHelper private constructor(private val context: Context) {
    private var ssid = ""
    private var timeoutMs = 10000L
    private var callback: ((Boolean) -> Unit)? = null

    companion object {
        fun withContext(context: Context): WifiHelper? = WifiHelper(context.applicationContext)
    }

    /** The network must be saved already, so password is not needed to join it. */
    fun connectWith(ssid: String, password: String): WifiHelper? = apply { this.ssid = ssid.normalizeSsid() }

    fun setTimeout(timeoutMs: Long): WifiHelper? = apply { this.timeoutMs = timeoutMs }

    fun onConnectionResult(callback: ((Boolean) -> Unit)?): WifiHelper? = apply { this.callback = callback }

    @Suppress("DEPRECATION")
    fun start() {
        val manager = getWifiManager(context) ?: return
        val config = manager.configuredNetworks?.firstOrNull { it.SSID?.normalizeSsid() == ssid }
        if (config != null) {
            manager.disconnect()
            manager.enableNetwork(config.networkId, true)
            manager.reconnect()
        }
        runDelayed(timeoutMs) { callback?.invoke(manager.connectionInfo?.ssid?.normalizeSsid() == ssid) }
    }
}

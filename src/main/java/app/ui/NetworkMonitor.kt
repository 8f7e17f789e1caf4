/*
 * Tracks whether a matching network is up and reports each change to a Listener on two paths. One
 * path is a ConnectivityManager network callback registered during construction. The other is the
 * BroadcastReceiver onReceive, which reads activeNetworkInfo; registering the receiver is left to
 * the caller. Both paths write the shared state field. Callback events report only real
 * transitions, while onReceive reports on every broadcast that finds a connected network or no
 * connectivity. Construction also posts a 500 ms timeout that reports the current state unless a
 * report cancels it first, and unregisterCallback ends callback delivery.
 */
package app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * context is read only to look up ConnectivityManager. A null transportTypes leaves the request
 * builder's transports untouched, and a null listener silently drops every event.
 */
class NetworkMonitor(private var context: Context?, private var transportTypes: Array<Int>?, val listener: Listener?) : BroadcastReceiver() {
    /**
     * Starts as LOST, so a timeout that fires before any event reports LOST with a null network.
     */
    var state: State = State.LOST
        private set
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fires only if no path has reported within 500 ms. It runs on the main looper, and every
     * reporting branch removes it.
     */
    private val timeoutRunnable = Runnable {
        listener?.onChanged(state, null)
    }
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Written only by onReceive and read straight after, on the same call.
     */
    private var activeNetworkInfo: NetworkInfo? = null
    /** The matching networks that are up; the state turns LOST only when the last one is lost. */
    private val networks = HashSet<Network>()

    enum class State {
        AVAILABLE, LOST, UNAVAILABLE
    }

    /**
     * onChangedOnLowApi is the broadcast path's fallback where onChanged can't run (no Network
     * class before API 21).
     */
    interface Listener {
        fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities)
        fun onChanged(state: State, network: Network?)
        fun onChangedOnLowApi(state: State)
    }

    init {
        // Posted before the callback is registered, so an early onAvailable can still cancel it.
        handler.postDelayed(timeoutRunnable, 500L)
        // A null context leaves this null. registerCallback then registers nothing, and onReceive
        // later falls back to the broadcast's own context.
        connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        registerCallback()
    }

    /**
     * The set of known transports grows with API level: WIFI_AWARE is added from O and LOWPAN from
     * O_MR1.
     */
    private fun buildTransportTypes(): Array<Int> {
        // Transport types known at the current API level
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 -> {
                arrayOf(
                    NetworkCapabilities.TRANSPORT_BLUETOOTH,
                    NetworkCapabilities.TRANSPORT_CELLULAR,
                    NetworkCapabilities.TRANSPORT_ETHERNET,
                    NetworkCapabilities.TRANSPORT_LOWPAN,
                    NetworkCapabilities.TRANSPORT_VPN,
                    NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.TRANSPORT_WIFI_AWARE
                )
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                arrayOf(
                    NetworkCapabilities.TRANSPORT_BLUETOOTH,
                    NetworkCapabilities.TRANSPORT_CELLULAR,
                    NetworkCapabilities.TRANSPORT_ETHERNET,
                    NetworkCapabilities.TRANSPORT_VPN,
                    NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.TRANSPORT_WIFI_AWARE
                )
            }
            else -> {
                arrayOf(
                    NetworkCapabilities.TRANSPORT_BLUETOOTH,
                    NetworkCapabilities.TRANSPORT_CELLULAR,
                    NetworkCapabilities.TRANSPORT_ETHERNET,
                    NetworkCapabilities.TRANSPORT_VPN,
                    NetworkCapabilities.TRANSPORT_WIFI
                )
            }
        }
    }

    private fun registerCallback() {
        try {
            val builder = NetworkRequest.Builder()
            if (transportTypes != null) {
                // Remove supported transports and add only requested ones
                val availableTransports = buildTransportTypes()
                // Every known type is removed before the requested ones are added, so the request
                // lists only what transportTypes names. An empty array adds none.
                for (type in availableTransports) builder.removeTransportType(type)
                for (type in transportTypes!!) builder.addTransportType(type)
            }

            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // networks is a set, so a repeated onAvailable for the same network adds
                    // nothing. With Wi-Fi then cellular coming up, only the first one triggers an
                    // AVAILABLE report.
                    networks.add(network)
                    if (state != State.AVAILABLE) {
                        state = State.AVAILABLE
                        listener?.onChanged(state, network)
                        handler.removeCallbacks(timeoutRunnable)
                    }
                }

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities)
                    listener?.onCapabilitiesChanged(network, networkCapabilities)
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    networks.remove(network)
                    // With Wi-Fi and cellular both up, losing Wi-Fi leaves cellular in the set and
                    // reports nothing. Losing cellular then empties the set and reports LOST with
                    // that network.
                    if (state != State.LOST && networks.isEmpty()) {
                        state = State.LOST
                        listener?.onChanged(state, network)
                        handler.removeCallbacks(timeoutRunnable)
                    }
                }

                // Leaves networks as it is and reports a null network.
                override fun onUnavailable() {
                    super.onUnavailable()
                    if (state != State.UNAVAILABLE) {
                        state = State.UNAVAILABLE
                        listener?.onChanged(state, null)
                        handler.removeCallbacks(timeoutRunnable)
                    }
                }
            }

            // The cast cannot fail, because networkCallback was assigned just above.
            connectivityManager?.registerNetworkCallback(builder.build(), networkCallback as ConnectivityManager.NetworkCallback)

        } catch (e: Exception) {
            // Any failure while building or registering is printed and swallowed, so construction
            // still completes.
            e.printStackTrace()
        }
    }

    fun unregisterCallback() {
        try {
            // If networkCallback was never assigned, or it is already unregistered, the resulting
            // exception is caught and printed.
            connectivityManager?.unregisterNetworkCallback(networkCallback!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the callback path, this reports AVAILABLE on every broadcast with a connected active
     * network, even when the state is unchanged.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (connectivityManager == null) {
            connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        }
        if (connectivityManager == null) return
        val activeInfo = connectivityManager?.activeNetworkInfo
        activeNetworkInfo = activeInfo
        if (activeNetworkInfo != null && activeNetworkInfo!!.isConnected) {
            state = State.AVAILABLE
            try {
                listener?.onChanged(state, null)
            } catch (e: Throwable) {
                // An exception from the listener is reported through onChangedOnLowApi with the
                // same state.
                listener?.onChangedOnLowApi(state)
            }
            handler.removeCallbacks(timeoutRunnable)
            return
        }
        // "noConnectivity" is the key of ConnectivityManager.EXTRA_NO_CONNECTIVITY. An active
        // network that is not connected, with that extra absent or false, changes nothing and
        // reports nothing.
        if (activeNetworkInfo == null || (intent != null && intent.getBooleanExtra("noConnectivity", false))) {
            state = State.LOST
            try {
                listener?.onChanged(state, null)
            } catch (e: Throwable) {
                listener?.onChangedOnLowApi(state)
            }
            // The timeout is cancelled only when this branch or the connected branch has reported.
            handler.removeCallbacks(timeoutRunnable)
        }
    }
}

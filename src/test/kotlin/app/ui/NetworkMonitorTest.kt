/*
 * Checks NetworkMonitor's state through the callback it registers with the shadowed
 * ConnectivityManager. The state stays AVAILABLE while any Wi-Fi network is up and turns LOST only
 * after the last one goes.
 */
package app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    @Test
    fun theStateIsLostOnlyWhenTheLastMatchingNetworkIsLost() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val before = connectivity.networkCallbacks.toSet()
        val monitor = NetworkMonitor(app, arrayOf(NetworkCapabilities.TRANSPORT_WIFI), null)
        // Subtracting the callbacks present before construction leaves exactly the one the monitor
        // registered.
        val callback = (connectivity.networkCallbacks - before).single()
        val (old, new) = ShadowNetwork.newInstance(1) to ShadowNetwork.newInstance(2)
        callback.onAvailable(old)
        callback.onAvailable(new)
        // Losing the older network while the newer one is still up keeps the state AVAILABLE.
        callback.onLost(old)
        assertEquals(NetworkMonitor.State.AVAILABLE, monitor.state)
        callback.onLost(new)
        assertEquals(NetworkMonitor.State.LOST, monitor.state)
    }
}

package app.connect

import app.net.UdpResponse
import com.android.volley.VolleyError
import com.brideto.data.local.models.SwitchMode

    /**
     * Volley error [(VolleyError) -> Unit] implementation for device status requests.
     *
     * This callback handles Volley network errors and invokes the callback.
     *
     */
    class VolleyStatusErrorCallback(private val callback: (UdpResponse?, SwitchMode?, Throwable?, Boolean) -> Unit,
                                    private val mode: SwitchMode?,
    ) : (VolleyError) -> Unit {

        /**
         * Passes the Volley error on with a null response and the stored mode; the trailing flag
         * is always false.
         */
        override fun invoke(e: VolleyError) {
            callback.invoke(null, mode, e, false)
        }
    }

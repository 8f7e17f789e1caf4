/*
 * Turns a device status JSON string into a state-view UDP response for one channel and hands it to
 * the wrapped callback. The result keeps the stored response's URL and always lists channels 0 to
 * 3, but only the requested channel carries its real power state. Any parse failure is reported
 * through the same callback instead.
 */
package app.connect

import app.net.UdpResponse
import app.remote.ViewMode
import com.brideto.data.local.models.SwitchMode
import com.brideto.data.remote.Response
import org.json.JSONObject

/**
 * Status response [(String) -> Unit] implementation that parses the response.
 *
 * This callback reads the state of the given channel from the JSON response,
 * builds a state response from it and invokes the callback.
 *
 */
class UdpStatusResponseCallback(private val callback: (UdpResponse?, SwitchMode?, Throwable?, Boolean) -> Unit,
                                private val udpResponse: UdpResponse,
                                private val channel: Int,
                                private val mode: SwitchMode?,
) : (String) -> Unit {

    override fun invoke(response: String) {
        parseChannelStates(response)
    }

    private fun parseChannelStates(response: String) {
        try {
            // Malformed text throws here and reaches the catch below.
            val jsonObject = JSONObject(response)
            // Example: with channel 2 and {"ch2_state":1}, channel 2 gets power 1 and channels 0,
            // 1 and 3 get 0, all with timeout 1000; a missing ch2_state key throws, and a channel
            // outside 0 to 3 reads no key and yields all zeros.
            val responseUdp = UdpResponse(
                udpResponse.url,
                Response(ViewMode.State,
                    arrayOf(
                        Response.Data(
                            channel = 0,
                            powerState = if (channel == 0) jsonObject.getInt("ch0_state") else 0,
                            triggerTimeout = 1000
                        ),
                        Response.Data(
                            channel = 1,
                            powerState = if (channel == 1) jsonObject.getInt("ch1_state") else 0,
                            triggerTimeout = 1000
                        ),
                        Response.Data(
                            channel = 2,
                            powerState = if (channel == 2) jsonObject.getInt("ch2_state") else 0,
                            triggerTimeout = 1000
                        ),
                        Response.Data(
                            channel = 3,
                            powerState = if (channel == 3) jsonObject.getInt("ch3_state") else 0,
                            triggerTimeout = 1000
                        )
                    ).toList()
                ).toJsonString()
            )
            callback.invoke(responseUdp, mode, null, false)
        } catch (e: Throwable) {
            e.printStackTrace()
            // Exactly one callback call happens per response: success passes the built response
            // with a null error, failure passes null with the error, and the flag is false either
            // way.
            callback.invoke(null, mode, e, false)
        }
    }
}

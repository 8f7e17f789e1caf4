/*
 * Handles each answer to the device discovery broadcast. A non-null response raises the shared
 * counter and asks that device for its network info. This starts a chain that lowers the counter
 * once when it ends. A null response lowers the counter at once and runs the callback.
 */
package app.device.dialog

import com.brideto.App
import com.brideto.data.local.db.models.Device
import app.net.RequestBuilder
import app.net.UdpResponse
import kotlin.jvm.internal.Ref
import logging.Logger

internal class BroadcastCallback(
    private val counter: Ref.IntRef,
    private val callback: () -> Unit,
    private val fragment: DevicesFragment,
    private val devices: MutableList<Device>,
) : (UdpResponse?, Throwable?) -> Unit {
    override fun invoke(response: UdpResponse?, error: Throwable?) {
        onBroadcastResponse(response, error)
    }

    private fun onBroadcastResponse(response: UdpResponse?, e: Throwable?) {
        Logger.log("Me-MainAct", "addDevice() > broadcast >  response=$response   counter=${counter.element}   scanning=${App.isSyncing}")
        if (response != null) {
            counter.element++
            val url = response.url
            RequestBuilder(fragment.context)
                .setUrl(url + "Networks?")
                .addParam("CMD", "1")
                .send(
                    NetworkInfoCallback(
                        fragment = fragment,
                        url = url,
                        counter = counter,
                        callback = callback,
                        devices = devices,
                    ),
                    ConnErrorHandler(counter, callback),
                )
        } else {
            // If the counter starts at 0, two answers raise it to 2, the null drops it to 1, and
            // the two chain ends take it to 0 and then -1.
            counter.element--
            callback()
        }
    }
}

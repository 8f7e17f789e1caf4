/*
 * Tears down and rebuilds the demo device's network services. Setting broadcastEnabled first ends
 * the discovery and server loops, and closing the socket unblocks a pending receive. initialize
 * runs after a one-second pause.
 */
package com.brideto.data.local.models

object ServerRestarter : () -> Unit {
    override fun invoke() {
        DemoDevice.broadcastEnabled = true
        try {
            DemoDevice.udpSocket?.close()
        } catch (e: Throwable) {
        }
        try {
            DemoDevice.httpServer?.stop(0)
        } catch (e: Throwable) {
        }
        try {
            DemoDevice.httpServer?.stop(0)
        } catch (e: Throwable) {
        }
        DemoDevice.udpSocket = null
        DemoDevice.httpServer = null
        Thread.sleep(1000)
        DemoDevice.initialize()
    }
}

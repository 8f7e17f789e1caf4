package com.brideto.data.local.models

import app.ui.runOnMain
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import m8.BrightnessActionsHost
import m8.GroupDeviceFrg
import m8.LocalServer
import org.json.JSONObject

object ServerStarter : () -> Unit {

    /**
     * GET returns a plain notice and POST replies with JSON built from the request body. Other
     * methods get no response.
     */
    private fun handleRoot(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            when (exchange.method()) {
                "GET" -> exchange.respond("acmehome use 8070 for demo devices, close app to release port")
                "POST" -> exchange.respondJson(
                    JSONObject(
                        DemoDeviceCreator.readStream(
                            creator,
                            exchange.requestBody()
                        )
                    )
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Hands the exchange to exchangeEvents observers on the main thread. No reply is written here,
     * so an observer must answer it.
     */
    private fun handleControl(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            runOnMain { creator.exchangeEvents.postValue(exchange) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Same as handleControl; it only differs by the context it is registered under.
     */
    private fun handleClock(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            runOnMain { creator.exchangeEvents.postValue(exchange) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun handleDevice(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            runOnMain { creator.exchangeEvents.postValue(exchange) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun handleTemperature(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            runOnMain { creator.exchangeEvents.postValue(exchange) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun handleLearn(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            runOnMain { creator.exchangeEvents.postValue(exchange) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun handleOperator(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            runOnMain { creator.exchangeEvents.postValue(exchange) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun handleRemote(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            runOnMain { creator.exchangeEvents.postValue(exchange) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun handleStatistic(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            runOnMain { creator.exchangeEvents.postValue(exchange) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Blocks the calling thread until broadcastEnabled turns true, then stops and releases the
     * server.
     */
    override fun invoke() {

        val root = GroupDeviceFrg(ServerStarter::handleRoot)
        val control = GroupDeviceFrg(ServerStarter::handleControl)
        val clock = GroupDeviceFrg(ServerStarter::handleClock)
        val device = GroupDeviceFrg(ServerStarter::handleDevice)
        val temperature = GroupDeviceFrg(ServerStarter::handleTemperature)
        val learn = GroupDeviceFrg(ServerStarter::handleLearn)
        val operator = GroupDeviceFrg(ServerStarter::handleOperator)
        val remote = GroupDeviceFrg(ServerStarter::handleRemote)
        val statistic = GroupDeviceFrg(ServerStarter::handleStatistic)
        try {
            val creator = DemoDevice.CREATOR
            DemoDevice.httpServer =
                LocalServer.create(InetSocketAddress("localhost", creator.port), 0)
            DemoDevice.httpServer!!.executor = Executors.newCachedThreadPool()
            // Every handler must be registered before start below.
            DemoDevice.httpServer!!.createContext("/", root)
            DemoDevice.httpServer!!.createContext("/Control", control)
            DemoDevice.httpServer!!.createContext("/Device", device)
            DemoDevice.httpServer!!.createContext("/Clock", clock)
            DemoDevice.httpServer!!.createContext("/Temperature", temperature)
            DemoDevice.httpServer!!.createContext("/Learn", learn)
            DemoDevice.httpServer!!.createContext("/Operator", operator)
            DemoDevice.httpServer!!.createContext("/Remote", remote)
            DemoDevice.httpServer!!.createContext("/Statistic", statistic)
            DemoDevice.httpServer!!.start()
            val address = DemoDevice.httpServer!!.address
            StringBuilder().append("Server is running on ").append(address)
            // Keep serving until the device is stopped
            while (!DemoDevice.broadcastEnabled) {
                Thread.sleep(1000)
            }
        } catch (e: Throwable) {
            // A failed start, such as a busy port, returns here and skips the stop and release
            // below.
            e.printStackTrace()
            return
        }
        // Runs only after the serve loop ends normally.
        try {
            DemoDevice.httpServer?.stop(0)
        } catch (e: Throwable) {
        }
        try {
            DemoDevice.httpServer?.release("localhost")
        } catch (e: Throwable) {
        }
    }

}

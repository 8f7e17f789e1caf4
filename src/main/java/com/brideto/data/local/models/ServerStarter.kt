/*
 * Runs the demo device's HTTP server on the calling thread. It registers one handler per path,
 * starts the server on the creator's port, then polls until broadcastEnabled turns true, which
 * ServerRestarter sets, and stops the server. Only the root path responds directly; every other
 * path hands its exchange to exchangeEvents without responding.
 */
package com.brideto.data.local.models

import app.server.BrightnessActionsHost
import app.server.HttpHandler
import app.server.HttpServer
import app.ui.runOnMain
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONObject

object ServerStarter : () -> Unit {

    /**
     * A GET gets a fixed text. A POST body is read, parsed as JSON and passed to respondJson. A
     * body that is not JSON, or any read error, is printed and answered with "invalid request",
     * and a failure of that reply is ignored.
     */
    private fun handleRoot(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            // Methods other than GET and POST match no branch and get no response from this
            // handler.
            when (exchange.method()) {
                "GET" -> exchange.respond("acmehome use 8070 for demo devices, close app to release port")
                "POST" -> exchange.respondJson(
                    JSONObject(
                        with(creator) { exchange.requestBody().readAll() }
                    )
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            try {
                exchange.respond("invalid request")
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * The handlers for /Control, /Clock, /Device, /Temperature, /Learn, /Operator, /Remote and
     * /Statistic are identical. Each posts the exchange to exchangeEvents through runOnMain and
     * returns without responding, printing any error from the hand-off.
     */
    private fun handleControl(exchange: BrightnessActionsHost) {
        val creator = DemoDevice.CREATOR
        try {
            runOnMain { creator.exchangeEvents.postValue(exchange) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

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

    override fun invoke() {

        val root = HttpHandler(ServerStarter::handleRoot)
        val control = HttpHandler(ServerStarter::handleControl)
        val clock = HttpHandler(ServerStarter::handleClock)
        val device = HttpHandler(ServerStarter::handleDevice)
        val temperature = HttpHandler(ServerStarter::handleTemperature)
        val learn = HttpHandler(ServerStarter::handleLearn)
        val operator = HttpHandler(ServerStarter::handleOperator)
        val remote = HttpHandler(ServerStarter::handleRemote)
        val statistic = HttpHandler(ServerStarter::handleStatistic)
        try {
            val creator = DemoDevice.CREATOR
            // If the port is taken, create throws, the trace is printed and the method returns
            // before the stop steps.
            DemoDevice.httpServer =
                HttpServer.create(InetSocketAddress("localhost", creator.port), 0)
            // Handlers are given a cached thread pool, which creates threads as needed and reuses
            // idle ones.
            DemoDevice.httpServer!!.executor = Executors.newCachedThreadPool()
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
                // Polling once a second means a stop is noticed up to about a second after
                // broadcastEnabled is set.
                Thread.sleep(1000)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // Returning skips the stop calls, so a server stored in httpServer before the failure
            // is left for ServerRestarter to stop.
            return
        }
        try {
            // Errors are ignored because ServerRestarter may already have stopped the server, and
            // the safe call covers httpServer having been set to null.
            DemoDevice.httpServer?.stop(0)
        } catch (e: Throwable) {
        }
        try {
            DemoDevice.httpServer?.stop(0)
        } catch (e: Throwable) {
        }
    }

}

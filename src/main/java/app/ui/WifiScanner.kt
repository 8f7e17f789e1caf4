/*
 * Runs a one-shot Wi-Fi scan and reports it through one shared callback as (success, results).
 * scanWifi stores the callback, and while isPending is set later calls only replace it, so the
 * latest caller gets the result. When Wi-Fi is on, it registers scanReceiver and starts a scan;
 * the receiver unregisters itself and passes the results on. When Wi-Fi is off, Android Q and
 * later open the Wi-Fi settings panel and let lifecycleCallbacks scan on the next resume, while
 * older versions call enableWifi and retry every 500 ms. A (null, null) report means no scan was
 * done.
 */
package app.ui

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings


/**
 * Retries made while Wi-Fi stays off below Android Q; reset to 0 whenever a scan starts or is
 * given up.
 */
private var tryCount = 0
/**
 * Shared by the receiver and the lifecycle callbacks; each scanWifi call overwrites it.
 */
private var scanCallback: ((success: Boolean?, scanResults: List<ScanResult>?) -> Unit)? = null
/**
 * Set by scanWifi and kept through the wait for the next resume after the settings panel; cleared
 * once a scan starts or is given up.
 */
private var isPending = false
/**
 * Default callback that ignores the result, so scanCallback is non-null unless a caller passes
 * null.
 */
private object NoOpScanCallback : ((Boolean?, List<ScanResult>?) -> Unit) {
    override fun invoke(success: Boolean?, scanResults: List<ScanResult>?) {}
}


/**
 * Wifi Scan Receiver
 * Called after a scan is initiated; passes the scan results to the scan callback,
 * scanResults null if the scan was not successful
 */
private val scanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Unregistering on the first broadcast makes the receiver one-shot; an exception here,
            // such as when it is no longer registered, is ignored.
            context.unregisterReceiver(this)
        } catch (e: Throwable) {
        }

        // From Android M the broadcast says whether results were actually refreshed; before that,
        // receiving the scan-results action counts as success.
        val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) intent.getBooleanExtra(
            WifiManager.EXTRA_RESULTS_UPDATED,
            false
        ) else intent.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
        "WifiScanReceiver onReceive() success=$success"
        post {
            val scanResults = try {
                if (success) getWifiManager(context)!!.scanResults else null
            } catch (e: Throwable) {
                null
            }
            try {
                // Reports (true, results), (false, null) when the scan did not update, or (null,
                // null) when results could not be read after a success.
                scanCallback!!.invoke(
                    if (success && scanResults == null) null else success,
                    scanResults
                )
                "WifiScanReceiver onReceive() success=$success > invoke callback"
            } catch (e: Throwable) {
            }
        }
    }
}


private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Removed on the first resume so it acts once per registration; the Activity-level
                // register and unregister calls exist only from Android Q.
                activity.unregisterActivityLifecycleCallbacks(this)
            }
        } catch (e: Throwable) {
        }

        "ActivityLifecycle onActivityResumed() > pending=$isPending   isWifiEnabled=${activity.isWifiEnabled}"

        // If Wi-Fi was turned on from the panel, the scan starts the same way scanWifi starts it;
        // if Wi-Fi is still off or no scan is pending, the else branch reports (null, null).
        if (isPending && activity.isWifiEnabled) {
            try {
                tryCount = 0
                isPending = false
                val intentFilter = IntentFilter()
                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                activity.registerReceiver(scanReceiver, intentFilter)
                getWifiManager(activity)!!.startScan()
                "ActivityLifecycle onActivityResumed()  pending=$isPending  isWifiEnabled=${activity.isWifiEnabled} > wifiManager.startScan()"
            } catch (e: Throwable) {
                try {
                    "ActivityLifecycle onActivityResumed()  pending=$isPending  isWifiEnabled=${activity.isWifiEnabled}"
                    scanCallback!!.invoke(null, null)
                } catch (er: Throwable) {
                    "ActivityLifecycle onActivityResumed()  pending=$isPending   isWifiEnabled=${activity.isWifiEnabled}"
                }
            }
        } else {
            try {
                tryCount = 0
                isPending = false
                scanCallback!!.invoke(null, null)
            } catch (e: Throwable) {
            }
        }


    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    // An activity destroyed before the scan starts also ends the wait with (null, null).
    override fun onActivityDestroyed(activity: Activity) {

        try {
            tryCount = 0
            isPending = false
            scanCallback!!(null, null)
        } catch (e: Throwable) {
        }

    }

    override fun onActivityStarted(activity: Activity) {}
}


/**
 * Attempt wifi scan
 * The callback gets the scan results, or nulls if the scan could not be done
 */
@Synchronized
fun Activity.scanWifi(
    callback: ((success: Boolean?, scanResults: List<ScanResult>?) -> Unit)? = NoOpScanCallback,
    timeout: Runnable? = null
) {
    "scanWifi()  pending=$isPending"

    // Stored before the pending check, so a call made while a scan is pending only changes who
    // receives its result.
    scanCallback = callback

    if (isPending) {
        return
    }
    isPending = true

    // Unregister if registered
    try {
        // Clears any registration left from an earlier scan so the receiver is not registered
        // twice; the exception thrown when it is not registered is ignored.
        unregisterReceiver(scanReceiver)
    } catch (ignored: Throwable) {
    }

    post {
        try {
            "scanWifi()  pending=$isPending  isWifiEnabled=${isWifiEnabled}"

            if (!isWifiEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Wifi not enabled, register ActivityLifecycleCallbacks
                    // lifecycleCallbacks will be called on next resume
                    try {
                        // Unregistered first so the callbacks are registered only once, even after
                        // repeated calls.
                        unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
                    } catch (ignored: Throwable) {
                    }
                    registerActivityLifecycleCallbacks(lifecycleCallbacks)
                    @Suppress("SpellCheckingInspection")
                    startActivity(Intent(Settings.Panel.ACTION_WIFI))

                    "scanWifi()  pending=$isPending  > call startActivity(..)"
                } else {
                    "scanWifi()  pending=$isPending  > call wifiEnable()  tryed=$tryCount"
                    enableWifi(timeout)
                    // enableWifi runs on every attempt; tryCount goes from 0 to 7 over eight
                    // attempts scheduled with postDelayed at 500, and the attempt that sees 7
                    // gives up with (null, null).
                    if (tryCount > 6) {
                        isPending = false
                        tryCount = 0
                        scanCallback!!(null, null)
                        "scanWifi()  pending=$isPending  tryed=$tryCount  invoke scanCallback"
                    } else {
                        postDelayed({
                            tryCount++
                            isPending = false
                            scanWifi(callback, timeout)
                            "scanWifi()  pending=$isPending  tryed=$tryCount  call scanWifi()"
                        }, 500)
                    }
                }
            } else {
                // Cleared before registering so a new scanWifi can begin once this scan has
                // started; the result still arrives through scanReceiver.
                isPending = false
                tryCount = 0
                // Wifi is enabled, attempt scan
                val intentFilter = IntentFilter()
                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                registerReceiver(scanReceiver, intentFilter)
                getWifiManager(this)!!.startScan()
                "scanWifi()  pending=$isPending  >  call wifiManager.startScan()"
            }
        } catch (throwable: Throwable) {
            // Any failure while checking or starting resets the state and reports (null, null).
            try {
                isPending = false
                tryCount = 0
                scanCallback!!(null, null)
            } catch (ignored: Throwable) {
            }
        }
    }
}


/**
 * The timeout runnable is handed to postTimeout with 500 before the call and removed after it on
 * both paths; returns the disconnect result, or null when there is no manager or the call throws.
 */
fun Context.disconnectWifi(timeout: Runnable?): Boolean? {
    try {
        postTimeout(timeout, 500)
        val r = getWifiManager(this)?.disconnect()
        removeCallbacks(timeout)
        return r
    } catch (e: Throwable) {
        removeCallbacks(timeout)
        return null
    }
}

/**
 * Runs disconnectWifi inside post and passes its result, which may be null, to the callback.
 */
fun Context.disconnectWifiAsync(callback: ((state: Boolean?) -> Unit)? = null, timeout: Runnable? = null) {
    post {
        val r = disconnectWifi(timeout)
        callback?.invoke(r)
    }
}

/**
 * From Android Q the settings panel is opened instead of calling setWifiEnabled, and true is
 * returned whatever the user chooses; before Q the result of setWifiEnabled is returned. Also
 * returns true when Wi-Fi is not reported as off, and null if anything throws.
 */
fun Context.enableWifi(timeout: Runnable?): Boolean? {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getWifiManager(this)?.isWifiEnabled == false) {
                postTimeout(timeout, 500)
                @Suppress("SpellCheckingInspection")
                startActivity(Intent(Settings.Panel.ACTION_WIFI))
                removeCallbacks(timeout)
            }
            true
        } else {
            if (getWifiManager(this)?.isWifiEnabled == false) {
                postTimeout(timeout, 500)
                val r = getWifiManager(this)?.setWifiEnabled(true)
                removeCallbacks(timeout)
                r
            } else true
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

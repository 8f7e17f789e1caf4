package logging

import android.util.Log
import ly.count.android.sdk.Countly

/**
 * The app's log. Every line goes to logcat; a line marked remote is also kept as a Countly crash
 * breadcrumb, and a remote error is recorded as a handled exception, once Countly is initialized.
 */
object Logger {

    private const val TAG = "Me-Logger"

    @Volatile
    private var lastMessage: String? = null

    fun log(tag: String, msg: String, t: Throwable? = null) {
        if (t == null) Log.d(tag, msg) else Log.d(tag, msg, t)
    }

    fun log(tag: String, msg: String, remote: Boolean) = debug(tag, msg, remote)

    fun debug(tag: String, msg: String, remote: Boolean = false) {
        Log.d(tag, msg)
        if (remote) breadcrumb("$tag: $msg")
    }

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun error(tag: String, msg: String, t: Throwable?, remote: Boolean = false) {
        Log.e(tag, msg, t)
        if (remote) {
            breadcrumb("$tag: $msg")
            if (t != null) record(t)
        }
    }

    fun error(tag: String, t: Throwable, remote: Boolean = false) = error(tag, t.toString(), t, remote)

    fun exception(tag: String, t: Throwable, remote: Boolean = false) = error(tag, t.toString(), t, remote)

    fun lastMessage(): String? = lastMessage

    /**
     * Logs the message and keeps it, so a caller can skip logging the same message again.
     */
    fun setLastMessage(msg: String) {
        lastMessage = msg
        Log.i(TAG, msg)
    }

    fun setDeviceInfo(info: String) {
        Log.i(TAG, "device: $info")
    }

    private fun breadcrumb(line: String) {
        if (Countly.sharedInstance().isInitialized) Countly.sharedInstance().crashes().addCrashBreadcrumb(line)
    }

    private fun record(t: Throwable) {
        if (Countly.sharedInstance().isInitialized) Countly.sharedInstance().crashes().recordHandledException(t)
    }
}

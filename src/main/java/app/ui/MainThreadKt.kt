package app.ui

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

/**
 * Bound to the main looper, so every post here runs on the UI thread.
 */
private val handler = Handler(Looper.getMainLooper())

/**
 * Removes only this exact Runnable instance. Lambdas wrapped by runOnMain or runOnMainDelayed
 * cannot be matched.
 */
fun cancelMain(runnable: Runnable?) {
    if (runnable != null) {
        handler.removeCallbacks(runnable)
    }
}

fun runInBackgroundAfter(time: Int, func: () -> Unit) {
    runInBackgroundAfter(func, time.toLong())
}

fun runInBackgroundAfter(time: Long, func: () -> Unit) {
    runInBackgroundAfter(func, time)
}

fun runInBackgroundAfter(func: () -> Unit, time: Int) {
    runInBackgroundAfter(func, time.toLong())
}

fun runInBackgroundAfter(func: () -> Unit, time: Long) {
    if (time <= 0) {
        runInBackground(func)
    } else {
        // The delay is timed on the main handler, then a new thread is started.
        runOnMainDelayed({ runInBackground(func) }, time)
    }
}

fun runInBackground(func: () -> Unit) {
    // Every call starts a fresh thread; nothing is pooled.
    thread(block = func)
}

fun runRunnableInBackground(func: Runnable) {
    thread { func.run() }
}

fun runOnMainDelayed(time: Int, func: () -> Unit) {
    runOnMainDelayed(func, time.toLong())
}

fun runOnMainDelayed(time: Long, func: () -> Unit) {
    // A zero or negative delay runs synchronously on the caller's thread, not necessarily main.
    if (time <= 0L) {
        func()
    } else {
        handler.postDelayed({ func() }, time)
    }
}

fun runOnMainDelayed(func: () -> Unit, time: Long) {
    if (time <= 0) {
        func()
    } else {
        handler.postDelayed({ func() }, time)
    }
}

fun postRunnableDelayed(time: Int, runnable: Runnable?) {
    postRunnableDelayed(runnable, time.toLong())
}

fun postRunnableDelayed(runnable: Runnable?, time: Int) {
    postRunnableDelayed(runnable, time.toLong())
}

fun postRunnableDelayed(runnable: Runnable?, time: Long) {
    // A zero or negative delay runs at once on the caller's thread. A null runnable is ignored
    // either way.
    if (time <= 0) {
        runnable?.run()
    } else {
        runnable?.let { handler.postDelayed(it, time) }
    }
}

fun runOnMain(func: () -> Unit) {
    handler.post({ func() })
}

fun postToMain(runnable: Runnable?) {
    if (runnable != null) {
        handler.post(runnable)
    }
}

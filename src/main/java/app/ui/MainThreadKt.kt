/*
 * Schedules work on the main thread through one Handler bound to the main Looper, or on newly
 * started threads. Delayed background work is posted to the main handler and starts its thread
 * only when the delay ends. Most delayed variants run the work at once on the calling thread when
 * the delay is zero or less, instead of posting it. The many alias names route to
 * runOnMainDelayed, postRunnableDelayed, runOnMain or cancelMain. Only Runnables posted as
 * themselves can be cancelled later, because lambdas are wrapped in new Runnables that no caller
 * holds.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

/**
 * Created when the file is first loaded; getMainLooper works from any thread.
 */
private val handler = Handler(Looper.getMainLooper())

fun cancelMain(runnable: Runnable?) {
    if (runnable != null) {
        // This removes only pending posts of this exact Runnable instance.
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
    // With no delay, the thread starts at once and the main thread is not involved.
    if (time <= 0) {
        runInBackground(func)
    } else {
        // The delay is timed by the main looper, so a busy main thread postpones the start of the
        // background work.
        runOnMainDelayed({ runInBackground(func) }, time)
    }
}

fun runInBackground(func: () -> Unit) {
    // Each call starts a new thread; there is no pool.
    thread(block = func)
}

fun runRunnableInBackground(func: Runnable) {
    thread { func.run() }
}

fun runOnMainDelayed(time: Int, func: () -> Unit) {
    runOnMainDelayed(func, time.toLong())
}

fun runOnMainDelayed(time: Long, func: () -> Unit) {
    if (time <= 0L) {
        // This runs on the caller's thread, which need not be main.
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
    if (time <= 0) {
        // As above, a zero or negative delay runs on the caller's thread.
        runnable?.run()
    } else {
        runnable?.let { handler.postDelayed(it, time) }
    }
}

fun runOnMain(func: () -> Unit) {
    // This always posts, even from the main thread, so func runs after the current message
    // finishes.
    handler.post({ func() })
}

fun postToMain(runnable: Runnable?) {
    if (runnable != null) {
        handler.post(runnable)
    }
}

/** Runs func on the main thread after delay ms; a zero or negative delay runs it at once. */
fun runDelayed(delay: Number, func: () -> Unit) = runOnMainDelayed(delay.toLong(), func)

/**
 * The receiver is the delay in ms, as in 300.runDelayed { ... }.
 */
fun Int.runDelayed(func: () -> Unit) = runDelayed(this, func)

fun runAfter(delay: Number, func: () -> Unit) = runDelayed(delay, func)

fun runOnUiDelayed(delay: Number, func: () -> Unit) = runDelayed(delay, func)

fun runOnMainThreadDelayed(delay: Number, func: () -> Unit) = runDelayed(delay, func)

fun scheduleDelayed(delay: Number, func: () -> Unit) = runDelayed(delay, func)

fun postDelayedAction(delay: Number, func: () -> Unit) = runDelayed(delay, func)

fun postDelayed(delay: Number, func: () -> Unit) = runDelayed(delay, func)

/** Posts the runnable itself, so that removeCallbacks(runnable) can still take it back. */
fun postDelayed(delay: Number, runnable: Runnable) = postRunnableDelayed(runnable, delay.toLong())

fun postDelayed(runnable: Runnable, delay: Number) = postRunnableDelayed(runnable, delay.toLong())

fun postOnUiDelayed(runnable: Runnable, delay: Number) = postRunnableDelayed(runnable, delay.toLong())

fun removeCallbacks(runnable: Runnable?) = cancelMain(runnable)

fun cancelOnUi(runnable: Runnable?) = cancelMain(runnable)

fun runOnMainThread(func: () -> Unit) = runOnMain(func)

fun runOnUi(func: () -> Unit) = runOnMain(func)

fun postOnMainThread(func: () -> Unit) = runOnMain(func)

fun runOnBackgroundDelayed(delay: Number, func: () -> Unit) = runInBackgroundAfter(func, delay.toLong())

fun postDelayed(func: () -> Unit, delay: Number) = runDelayed(delay, func)

fun post(func: () -> Unit) = runOnMain(func)

/** Arms a timeout runnable; removeCallbacks(timeout) disarms it. */
fun postTimeout(timeout: Runnable?, delay: Number) = postRunnableDelayed(timeout, delay.toLong())

/*
 * Turns a downward drag into a refresh, but only when the drag begins while no child can scroll
 * further up. onInterceptTouchEvent takes the gesture from the content once the finger passes the
 * touch slop. onTouchEvent then moves the spinner with the finger, and a release past the
 * threshold calls startRefreshing. Both touch handlers share downY and dragging. isRefreshing
 * makes them ignore touches until finishRefreshing runs, whether the owner calls it, the timeout
 * fires or the listener throws.
 */
package ir.midenor.pullrefreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Pull to refresh: dragging the content down from its top past a threshold shows a spinner and
 * calls the refresh listener; finishRefreshing() hides the spinner again.
 */
class PullRefreshLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * When true a refresh that nobody finishes ends by itself after timeoutMs.
     */
    var timeoutEnabled = false
    /**
     * Read only in startRefreshing, in milliseconds.
     */
    var timeoutMs = 5000L

    var isRefreshing = false
        private set

    private var onRefresh: (() -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val density = resources.displayMetrics.density
    private val spinnerSize = (36 * density).toInt()
    /**
     * Distance to pull, in pixels; at density 2 it is 144 px, against a 72 px spinner.
     */
    private val threshold = 72 * density
    private var downY = 0f
    private var dragging = false
    private val spinner = ProgressBar(context).apply { visibility = View.GONE }
    private val timeoutRunnable = Runnable { finishRefreshing() }

    fun setOnRefreshListener(listener: () -> Unit) {
        onRefresh = listener
    }

    /**
     * Gets what the refresh listener throws.
     */
    fun setOnErrorListener(listener: (Throwable) -> Unit) {
        onError = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Added after the inflated children, so it draws over them.
        addView(spinner, LayoutParams(spinnerSize, spinnerSize, android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.TOP))
    }

    private fun contentCanScrollUp(): Boolean =
        (0 until childCount).map { getChildAt(it) }.any { it !== spinner && it.canScrollVertically(-1) }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || isRefreshing || contentCanScrollUp()) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = ev.y; dragging = false }
            // Only a downward move past the slop takes the gesture; upward moves stay with the
            // child.
            MotionEvent.ACTION_MOVE -> if (ev.y - downY > touchSlop) dragging = true
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || isRefreshing) return false
        val pulled = ev.y - downY
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            // Moves the spinner with the finger: at density 2 a 100 px pull places it at 100 - 72
            // = 28 px, and any pull beyond 144 px stops it at 72 px.
            MotionEvent.ACTION_MOVE -> showSpinnerAt(pulled.coerceIn(0f, threshold) - spinnerSize)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // A cancelled gesture never refreshes, however far it got.
                if (ev.actionMasked == MotionEvent.ACTION_UP && pulled >= threshold) startRefreshing()
                else spinner.visibility = View.GONE
            }
        }
        return true
    }

    private fun showSpinnerAt(y: Float) {
        spinner.visibility = View.VISIBLE
        spinner.translationY = y
    }

    private fun startRefreshing() {
        isRefreshing = true
        // Rests halfway down the threshold: at density 2 that is 72 - 36 = 36 px.
        showSpinnerAt(threshold / 2 - spinnerSize / 2)
        removeCallbacks(timeoutRunnable)
        if (timeoutEnabled) postDelayed(timeoutRunnable, timeoutMs)
        try {
            onRefresh?.invoke()
        } catch (t: Throwable) {
            // Ends the refresh before the error listener runs, so the listener sees isRefreshing
            // false and a new pull can start.
            finishRefreshing()
            onError?.invoke(t)
        }
    }

    fun finishRefreshing() {
        removeCallbacks(timeoutRunnable)
        isRefreshing = false
        spinner.visibility = View.GONE
    }
}

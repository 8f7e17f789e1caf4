// Stand-in for the pattern lock view library (com.itsxtt.patternlock, not served by any
// registry): a 3 x 3 grid of dots that the user joins with a finger; the cells passed through,
// numbered 0..8 row by row, go to the listener.
package com.itsxtt.patternlock

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min

/**
 * This stub reads nothing from attrs, so the grid is always 3 x 3 with fixed colors and sizes. The
 * library takes its rows, columns and colors from the layout's plv_ attributes.
 */
class PatternLockView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnPatternListener {
        fun onStarted() {}
        fun onProgress(ids: ArrayList<Int>) {}

        /**
         * Returns whether the pattern is right; a wrong one stays drawn in red until reset().
         */
        fun onComplete(ids: ArrayList<Int>): Boolean
    }

    private var listener: OnPatternListener? = null
    private val ids = ArrayList<Int>()
    private var error = false
    private var fingerX = -1f
    private var fingerY = -1f
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 6 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }

    fun setOnPatternListener(listener: OnPatternListener) {
        this.listener = listener
    }

    fun reset() {
        ids.clear()
        error = false
        fingerX = -1f
        invalidate()
    }

    private val cellSize get() = min(width, height) / 3f
    private fun centerX(id: Int) = (width - cellSize * 3) / 2 + cellSize * (id % 3 + 0.5f)
    private fun centerY(id: Int) = (height - cellSize * 3) / 2 + cellSize * (id / 3 + 0.5f)

    private fun cellAt(x: Float, y: Float): Int? =
        (0 until 9).firstOrNull { hypot(x - centerX(it), y - centerY(it)) < cellSize / 3 }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                listener?.onStarted()
                addCell(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> addCell(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                fingerX = -1f
                if (ids.isNotEmpty()) error = listener?.onComplete(ArrayList(ids)) == false
            }
            MotionEvent.ACTION_CANCEL -> reset()
        }
        invalidate()
        return true
    }

    private fun addCell(x: Float, y: Float) {
        fingerX = x
        fingerY = y
        val cell = cellAt(x, y) ?: return
        if (cell in ids) return
        ids.add(cell)
        listener?.onProgress(ArrayList(ids))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val color = if (error) Color.RED else Color.parseColor("#1E88E5")
        selectedPaint.color = color
        linePaint.color = color
        for (i in 1 until ids.size)
            canvas.drawLine(centerX(ids[i - 1]), centerY(ids[i - 1]), centerX(ids[i]), centerY(ids[i]), linePaint)
        if (ids.isNotEmpty() && fingerX >= 0)
            canvas.drawLine(centerX(ids.last()), centerY(ids.last()), fingerX, fingerY, linePaint)
        for (i in 0 until 9)
            canvas.drawCircle(centerX(i), centerY(i), cellSize / 8, if (i in ids) selectedPaint else dotPaint)
    }
}

// Stand-in for the chart library's line chart (com.github.mikephil.charting, not served by any
// registry): draws the data sets' lines, fills, axes and grid on a Canvas; a touch highlights the
// nearest point and shows the marker there; pinching zooms and dragging pans along x.
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs), LineDataProvider {

    /**
     * The description and legend are never drawn, while the library draws both by default.
     */
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    /**
     * axisRight is never drawn or used for the y scale here; in the library the right axis is
     * enabled and drawn by default.
     */
    val axisRight = YAxis()
    var marker: MarkerView? = null
    var isDragEnabled = true

    override var data: LineData? = null
        set(value) {
            field = value
            highlighted = null
            invalidate()
        }

    private var touchEnabled = true
    private var scaleEnabled = true
    private var drawGridBackground = false
    /**
     * The offsets start at zero, so without setViewPortOffsets the plot fills the whole view and
     * the axis labels fall outside it; the library works out room for its labels itself.
     */
    private val offsets = FloatArray(4)
    private val content = RectF()
    private var xMin = 0f
    private var xMax = 0f
    private var phaseX = 1f
    private var scale = 1f
    private var shiftX = 0f
    private var lastX = 0f
    private var highlighted: Highlight? = null
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val fillPath = Path()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val old = scale
            scale = (scale * detector.scaleFactor).coerceIn(1f, 20f)
            // The point under the fingers stays where it is.
            val focus = detector.focusX - content.left
            shiftX = clampShift(focus - (focus - shiftX) * scale / old)
            invalidate()
            return true
        }
    })

    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }

    fun setScaleEnabled(enabled: Boolean) { scaleEnabled = enabled }

    // Zooming is along x only here, so there is no mode that scales both axes together.
    @Suppress("UNUSED_PARAMETER")
    fun setPinchZoom(enabled: Boolean) {}

    fun setDrawGridBackground(enabled: Boolean) { drawGridBackground = enabled }

    /**
     * Fixed room in pixels between the view's edges and the plotted area, for the axis labels.
     */
    fun setViewPortOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        floatArrayOf(left, top, right, bottom).copyInto(offsets)
        invalidate()
    }

    fun fitScreen() {
        scale = 1f
        shiftX = 0f
        invalidate()
    }

    /**
     * Draws the lines in from left to right over the given time.
     */
    fun animateX(durationMillis: Int) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillis.toLong()
            addUpdateListener { phaseX = it.animatedValue as Float; invalidate() }
        }.start()
    }

    fun isEmpty(): Boolean = data?.dataSets?.all { it.entries.isEmpty() } ?: true

    private fun xPx(x: Float) = content.left + shiftX + (x - xMin) / max(xMax - xMin, 1e-6f) * content.width() * scale
    private fun xValue(px: Float) = xMin + (px - content.left - shiftX) / (content.width() * scale) * (xMax - xMin)
    private fun yPx(y: Float) =
        content.bottom - (y - axisLeft.axisMinimum) / max(axisLeft.axisMaximum - axisLeft.axisMinimum, 1e-6f) * content.height()
    private fun clampShift(shift: Float) = shift.coerceIn(-content.width() * (scale - 1), 0f)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With null or empty data nothing is drawn, where the library shows its no-data text.
        val sets = data?.dataSets ?: return
        if (isEmpty()) return
        content.set(offsets[0], offsets[1], width - offsets[2], height - offsets[3])
        val all = sets.flatMap { it.entries }
        xMin = all.minOf { it.x }
        xMax = all.maxOf { it.x }
        // Unless it is set, the y range is the data's exact minimum and maximum, with none of the
        // 10% space that the library adds above and below by default.
        axisLeft.calculate(all.minOf { it.y }, all.maxOf { it.y })
        if (drawGridBackground) {
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(240, 240, 240)
            canvas.drawRect(content, paint)
        }
        if (axisLeft.isEnabled) drawYAxis(canvas)
        if (xAxis.isEnabled) drawXAxis(canvas)
        canvas.save()
        canvas.clipRect(content)
        sets.forEach { drawDataSet(canvas, it) }
        drawHighlight(canvas)
        canvas.restore()
        highlighted?.let { marker?.draw(canvas, xPx(it.x), yPx(it.y)) }
    }

    private fun useAxisText(axis: AxisBase, align: Paint.Align) {
        textPaint.color = axis.textColor
        textPaint.textSize = axis.textSizeSp * resources.displayMetrics.scaledDensity
        textPaint.typeface = axis.typeface
        textPaint.textAlign = align
    }

    private fun line(canvas: Canvas, axis: AxisBase, color: Int, dashed: Boolean, x1: Float, y1: Float, x2: Float, y2: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        paint.color = color
        paint.pathEffect = axis.gridDash?.takeIf { dashed }?.let { DashPathEffect(floatArrayOf(it[0] * density, it[1] * density), it[2]) }
        path.reset()
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
        canvas.drawPath(path, paint)
        paint.pathEffect = null
    }

    private fun drawYAxis(canvas: Canvas) {
        useAxisText(axisLeft, Paint.Align.RIGHT)
        for (value in axisLeft.labelValues(axisLeft.axisMinimum, axisLeft.axisMaximum)) {
            val y = yPx(value)
            if (axisLeft.isDrawGridLines) line(canvas, axisLeft, axisLeft.gridColor, true, content.left, y, content.right, y)
            canvas.drawText(axisLeft.format(value), content.left - 4 * density, y + textPaint.textSize / 3, textPaint)
        }
        if (axisLeft.isDrawAxisLine)
            line(canvas, axisLeft, axisLeft.axisLineColor, false, content.left, content.top, content.left, content.bottom)
    }

    private fun drawXAxis(canvas: Canvas) {
        useAxisText(xAxis, Paint.Align.CENTER)
        val labelY = content.bottom + textPaint.textSize * 1.5f
        for (value in xAxis.labelValues(max(xMin, xValue(content.left)), min(xMax, xValue(content.right)))) {
            val x = xPx(value)
            if (xAxis.isDrawGridLines) line(canvas, xAxis, xAxis.gridColor, true, x, content.top, x, content.bottom)
            canvas.save()
            canvas.rotate(xAxis.labelRotationAngle, x, labelY)
            canvas.drawText(xAxis.format(value), x, labelY, textPaint)
            canvas.restore()
        }
        if (xAxis.isDrawAxisLine)
            line(canvas, xAxis, xAxis.axisLineColor, false, content.left, content.bottom, content.right, content.bottom)
    }

    private fun drawDataSet(canvas: Canvas, set: ILineDataSet) {
        val shown = set.entries.take(ceil(set.entries.size * phaseX).toInt())
        if (shown.isEmpty()) return
        path.reset()
        path.moveTo(xPx(shown[0].x), yPx(shown[0].y))
        for (i in 1 until shown.size) {
            val prev = shown[i - 1]
            val cur = shown[i]
            if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
                // Control points follow the neighbours' slope, scaled by the intensity.
                val before = shown[max(i - 2, 0)]
                val next = shown[min(i + 1, shown.lastIndex)]
                val k = set.cubicIntensity
                path.cubicTo(
                    xPx(prev.x) + (xPx(cur.x) - xPx(before.x)) * k, yPx(prev.y) + (yPx(cur.y) - yPx(before.y)) * k,
                    xPx(cur.x) - (xPx(next.x) - xPx(prev.x)) * k, yPx(cur.y) - (yPx(next.y) - yPx(prev.y)) * k,
                    xPx(cur.x), yPx(cur.y)
                )
            } else {
                path.lineTo(xPx(cur.x), yPx(cur.y))
            }
        }
        if (set.isDrawFilled) {
            val fillY = yPx(set.fillFormatter?.getFillLinePosition(set, this) ?: axisLeft.axisMinimum)
            fillPath.set(path)
            fillPath.lineTo(xPx(shown.last().x), fillY)
            fillPath.lineTo(xPx(shown[0].x), fillY)
            fillPath.close()
            paint.style = Paint.Style.FILL
            paint.color = set.fillColor
            paint.alpha = set.fillAlpha
            canvas.drawPath(fillPath, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.color = set.color
        paint.strokeWidth = set.lineWidth * density
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        // Circles take the line's colour and have no hole, unlike the library's defaults, which
        // use a separate circle colour and draw a hole.
        if (set.isDrawCircles) shown.forEach { canvas.drawCircle(xPx(it.x), yPx(it.y), 4 * density, paint) }
        if (set.isDrawValues) {
            textPaint.color = set.color
            textPaint.textAlign = Paint.Align.CENTER
            shown.forEach { canvas.drawText(it.y.toString(), xPx(it.x), yPx(it.y) - 6 * density, textPaint) }
        }
    }

    private fun drawHighlight(canvas: Canvas) {
        val h = highlighted ?: return
        val set = data?.dataSets?.getOrNull(h.dataSetIndex) ?: return
        paint.style = Paint.Style.STROKE
        paint.color = set.highLightColor
        paint.strokeWidth = density
        if (set.isVerticalHighlightIndicatorEnabled) canvas.drawLine(xPx(h.x), content.top, xPx(h.x), content.bottom, paint)
        if (set.isHorizontalHighlightIndicatorEnabled) canvas.drawLine(content.left, yPx(h.y), content.right, yPx(h.y), paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled || isEmpty()) return false
        if (scaleEnabled) scaleDetector.onTouchEvent(event)
        if (event.pointerCount > 1 || scaleDetector.isInProgress) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = event.x
                highlightAt(event.x)
            }
            MotionEvent.ACTION_MOVE ->
                if (isDragEnabled && scale > 1f) {
                    shiftX = clampShift(shiftX + event.x - lastX)
                    lastX = event.x
                    invalidate()
                } else {
                    highlightAt(event.x)
                }
        }
        return true
    }

    private fun highlightAt(px: Float) {
        val x = xValue(px)
        var best: Pair<Int, Entry>? = null
        data?.dataSets?.forEachIndexed { index, set ->
            val near = set.entries.minByOrNull { abs(it.x - x) } ?: return@forEachIndexed
            if (best == null || abs(near.x - x) < abs(best!!.second.x - x)) best = index to near
        }
        val (index, entry) = best ?: return
        highlighted = Highlight(entry.x, entry.y, index).also { marker?.refreshContent(entry, it) }
        invalidate()
    }
}

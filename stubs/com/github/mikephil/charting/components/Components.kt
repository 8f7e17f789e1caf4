// Stand-in for the chart library's components (com.github.mikephil.charting, not served by any
// registry): axes, description, legend and the marker shown over a touched point.
package com.github.mikephil.charting.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import kotlin.math.ceil
import kotlin.math.max

open class ComponentBase {
    var isEnabled = true
    var typeface: Typeface? = null
    var textColor = Color.BLACK; private set
    var textSizeSp = 10f; private set

    fun setTextColor(color: Int) { textColor = color }
    fun setTextSize(sizeSp: Float) { textSizeSp = sizeSp }
}

class Description : ComponentBase()

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    var valueFormatter: ValueFormatter? = null
    var gridColor = Color.GRAY; private set
    var axisLineColor = Color.GRAY; private set
    var isDrawAxisLine = true; private set
    var isDrawGridLines = true; private set
    var gridDash: FloatArray? = null; private set
    var labelCount = 6; private set
    var granularity = 1f; private set
    var isGranularityEnabled = false; private set
    private var customMinimum: Float? = null
    private var customMaximum: Float? = null

    /**
     * The range the axis shows: the one set, else the data's (see calculate).
     */
    var axisMinimum = 0f; private set
    var axisMaximum = 0f; private set

    fun setGridColor(color: Int) { gridColor = color }
    fun setAxisLineColor(color: Int) { axisLineColor = color }
    fun setDrawAxisLine(enabled: Boolean) { isDrawAxisLine = enabled }
    fun enableGridDashedLine(lineLength: Float, spaceLength: Float, phase: Float) { gridDash = floatArrayOf(lineLength, spaceLength, phase) }
    /**
     * force is ignored, so labels are always evenly spaced from min to max; the library rounds the
     * step to a readable interval unless force is set.
     */
    fun setLabelCount(count: Int, force: Boolean) { labelCount = count.coerceIn(2, 25) }
    fun setGranularity(granularity: Float) { this.granularity = granularity }
    fun setGranularityEnabled(enabled: Boolean) { isGranularityEnabled = enabled }
    fun setAxisMinimum(min: Float) { customMinimum = min; axisMinimum = min }
    fun setAxisMaximum(max: Float) { customMaximum = max; axisMaximum = max }

    fun calculate(dataMin: Float, dataMax: Float) {
        axisMinimum = customMinimum ?: dataMin
        axisMaximum = customMaximum ?: dataMax
    }

    /**
     * Label values from min to max: labelCount of them, spaced at least a granularity apart when
     * that is on.
     */
    fun labelValues(min: Float, max: Float): List<Float> {
        if (max <= min) return listOf(min)
        var step = (max - min) / (labelCount - 1)
        if (isGranularityEnabled) step = max(granularity, ceil(step / granularity) * granularity)
        return generateSequence(min) { it + step }.takeWhile { it <= max + step / 1000 }.toList()
    }

    /**
     * Without a valueFormatter a label is the float's toString, for example 16.0, while the
     * library falls back to its default formatter.
     */
    fun format(value: Float): String = valueFormatter?.getFormattedValue(value) ?: value.toString()
}

class XAxis : AxisBase() {
    enum class XAxisPosition { BOTTOM }

    /**
     * Defaults to BOTTOM, and LineChart draws x labels below the plot whatever this holds; in the
     * library the default is TOP.
     */
    var position = XAxisPosition.BOTTOM
    var labelRotationAngle = 0f; private set

    fun setLabelRotationAngle(angle: Float) { labelRotationAngle = angle }
}

class YAxis : AxisBase() {
    enum class YAxisLabelPosition { OUTSIDE_CHART }

    var labelPosition = YAxisLabelPosition.OUTSIDE_CHART; private set

    fun setPosition(position: YAxisLabelPosition) { labelPosition = position }
}

/**
 * A layout drawn over the chart at the touched point; refreshContent fills and sizes it.
 */
open class MarkerView(context: Context?, layoutResource: Int) : RelativeLayout(context) {

    var chartView: LineChart? = null

    init {
        LayoutInflater.from(context).inflate(layoutResource, this, true)
    }

    open fun refreshContent(e: Entry, highlight: Highlight) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        layout(0, 0, measuredWidth, measuredHeight)
    }

    open fun getOffset(): MPPointF = MPPointF(0f, 0f)

    /**
     * Draws at the point plus the offset, kept inside the chart.
     */
    fun draw(canvas: Canvas, posX: Float, posY: Float) {
        val chart: View? = chartView
        var x = posX + getOffset().x
        var y = posY + getOffset().y
        if (chart != null) {
            x = x.coerceIn(0f, max(0f, (chart.width - width).toFloat()))
            y = y.coerceIn(0f, max(0f, (chart.height - height).toFloat()))
        }
        canvas.save()
        canvas.translate(x, y)
        draw(canvas)
        canvas.restore()
    }
}

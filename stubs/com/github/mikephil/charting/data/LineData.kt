// Stand-in for the chart library's line data (com.github.mikephil.charting, not served by any
// registry): the points and the style of each line.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

open class Entry(var x: Float, var y: Float)

class LineData(val dataSets: List<ILineDataSet>)

class LineDataSet(override val entries: List<Entry>, val label: String) : ILineDataSet {

    enum class Mode { LINEAR, CUBIC_BEZIER }

    override var mode = Mode.LINEAR
    /**
     * Null in this stub, while the library starts with its DefaultFillFormatter and falls back to
     * it when given null.
     */
    override var fillFormatter: IFillFormatter? = null

    override var color = Color.rgb(140, 234, 255); private set
    override var lineWidth = 1f; private set
    override var cubicIntensity = 0.2f; private set
    override var isDrawFilled = false; private set
    override var fillColor = Color.rgb(140, 234, 255); private set
    override var fillAlpha = 85; private set
    override var isDrawCircles = true; private set
    override var isDrawValues = true; private set
    override var highLightColor = Color.rgb(255, 187, 115); private set
    override var isHorizontalHighlightIndicatorEnabled = true; private set
    override var isVerticalHighlightIndicatorEnabled = true; private set

    fun setColor(color: Int) { this.color = color }
    /**
     * The library clamps the width to 0..10 dp and stores it in pixels; this stub keeps the dp
     * value as given.
     */
    fun setLineWidth(widthDp: Float) { lineWidth = widthDp }
    fun setCubicIntensity(intensity: Float) { cubicIntensity = intensity.coerceIn(0.05f, 1f) }
    fun setDrawFilled(filled: Boolean) { isDrawFilled = filled }
    fun setFillColor(color: Int) { fillColor = color }
    fun setFillAlpha(alpha: Int) { fillAlpha = alpha }
    fun setDrawCircles(enabled: Boolean) { isDrawCircles = enabled }
    fun setDrawValues(enabled: Boolean) { isDrawValues = enabled }
    fun setHighLightColor(color: Int) { highLightColor = color }
    fun setDrawHorizontalHighlightIndicator(enabled: Boolean) { isHorizontalHighlightIndicatorEnabled = enabled }
    fun setDrawVerticalHighlightIndicator(enabled: Boolean) { isVerticalHighlightIndicatorEnabled = enabled }
}

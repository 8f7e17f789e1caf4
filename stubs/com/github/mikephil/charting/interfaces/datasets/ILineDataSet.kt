// Stand-in for the chart library's line data-set interface (com.github.mikephil.charting): what
// the chart reads to draw a line.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter

interface ILineDataSet {
    val entries: List<Entry>
    val mode: LineDataSet.Mode
    val fillFormatter: IFillFormatter?
    val color: Int
    val lineWidth: Float
    val cubicIntensity: Float
    val isDrawFilled: Boolean
    val fillColor: Int
    val fillAlpha: Int
    val isDrawCircles: Boolean
    val isDrawValues: Boolean
    val highLightColor: Int
    val isHorizontalHighlightIndicatorEnabled: Boolean
    val isVerticalHighlightIndicatorEnabled: Boolean
}

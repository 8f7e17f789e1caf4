// Stand-in for the chart library's formatters (com.github.mikephil.charting): axis labels and the
// level a line's fill reaches down to.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}

fun interface IFillFormatter {
    fun getFillLinePosition(dataSet: ILineDataSet, dataProvider: LineDataProvider): Float
}

// Stand-in for the chart library's line data provider (com.github.mikephil.charting): the chart
// as a fill formatter sees it.
package com.github.mikephil.charting.interfaces.dataprovider

import com.github.mikephil.charting.data.LineData

interface LineDataProvider {
    val data: LineData?
}

// Stand-in for the chart library's highlight (com.github.mikephil.charting): the touched point.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)

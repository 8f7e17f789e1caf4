// Stand-in for the chart library's point (com.github.mikephil.charting).
package com.github.mikephil.charting.utils

class MPPointF(val x: Float, val y: Float)

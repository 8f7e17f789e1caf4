/*
 * Extends the fill contract for plain Entry data. It adds circle styling (radius, a color per
 * index, a count, and a hole's toggle, radius and color), a Mode, a FillFormatter, a filled
 * toggle, and a line width and dash effect for values.
 */
package app.chart.dataset;

import android.graphics.DashPathEffect;

import data.Entry;
import data.LineDataSet.Mode;
import formatter.FillFormatter;

public interface ChartDataSetWithStyle extends ChartDataSetWithFill<Entry> {

    float getCircleRadius();

    Mode getMode();

    int getCircleColor(int bundleIndex);

    int getCircleCount();

    FillFormatter getFillFormatter();

    boolean isDrawCircles();

    float getCircleHoleRadius();

    boolean isDrawFilled();

    boolean isDrawCircleHole();

    int getCircleHoleColor();

    float getLineWidthValue();

    DashPathEffect getDashPathEffectValue();
}

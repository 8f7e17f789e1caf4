/*
 * Adds line settings to the indexed dataset contract: a draw toggle, a dashed flag, a dash effect
 * and a line height.
 */
package app.chart.dataset;

import android.graphics.DashPathEffect;

import data.Entry;

public interface ChartDataSetWithLines<T extends Entry> extends ChartDataSetWithIndex<T> {
    DashPathEffect getDashPathEffectLine();

    boolean isDrawLines();

    boolean isDashedLine();

    float getLineHeight();
}

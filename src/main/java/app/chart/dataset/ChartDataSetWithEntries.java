/*
 * Extends the indexed dataset contract for BarEntry data with stack size, stack labels, and
 * border, shadow and highlight settings.
 */
package app.chart.dataset;

import data.BarEntry;

public interface ChartDataSetWithEntries extends ChartDataSetWithIndex<BarEntry> {

    int getStackSize();

    int getBarBorderColor();

    int getHighLightColor();

    boolean isStacked();

    String[] getStackLabels();

    int getBarShadowColor();

    float getBarBorderWidth();
}

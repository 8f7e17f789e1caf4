/*
 * Fixes the line contract to plain Entry data and adds a step count and a step index.
 */
package app.chart.dataset;

import data.Entry;

public interface ChartDataSetWithSteps extends ChartDataSetWithLines<Entry> {
    int getStepCount();

    int getStepIndex();
}

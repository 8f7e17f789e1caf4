/*
 * Adds an ordinal number to the base dataset contract for any entry type.
 */
package app.chart.dataset;

import data.Entry;

public interface ChartDataSetWithIndex<T extends Entry> extends ChartDataSet<T> {

    int getOrdinalNumber();
}

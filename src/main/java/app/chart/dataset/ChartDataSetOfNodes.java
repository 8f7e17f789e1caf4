/*
 * Narrows the generic dataset contract to CandleEntry entries and adds no methods.
 */
package app.chart.dataset;

import data.CandleEntry;

public interface ChartDataSetOfNodes extends ChartDataSet<CandleEntry> {
}

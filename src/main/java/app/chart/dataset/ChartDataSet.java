/*
 * Declares what a chart dataset holding entries of type T exposes: its entries, looked up by index
 * or by x value, and its y bounds, colors, value text styling and formatter, legend form, dash
 * effects, line widths, axis dependency, visibility and highlights. It also has two setters:
 * setRange takes a start and end, and setValueFormatter installs a formatter.
 */
package app.chart.dataset;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import components.Legend.LegendForm;
import components.YAxis.AxisDependency;
import data.Entries.Rounding;
import data.Entry;
import formatter.ValueFormatter;
import highlight.Highlight;
import util.MPPointF;

import java.util.List;

public interface ChartDataSet<T extends Entry> {

    float getYMin();

    int indexOfEntry(T e);

    int getColorForIndex(int index);

    Typeface getTypeface();

    boolean isDrawValues();

    int getValueTextColor(int index);

    List<Integer> getColors();

    void setRange(float start, float end);

    /**
     * This overload takes a Rounding as well as the x value and closestToY. The two-argument
     * getEntryForXValue further down takes no Rounding.
     */
    T getEntryForXValue(
            float xValue,
            float closestToY,
            Rounding rounding
    );

    List<T> getEntriesForXValue(float xValue);

    List<Highlight> getHighlights();

    float getYMax();

    boolean isHighlightEnabled();

    void setValueFormatter(ValueFormatter f);

    AxisDependency getAxisDependency();

    int getEntryCount();

    MPPointF getIconsOffset();

    float getValueTextSize();

    int getColor();

    float getFormSize();

    boolean isVisibleInLegend();

    DashPathEffect getDashPathEffect();

    Highlight getHighlight(int index);

    boolean isVisible();

    T getEntryForXValue(
            float xValue,
            float closestToY
    );

    boolean isDashed();

    LegendForm getForm();

    String getLabel();

    float getFormLineWidth();

    Highlight getHighlight();

    float getLineWidth();

    ValueFormatter getValueFormatter();

    float getHighlightLineWidth();

    T getEntryForIndex(int index);
}

/*
 * Adds an icon toggle and fill settings to the line dataset contract: fill color, alpha, fill line
 * width and drawable.
 */
package app.chart.dataset;

import android.graphics.drawable.Drawable;

import data.Entry;

public interface ChartDataSetWithFill<T extends Entry> extends ChartDataSetWithLines<T>{
    boolean isDrawIcons();

    // FILLING
    int getFillColor();

    int getFillAlpha();

    float getFillLineWidth();

    Drawable getFillDrawable();
}

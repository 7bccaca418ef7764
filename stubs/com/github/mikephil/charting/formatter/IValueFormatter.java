/*
 * Stand-in for MPAndroidChart 3.0.x's IValueFormatter: the chart library is not served. The
 * stand-in chart draws no values, so it never calls it.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}

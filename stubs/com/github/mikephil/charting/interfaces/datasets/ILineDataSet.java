/*
 * Stand-in for MPAndroidChart 3.0.x's ILineDataSet: the chart library is not served. What the
 * stand-in chart reads of a data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    float getLineWidth();
}

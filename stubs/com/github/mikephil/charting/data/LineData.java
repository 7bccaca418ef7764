/*
 * Stand-in for MPAndroidChart 3.0.x's LineData: the chart library is not served. It keeps the
 * data sets it is given, in order.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

    private final List<ILineDataSet> data_sets;

    public LineData(List<ILineDataSet> dataSets) {
        data_sets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return data_sets;
    }
}

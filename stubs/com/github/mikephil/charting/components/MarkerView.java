/*
 * Stand-in for MPAndroidChart 3.0.x's MarkerView: the chart library is not served. A
 * RelativeLayout that holds the given layout and the chart it belongs to; the stand-in chart
 * draws no markers.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;

public class MarkerView extends RelativeLayout {

    private LineChart chart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(LineChart chart) {
        this.chart = chart;
    }
}

/*
 * Stand-in for MPAndroidChart 3.0.x's LineDataSet: the chart library is not served. It keeps its
 * entries, line colour and width, which the stand-in chart draws; the other look settings
 * are accepted and not used.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Holds entries, colour and line width for the chart to draw; the other setters do nothing.
 */
public class LineDataSet implements ILineDataSet {

    private final List<Entry> entries;
    private int color = 0xFF000000;
    private float line_width = 1f;

    /**
     * The label is ignored, unlike the library, which keeps it.
     */
    public LineDataSet(List<Entry> yVals, String label) {
        entries = yVals;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return line_width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        line_width = width;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setDrawFilled(boolean filled) {
    }

    public void setFillColor(int color) {
    }

    public void setFillDrawable(Drawable drawable) {
    }

    public void setCircleColor(int color) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setValueTextSize(float size) {
    }

    public void setValueTextColor(int color) {
    }

    public void setValueFormatter(IValueFormatter f) {
    }
}

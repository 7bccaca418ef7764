/*
 * Stand-in for MPAndroidChart 3.0.x's XAxis: the chart library is not served. The stand-in chart
 * draws no axes, so the settings are accepted and not used.
 */
package com.github.mikephil.charting.components;

public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition pos) {
    }

    public void setTextSize(float size) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setGranularity(float granularity) {
    }

    public void setTextColor(int color) {
    }
}

/*
 * Stand-in for MPAndroidChart 3.0.x's YAxis: the chart library is not served. The stand-in chart
 * draws no axes, so the settings are accepted and not used.
 */
package com.github.mikephil.charting.components;

public class YAxis {

    public enum AxisDependency {
        LEFT
    }

    public void setDrawLabels(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawZeroLine(boolean enabled) {
    }

    public void setEnabled(boolean enabled) {
    }
}

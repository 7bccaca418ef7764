/*
 * Stand-in for MPAndroidChart 3.0.x's chart Description: the chart library is not served. The
 * stand-in chart draws no description, so the setting is accepted and not used.
 */
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}

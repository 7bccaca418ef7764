/*
 * Stand-in for MPAndroidChart 3.0.x's ViewPortHandler: the chart library is not served. Only its
 * type is named (in IValueFormatter); it holds nothing.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}

/*
 * Stand-in for MPAndroidChart 3.0.x's Utils: the chart library is not served. Only getSDKInt,
 * the device's API level.
 */
package com.github.mikephil.charting.utils;

import android.os.Build;

public abstract class Utils {

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}

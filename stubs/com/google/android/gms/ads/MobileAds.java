/*
 * Stand-in for the Google Mobile Ads SDK, which this build cannot have: ad services are not
 * rebuilt. Initialising does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}

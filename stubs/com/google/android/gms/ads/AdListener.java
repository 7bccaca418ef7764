/*
 * Stand-in for the Google Mobile Ads SDK's ad listener: ad services are not rebuilt, so the
 * stand-in AdView never calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

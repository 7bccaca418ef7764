/*
 * Stand-in for Google Play services' exception thrown when the Google Play services app is not
 * on the device (PlacePicker.IntentBuilder.build throws it when nothing answers the picker Intent).
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}

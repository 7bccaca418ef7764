/*
 * Stand-in for Google Play services' ConnectionResult (Google Play services is not on the device):
 * the error code of a failed GoogleApiClient connection.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    private final int error_code;

    public ConnectionResult(int error_code) {
        this.error_code = error_code;
    }

    public int getErrorCode() {
        return error_code;
    }
}

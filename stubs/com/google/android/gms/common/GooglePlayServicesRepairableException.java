/*
 * Stand-in for Google Play services' exception thrown when the Google Play services app needs an
 * update. The stand-ins never throw it; callers catch it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}

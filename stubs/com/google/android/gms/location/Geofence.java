/*
 * Stand-in for Google Play services' Geofence: a circle (metres) around a point, named by its
 * request id. Expiry, transition types and loitering delay are taken and not used.
 */
package com.google.android.gms.location;

public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    String request_id;
    double latitude;
    double longitude;
    float radius;

    public String getRequestId() {
        return request_id;
    }

    public static class Builder {

        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String request_id) {
            geofence.request_id = request_id;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long duration) {
            return this;
        }

        public Builder setTransitionTypes(int transition_types) {
            return this;
        }

        public Builder setLoiteringDelay(int delay) {
            return this;
        }

        public Geofence build() {
            return geofence;
        }
    }
}

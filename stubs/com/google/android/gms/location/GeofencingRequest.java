/*
 * Stand-in for Google Play services' GeofencingRequest: the fences to add and the initial trigger.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> geofences = new ArrayList<>();
    int initial_trigger;

    public static class Builder {

        private final GeofencingRequest request = new GeofencingRequest();

        public Builder setInitialTrigger(int initial_trigger) {
            request.initial_trigger = initial_trigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            request.geofences.add(geofence);
            return this;
        }

        /**
         * In this stub a request with no fences builds without complaint, unlike Google Play
         * services, which throws IllegalArgumentException.
         */
        public GeofencingRequest build() {
            return request;
        }
    }
}

/*
 * Stand-in for Google Play services' GeofencingEvent: reads back the transition and the triggering
 * fences' request ids that the stand-in LocationServices.GeofencingApi put in the sent Intent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_ids";

    private final int error_code;
    private final int transition;
    private final List<Geofence> triggering_geofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        error_code = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> request_ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (request_ids != null)
            for (String request_id : request_ids)
                triggering_geofences.add(new Geofence.Builder().setRequestId(request_id).build());
    }

    /**
     * A null intent throws NullPointerException in this stub, unlike Google Play services, which
     * returns null.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return error_code != -1;
    }

    public int getErrorCode() {
        return error_code;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering_geofences;
    }
}

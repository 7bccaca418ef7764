/*
 * Stand-in for Google Play services' LocationServices (Google Play services is not on the device).
 * GeofencingApi keeps the added fences with their PendingIntent and, for INITIAL_TRIGGER_ENTER,
 * at once sends that PendingIntent with an ENTER event for each fence whose circle holds the
 * device's last known location (LocationManager, GPS then network). Later moves are not watched.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final String API = "LocationServices.API";
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    public static class GeofencingApi {

        /** Request id to the PendingIntent its fence was added with; a fence added again replaces it. */
        private final Map<String, PendingIntent> fences = new HashMap<>();

        public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pending_intent) {
            Context context = client.getContext();
            ArrayList<String> entered_ids = new ArrayList<>();
            Location location = null;
            if (request.initial_trigger == GeofencingRequest.INITIAL_TRIGGER_ENTER) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null)
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            for (Geofence geofence : request.geofences) {
                fences.put(geofence.request_id, pending_intent);
                float[] distance = new float[1];
                if (location != null) {
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            geofence.latitude, geofence.longitude, distance);
                    if (distance[0] <= geofence.radius)
                        entered_ids.add(geofence.request_id);
                }
            }
            if (!entered_ids.isEmpty()) {
                Intent event = new Intent();
                event.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER);
                event.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, entered_ids);
                try {
                    pending_intent.send(context, 0, event);
                } catch (PendingIntent.CanceledException e) {
                    Log.e("GeofencingApi", "PendingIntent cancelled", e);
                }
            }
        }

        public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pending_intent) {
            fences.values().removeAll(Collections.singleton(pending_intent));
        }
    }
}

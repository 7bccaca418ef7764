/*
 * Stand-in for Google Places' Places entry point (Google Play services is not on the device).
 * getCurrentPlace answers with the device's last known location (LocationManager, GPS then
 * network) as the one likely place, named and addressed by android.location.Geocoder where it
 * answers, else by its coordinates. With no known location the buffer is empty.
 */
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Places {

    public static final String GEO_DATA_API = "Places.GEO_DATA_API";
    public static final String PLACE_DETECTION_API = "Places.PLACE_DETECTION_API";
    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();

    public static class PlaceDetectionApi {

        /** The filter is not used: every kind of place is answered. */
        public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(final GoogleApiClient client, Object filter) {
            return new PendingResult<PlaceLikelihoodBuffer>() {
                @Override
                protected PlaceLikelihoodBuffer await() {
                    Context context = client.getContext();
                    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location == null)
                        location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    List<PlaceLikelihood> likelihoods = new ArrayList<>();
                    if (location != null) {
                        String coordinates = location.getLatitude() + ", " + location.getLongitude();
                        String name = coordinates;
                        String address = coordinates;
                        try {
                            List<Address> addresses = new Geocoder(context)
                                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            if (addresses != null && !addresses.isEmpty()) {
                                Address found = addresses.get(0);
                                if (found.getFeatureName() != null)
                                    name = found.getFeatureName();
                                if (found.getAddressLine(0) != null)
                                    address = found.getAddressLine(0);
                            }
                        } catch (IOException e) {
                            // No geocoder answered: the coordinates stand for name and address.
                        }
                        likelihoods.add(new PlaceLikelihood(new Place(coordinates, name, address,
                                new LatLng(location.getLatitude(), location.getLongitude())), 1f));
                    }
                    return new PlaceLikelihoodBuffer(likelihoods);
                }
            };
        }
    }
}

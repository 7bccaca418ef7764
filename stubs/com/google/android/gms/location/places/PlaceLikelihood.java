/*
 * Stand-in for Google Places' PlaceLikelihood: a place and how likely (0 to 1) the device is there.
 */
package com.google.android.gms.location.places;

public class PlaceLikelihood {

    private final Place place;
    private final float likelihood;

    public PlaceLikelihood(Place place, float likelihood) {
        this.place = place;
        this.likelihood = likelihood;
    }

    public Place getPlace() {
        return place;
    }

    public float getLikelihood() {
        return likelihood;
    }
}

/*
 * Stand-in for Google Places' PlaceLikelihoodBuffer: the likely places answered by
 * Places.PlaceDetectionApi.getCurrentPlace. It holds a plain list, so release() frees nothing.
 */
package com.google.android.gms.location.places;

import java.util.Iterator;
import java.util.List;

public class PlaceLikelihoodBuffer implements Iterable<PlaceLikelihood> {

    private final List<PlaceLikelihood> likelihoods;

    public PlaceLikelihoodBuffer(List<PlaceLikelihood> likelihoods) {
        this.likelihoods = likelihoods;
    }

    public PlaceLikelihood get(int position) {
        return likelihoods.get(position);
    }

    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return likelihoods.iterator();
    }

    public void release() {
    }
}

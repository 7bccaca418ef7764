/*
 * Stand-in for Google Places' Place: a place's id, name, address and coordinates, as the
 * stand-in Places and PlacePicker make it from the device's location.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Place implements Serializable {

    private final String id;
    private final String name;
    private final String address;
    private final LatLng lat_lng;

    public Place(String id, String name, String address, LatLng lat_lng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.lat_lng = lat_lng;
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return lat_lng;
    }
}

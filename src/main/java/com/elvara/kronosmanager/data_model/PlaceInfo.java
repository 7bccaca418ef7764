/*
 * Holds one place's id, name, address and coordinates as a Maps LatLng in public fields that the
 * constructor sets, with no equality or other behaviour of its own.
 */
package com.elvara.kronosmanager.data_model;

import com.google.android.gms.maps.model.LatLng;

public class PlaceInfo
{
    //Variable declarations
    public String place_id;
    public String place_name;
    public String place_address;
    public LatLng place_latlng;

    //Stores the Place data into the model class.
    public PlaceInfo( String place_id, String place_name, String place_address, LatLng place_latlng )
    {
        this.place_id = place_id;
        this.place_name = place_name;
        this.place_address = place_address;
        this.place_latlng = place_latlng;
    }
}

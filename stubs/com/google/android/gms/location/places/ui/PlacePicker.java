/*
 * Stand-in for Google Places' PlacePicker. build() makes the Intent that the picker screen of
 * Google Play services answers; when no installed app answers it (no Google Play services), it
 * throws GooglePlayServicesNotAvailableException as the real picker does. getPlace reads the
 * picked place back out of the result Intent's "selected_place" extra.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {

    public static Place getPlace(Context context, Intent data) {
        return (Place) data.getSerializableExtra("selected_place");
    }

    public static class IntentBuilder {

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent("com.google.android.gms.location.places.ui.PICK_PLACE")
                    .setPackage("com.google.android.gms");
            if (activity.getPackageManager().resolveActivity(intent, 0) == null)
                throw new GooglePlayServicesNotAvailableException(1);
            return intent;
        }
    }
}

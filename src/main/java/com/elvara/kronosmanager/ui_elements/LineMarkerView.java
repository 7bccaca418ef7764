package com.elvara.kronosmanager.ui_elements;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;

/**
 * The marker of the activity chart; its layout holds what it shows.
 */
public class LineMarkerView extends MarkerView {

    public LineMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
    }
}

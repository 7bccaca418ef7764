package com.elvara.kronosmanager.ui_elements;

import android.content.Context;

/**
 * The divider drawn between the rows of the task lists: the support library's
 * DividerItemDecoration.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}

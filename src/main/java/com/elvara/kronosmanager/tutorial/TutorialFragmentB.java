/*
 * Supplies one tutorial page by inflating the fixed fragment_tutorial_b layout, leaving it
 * unattached because the fragment manager adds it to the container.
 */
package com.elvara.kronosmanager.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvara.kronosmanager.R;

public class TutorialFragmentB extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_tutorial_b, container, false);
    }
}

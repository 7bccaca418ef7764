/*
 * Shows a tutorial page whose create_a_task button ends the tutorial and opens task creation.
 */
package com.elvara.kronosmanager.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvara.kronosmanager.CreateTaskActivity;
import com.elvara.kronosmanager.R;

public class TutorialFragmentD extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_d, container, false);
        Button create_task = (Button) rootView.findViewById(R.id.create_a_task);
        create_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent is built from the hosting activity, because the fragment itself is
                // not a Context.
                Intent in = new Intent(TutorialFragmentD.this.getActivity(),CreateTaskActivity.class);
                startActivity(in);
                // Finishing the host activity takes the tutorial off the back stack, so Back from
                // CreateTaskActivity does not return to it.
                TutorialFragmentD.this.getActivity().finish();
            }
        });
        return rootView;
    }
}

/*
 * Inflates its layout and makes the image fade out and back in once when the view is created.
 */
package com.elvara.kronosmanager.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.elvara.kronosmanager.R;

public class ZeroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zero, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.img_no_task);
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        // One repeat in REVERSE mode plays the fade backward, so alpha goes from 1 to 0 over 500
        // ms and then from 0 back to 1 over another 500 ms, ending fully visible after 1000 ms.
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        imageView.startAnimation(animation);
        return view;
    }
}

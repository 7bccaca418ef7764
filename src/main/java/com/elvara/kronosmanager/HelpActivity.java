/*
 * Shows the tutorial as three swipeable pages in a ViewPager, each a fragment that the pager
 * adapter creates only when the pager first asks for that position.
 */
package com.elvara.kronosmanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.elvara.kronosmanager.tutorial.TutorialFragmentB;
import com.elvara.kronosmanager.tutorial.TutorialFragmentC;
import com.elvara.kronosmanager.tutorial.TutorialFragmentD;

/**
 * The tutorial: its pages turn in a ViewPager, and the last page's button leaves for task
 * creation.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ViewPager tutorial_pager = (ViewPager) findViewById(R.id.tutorial_pager);
        // FragmentPagerAdapter keeps each page's fragment in the support fragment manager after it
        // is made, so getItem runs once per position, not on every swipe.
        tutorial_pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new TutorialFragmentB();
                    case 1:
                        return new TutorialFragmentC();
                    // The default branch serves position 2, the last page; because getCount
                    // returns 3 the pager never asks for any higher position.
                    default:
                        return new TutorialFragmentD();
                }
            }

            @Override
            public int getCount() {
                // This count has to match the number of distinct pages returned by getItem, or
                // pages are dropped or the default page repeats.
                return 3;
            }
        });
    }
}

/*
 * Pages through task labels, one page per string in the list, each a LabelFragment built from its
 * position and the full label list, with the label itself as the tab title.
 */
package com.elvara.kronosmanager.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elvara.kronosmanager.fragments.LabelFragment;

import java.util.ArrayList;

public class SectionsPagerAdapterLabel extends FragmentStatePagerAdapter {

    ArrayList<String> task_label_set;

    public SectionsPagerAdapterLabel(FragmentManager fm, ArrayList<String> task_label_set) {
        super(fm);
        this.task_label_set = task_label_set;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter may destroy pages and re-create them, so this runs again
        // whenever a page comes back.
        return LabelFragment.newInstance(position, task_label_set);
    }

    @Override
    public int getCount() {
        return task_label_set.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return task_label_set.get(position);
    }
}

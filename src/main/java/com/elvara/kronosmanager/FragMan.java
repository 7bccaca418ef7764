/*
 * Supplies the five pages of a view pager in a fixed order, building a new fragment through its
 * newInstance factory on each getItem call. Any position outside 0 to 4 falls back to the first
 * fragment.
 */
package com.elvara.kronosmanager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class  FragMan extends FragmentPagerAdapter {

    public FragMan(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position){
            case 0:
                fragment = FirstFrag.newInstance();
                break;
            case 1:
                fragment = SecondFrag.newInstance();
                break;
            case 2:
                fragment = SecondSwipeFrag.newInstance();
                break;
            case 3:
                fragment = ThirdFrag.newInstance();
                break;
            case 4:
                fragment = FourthFrag.newInstance();
                break;
            default:
                fragment = FirstFrag.newInstance();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the five cases in getItem, since the pager asks only for positions below this
        // count.
        return 5;
    }
}

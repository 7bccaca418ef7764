package com.elvara.kronosmanager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages a task row between its two faces, both already children of the row's ViewPager in its
 * layout: page 0 is the primary content (taskpane_rl), page 1 the strip of actions
 * (taskpane_options).
 */
class ViewPagerAdapter extends PagerAdapter
{

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        int res_id = (position == 0) ? R.id.taskpane_rl : R.id.taskpane_options;
        return collection.findViewById(res_id);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view)
    {
        // The faces belong to the row's layout and stay in it.
    }

    @Override
    public int getCount()
    {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}

/*
 * Binds a list of activity entries to rows of the activitypane layout, one row per entry in list
 * order. getView fills each row's title, type and date texts from the entry at that position.
 */
package com.elvara.kronosmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class ListActivityAdapter extends BaseAdapter
{
    ArrayList<ListActivity> mListActivity;
    Context mContext;

    public ListActivityAdapter(Context context, ArrayList<ListActivity> listActivity){
        this.mContext = context;
        mListActivity = listActivity;
    }

    @Override
    public int getCount() {
        return mListActivity.size();
    }

    @Override
    public Object getItem(int position) {
        return mListActivity.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses a recycled row view when one is offered and inflates a new one only when none is;
        // all three texts are overwritten below either way.
        if(v == null){
            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent view.
            v = li.inflate(R.layout.activitypane, null);
        }
        TextView ttitle, tactivitytype, tactivytdate;
        ttitle = (TextView) v.findViewById(R.id.task_title);
        tactivitytype = (TextView) v.findViewById(R.id.activity_type);
        tactivytdate = (TextView) v.findViewById(R.id.activity_date);

        ttitle.setText(mListActivity.get(position).mTitle);
        tactivitytype.setText(mListActivity.get(position).mtactvity);
        tactivytdate.setText(mListActivity.get(position).mdate);
        return v;
    }
}

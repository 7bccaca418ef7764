/*
 * Fills RecyclerView rows from a list of ActivityInfo records, one row per record in list order,
 * each row showing the record's title, detail and time text.
 */
package com.elvara.kronosmanager.adapters;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.data_model.ActivityInfo;

import java.util.ArrayList;

public class ActivityTaskAdapter extends RecyclerView.Adapter<ActivityTaskAdapter.ViewHolder> {

    Activity activity;

    ArrayList<ActivityInfo> activityInfos;

    // Constructor
    public ActivityTaskAdapter(ArrayList<ActivityInfo> task_list, FragmentActivity activity) {
        // The caller's list itself is kept, so later changes to it appear only after the
        // RecyclerView is told about them.
        activityInfos = task_list;
        this.activity = activity;
    }

    /**
     * Looks up the row's three text views once when the row is created, so binding a recycled row
     * does no further view lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView vactivity_title;
        TextView vactivity_detail;
        TextView vactivity_date;

        public ViewHolder(View itemView) {
            super(itemView);

            vactivity_title = (TextView) itemView.findViewById(R.id.activity_title);
            vactivity_detail = (TextView) itemView.findViewById(R.id.activity_detail);
            vactivity_date = (TextView) itemView.findViewById(R.id.activity_date);
        }
    }

    // View Holder Function
    @Override
    public ActivityTaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent only
        // supplies layout parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_task_layout, parent, false);
        return new ActivityTaskAdapter.ViewHolder(view);
    }

    // Update the View Holder values
    @Override
    public void onBindViewHolder(ActivityTaskAdapter.ViewHolder holder, int position) {
        // Titles are stored with each single quote doubled, like the task titles.
        holder.vactivity_title.setText(activityInfos.get(position).atitle.replaceAll("''", "'"));
        // The detail and time strings are shown exactly as stored, with no formatting.
        holder.vactivity_detail.setText(activityInfos.get(position).adetial);
        holder.vactivity_date.setText(activityInfos.get(position).atime);
    }

    @Override
    public int getItemCount() {
        // The row count is the list size, so an empty list produces an empty list view.
        return activityInfos.size();
    }
}

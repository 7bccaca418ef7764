/*
 * Shows location-based tasks in a RecyclerView, colors each row by priority, and lets the user
 * open a task, reveal a manage panel or delete it. Binding and clicks read the list passed to the
 * constructor. Deletion goes through remove_geo_fence: it unregisters the task's geofence, starts
 * TaskManagerDelete to remove its database rows off the main thread, then removes the item from
 * LocationFragment's static list and adapter. Each row switches between an info view and a manage
 * view, and a long press on one shows the other.
 */
package com.elvara.kronosmanager.adapters;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.elvara.kronosmanager.DetailLocationActivity;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.data_model.LocationInfo;
import com.elvara.kronosmanager.fragments.LocationFragment;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.services.GeofenceService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocationTaskAdapter extends RecyclerView.Adapter<LocationTaskAdapter.ViewHolder> {

    /**
     * Backing list for binding and clicks; removal in remove_geo_fence acts on
     * LocationFragment.task_list rather than on this field.
     */
    ArrayList<LocationInfo> task_list;
    Activity activity;
    /**
     * Client handed to GeofencingApi when a task's geofence is removed.
     */
    GoogleApiClient mGoogleApiClient;

    public LocationTaskAdapter(ArrayList<LocationInfo> task_list, FragmentActivity activity, GoogleApiClient mGoogleApiClient) {
        this.task_list = task_list;
        this.activity = activity;
        this.mGoogleApiClient = mGoogleApiClient;
    }

    @Override
    public LocationTaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent so its layout params apply, but not attached, since
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_task_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        int tpriotity = task_list.get(position).tpriority;

        // Setting color according to priority
        holder.vtask_clear.clearColorFilter();
        // Holders are recycled, so the tint is cleared first; otherwise a grey filter from a
        // low-priority row would carry over. Priorities 5 down to 0 each get their own shade, any
        // other value falls back to nano_blue, and 1, 0 and out-of-range values also grey the
        // delete icon. Example: a task with priority 7 gets nano_blue and a grey icon.
        if (tpriotity == 5) {
            holder.vpriority_indicator.setBackgroundResource(R.color.harsh_blue);
            holder.vtask_manage.setBackgroundResource(R.color.harsh_blue);
        } else if (tpriotity == 4) {
            holder.vpriority_indicator.setBackgroundResource(R.color.dark_blue);
            holder.vtask_manage.setBackgroundResource(R.color.dark_blue);
        } else if (tpriotity == 3) {
            holder.vpriority_indicator.setBackgroundResource(R.color.sky_blue);
            holder.vtask_manage.setBackgroundResource(R.color.sky_blue);
        } else if (tpriotity == 2) {
            holder.vpriority_indicator.setBackgroundResource(R.color.calm_blue);
            holder.vtask_manage.setBackgroundResource(R.color.calm_blue);
        } else if (tpriotity == 1) {
            holder.vpriority_indicator.setBackgroundResource(R.color.light_blue);
            holder.vtask_manage.setBackgroundResource(R.color.light_blue);
            holder.vtask_clear.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
        } else if (tpriotity == 0) {
            holder.vpriority_indicator.setBackgroundResource(R.color.tint_blue);
            holder.vtask_manage.setBackgroundResource(R.color.tint_blue);
            holder.vtask_clear.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
        } else {
            holder.vpriority_indicator.setBackgroundResource(R.color.nano_blue);
            holder.vtask_manage.setBackgroundResource(R.color.nano_blue);
            holder.vtask_clear.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
        }

        // The manage panel starts hidden and the info shown on every bind, so only a long press
        // reveals the panel.
        holder.vtask_manage.setVisibility(View.GONE);
        holder.vtask_info.setVisibility(View.VISIBLE);
        // Collapses doubled single quotes, so a stored title of Mom''s list shows as Mom's list.
        String dname = task_list.get(position).ttitle.replaceAll("''", "'"); // Resolving special characters

        holder.vtask_title.setText(dname);
        // Concatenating with an empty string hands setText a String; a bare int would be read as a
        // string resource id.
        holder.vtask_priority.setText("" + task_list.get(position).tpriority);
        holder.vtask_place.setText(task_list.get(position).lname);

        holder.vtask_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's position at click time rather than the bound one, because
                // removals shift later rows without rebinding them.
                int position = holder.getAdapterPosition();
                Intent in = new Intent(activity, DetailLocationActivity.class);
                // The detail screen gets both the task id and the place id under these extra keys.
                in.putExtra("Location_Task_Id", task_list.get(position).tid);
                in.putExtra("Location_Place_Id", task_list.get(position).lid);
                activity.startActivity(in);
            }
        });

        //Removing task
        holder.vtask_info.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Captured once per long press for the log values. The clear handler below reads
                // the position again when tapped, since the list may shift before then.
                final int position = holder.getAdapterPosition();
                Calendar cal = Calendar.getInstance();
                // Formatting for date in form '29 Jan'
                SimpleDateFormat disp_fmt = new SimpleDateFormat("dd MMM");
                String ddate_today = disp_fmt.format(cal.getTime());// current date

                // Task log values for activity database
                ContentValues activity_val = new ContentValues();
                activity_val.put("Title", task_list.get(position).ttitle);
                activity_val.put("Time", ddate_today);

                holder.vtask_manage.setVisibility(View.VISIBLE);
                holder.vtask_info.setVisibility(View.GONE);

                // The delete handler is attached here, on long press, not at bind time, and it
                // looks up the position only when tapped.
                holder.vtask_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int temp_pos = holder.getAdapterPosition();
                        remove_geo_fence(task_list.get(temp_pos).tid, task_list.get(temp_pos).lid, mGoogleApiClient);
                    }
                });

                // Long pressing the manage panel hides it and restores the info view, reversing
                // the press above.
                holder.vtask_manage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        holder.vtask_info.setVisibility(View.VISIBLE);
                        holder.vtask_manage.setVisibility(View.GONE);
                        return true;
                    }
                });

                // Returning true consumes the long press, so no ordinary click fires on release.
                return true;
            }
        });

    }

    /**
     * Tears a task down in three steps: unregister its geofence, delete its rows in the
     * background, then drop it from the on-screen list.
     */
    private void remove_geo_fence(int tid, int lid, GoogleApiClient mGoogleApiClient) {

        // Creating pending intent
        Intent geo_intent = new Intent(activity, GeofenceService.class);
        // PendingIntent matching ignores extras and compares the target and the request code, so
        // this matches a GeofenceService intent created with the same tid as its request code.
        geo_intent.putExtra("Geo_Task_Id", tid);
        geo_intent.putExtra("Geo_Location_Id", lid);
        PendingIntent geo_pending_intent = PendingIntent.getService(activity, tid, geo_intent, PendingIntent.FLAG_UPDATE_CURRENT); // Using task id as request code to distinguish various task geofences from each other

        // Removing the geofence registered for this task
        LocationServices.GeofencingApi.removeGeofences(this.mGoogleApiClient, geo_pending_intent);

        // Runs the database deletes off the main thread; the list removal below does not wait for
        // them.
        new TaskManagerDelete().execute(tid);

        // Removal from local list and updating view
        int position = LocationFragment.task_list.indexOf(new LocationInfo(tid, "", 0, "", lid, "", "", "", 0, 0));
        LocationFragment.task_list.remove(position);
        // notifyItemRemoved, rather than a full refresh, lets the later rows shift up and updates
        // their adapter positions.
        LocationFragment.rv_adapter.notifyItemRemoved(position);

    }

    @Override
    public int getItemCount() {
        return task_list.size();
    }

    /**
     * Looks up each row's views once, when the row is inflated, so binding only has to set values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView vtask_title, vtask_priority, vtask_place;
        TextView vpriority_indicator;
        ImageView vtask_clear;
        RelativeLayout vtask_info;
        LinearLayout vtask_manage;

        public ViewHolder(View itemView) {
            super(itemView);
            vtask_title = (TextView) itemView.findViewById(R.id.task_title);
            vtask_priority = (TextView) itemView.findViewById(R.id.task_priority);
            vtask_place = (TextView) itemView.findViewById(R.id.task_place);
            vpriority_indicator = (TextView) itemView.findViewById(R.id.color_indicator);
            vtask_clear = (ImageView) itemView.findViewById(R.id.img_delete);
            vtask_info = (RelativeLayout) itemView.findViewById(R.id.task_info);
            vtask_manage = (LinearLayout) itemView.findViewById(R.id.task_manage);
        }
    }

    /**
     * Deletes one task's rows, given its id as the first argument; the returned array is empty and
     * no post-execute step is defined.
     */
    public class TaskManagerDelete extends AsyncTask<Integer, Void, int[]> {
        @Override
        protected int[] doInBackground(Integer... vals) {
            int tid = vals[0];
            SQLiteHelper db = new SQLiteHelper(activity);
            SQLiteDatabase dbw = db.getWritableDatabase();

            dbw.delete("Task_Location", "Location_Task_Id = ? ", new String[]{"" + tid}); // Deleting from Task_Location
            dbw.delete("Task", "Task_Id = ? ", new String[]{"" + tid}); // Deleting from Task

            // A new helper is opened and closed on each run, so no database handle is kept between
            // deletions.
            dbw.close();
            db.close();

            return new int[0];
        }
    }
}

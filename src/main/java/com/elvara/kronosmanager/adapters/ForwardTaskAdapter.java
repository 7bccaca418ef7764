/*
 * Binds a list of task entries to cards in a RecyclerView, showing each entry's title, priority,
 * 12-hour time and day-month date, and colouring the indicator by whether the status is "Dumped".
 * A tap opens the forwarded-task detail screen. A long press swaps the info area for an action
 * row: edit opens the edit screen, schedule now sets the alarm and reschedules the task, and
 * delete deletes it, with the last two logged through a TaskManager built at the press. A long
 * press on the action row swaps back.
 */
package com.elvara.kronosmanager.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvara.kronosmanager.DetailForwardActivity;
import com.elvara.kronosmanager.EditTimeTaskActivity;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.alarms.TaskManager;
import com.elvara.kronosmanager.data_model.TaskInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ForwardTaskAdapter extends RecyclerView.Adapter<ForwardTaskAdapter.ViewHolder> {

    Activity activity;

    /**
     * Kept per instance and held by reference, so binds and getItemCount read the caller's list as
     * it is at that moment.
     */
    ArrayList<TaskInfo> taskInfos;

    // Constructor
    public ForwardTaskAdapter(ArrayList<TaskInfo> task_list, FragmentActivity activity) {
        taskInfos = task_list;
        this.activity = activity;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView vtask_title;
        TextView vtask_priority;
        TextView vtask_time;
        TextView vtask_date;

        ImageView vtask_edit;
        ImageView vtask_now;
        ImageView vtask_delete;

        RelativeLayout vtask_info;

        LinearLayout vtask_manage;

        TextView vpriority_indicator;


        public ViewHolder(View itemView) {
            super(itemView);

            vtask_title = (TextView) itemView.findViewById(R.id.task_title);
            vtask_priority = (TextView) itemView.findViewById(R.id.task_priority);
            vtask_time = (TextView) itemView.findViewById(R.id.task_deadline);
            vtask_date = (TextView) itemView.findViewById(R.id.task_date);

            vpriority_indicator = (TextView) itemView.findViewById(R.id.color_indicator);

            vtask_edit = (ImageView) itemView.findViewById(R.id.img_edit);
            vtask_now = (ImageView) itemView.findViewById(R.id.img_schedule_now);
            vtask_delete = (ImageView) itemView.findViewById(R.id.img_delete);

            vtask_info = (RelativeLayout) itemView.findViewById(R.id.task_info);

            vtask_manage = (LinearLayout) itemView.findViewById(R.id.task_manage);
        }
    }

    // View Holder Function
    @Override
    public ForwardTaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.forward_task_layout, parent, false);
        return new ForwardTaskAdapter.ViewHolder(view);
    }

    // Update the View Holder values
    @Override
    public void onBindViewHolder(final ForwardTaskAdapter.ViewHolder holder, final int position) {

        // The info starts shown and the action row hidden on every bind because holders are
        // reused across rows.
        holder.vtask_manage.setBackgroundResource(R.color.sky_blue);
        holder.vtask_manage.setVisibility(View.GONE);
        holder.vtask_info.setVisibility(View.VISIBLE);

        String task_status_str = taskInfos.get(position).tstatus;

        // tstatus must be non-null here. "Dumped" gives grey, while "Forward" and any other status
        // give sky_blue.
        if (task_status_str.equals("Forward")) {
            holder.vpriority_indicator.setBackgroundResource(R.color.sky_blue);
            holder.vtask_manage.setBackgroundResource(R.color.sky_blue);
        } else if (task_status_str.equals("Dumped")) {
            holder.vpriority_indicator.setBackgroundResource(R.color.default_grey);
            holder.vtask_manage.setBackgroundResource(R.color.default_grey);
        } else {
            holder.vpriority_indicator.setBackgroundResource(R.color.sky_blue);
            holder.vtask_manage.setBackgroundResource(R.color.sky_blue);
        }

        String dname = taskInfos.get(position).ttitle.replaceAll("''", "'");
        holder.vtask_title.setText(dname);

        holder.vtask_priority.setText("" + taskInfos.get(position).tpriority);

        String display_time = taskInfos.get(position).atime;
        String display_date = taskInfos.get(position).adate;

        // Actual Format
        SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
        // Stored dates use dd/MM/yy and are shown as the day followed by the abbreviated month.
        SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");

        // Output Format
        SimpleDateFormat disp_12hr = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat disp_date = new SimpleDateFormat("dd MMM");

        Date task_time, task_date;
        // Both conversions share one try block. A bad time leaves both strings raw, while a bad
        // date still leaves the time converted, for example "14:30" shown as "02:30 PM" next to
        // the raw date.
        try {
            task_time = std_time.parse(display_time);
            display_time = disp_12hr.format(task_time);

            task_date = std_date.parse(display_date);
            display_date = disp_date.format(task_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.vtask_time.setText(display_time);
        holder.vtask_date.setText(display_date);

        holder.vtask_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time so the intent carries the entry that is in this
                // row now.
                int position = holder.getAdapterPosition();

                Intent in = new Intent(activity, DetailForwardActivity.class);
                in.putExtra("Task_Id", taskInfos.get(position).tid);
                in.putExtra("Time_Id", taskInfos.get(position).aid);
                activity.startActivity(in);
            }
        });

        // Long click on the task info to show actions
        holder.vtask_info.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final int position = holder.getAdapterPosition();

                // Captures the task's values at the long press. The edit and schedule buttons
                // below read the list at the holder's position when tapped, since rows may have
                // been removed since.
                final TaskManager taskManager = new TaskManager(taskInfos.get(position).aid, taskInfos.get(position).tid,
                        taskInfos.get(position).atime, taskInfos.get(position).adate, taskInfos.get(position).astatus,
                        taskInfos.get(position).arepeat, activity);

                // Today's date for the activity log
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat disp_fmt = new SimpleDateFormat("dd MMM");   // Expected Format
                final String ddate_today = disp_fmt.format(cal.getTime());

                // Log record shared by schedule now and delete: the raw title and today's day and
                // abbreviated month.
                final ContentValues activity_val = new ContentValues();
                activity_val.put("Title", taskInfos.get(position).ttitle);
                activity_val.put("Time", ddate_today);

                // Make Task Manage Visible and Info Invisible
                holder.vtask_manage.setVisibility(View.VISIBLE);
                holder.vtask_info.setVisibility(View.GONE);

                // Click Listeners
                // Edit Task
                holder.vtask_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The edit screen gets the ids of the entry in this row at tap time, under
                        // "Edit_Task_Id" and "Edit_Time_Id".
                        int temp_pos = holder.getAdapterPosition();
                        Intent in = new Intent(activity, EditTimeTaskActivity.class);
                        in.putExtra("Edit_Task_Id", taskInfos.get(temp_pos).tid);
                        in.putExtra("Edit_Time_Id", taskInfos.get(temp_pos).aid);
                        activity.startActivity(in);
                    }
                });

                // Schedule Now
                holder.vtask_now.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int temp_pos = holder.getAdapterPosition();
                        // The alarm is set from the list's current time and date for this row,
                        // then the TaskManager reschedules the task, and then the action is
                        // logged.
                        taskManager.set_alarm(taskInfos.get(temp_pos).aid, taskInfos.get(temp_pos).atime,
                                taskInfos.get(temp_pos).adate);
                        taskManager.action_schedule_now();

                        taskManager.add_activity(activity.getString(R.string.activity_task_now), activity_val);

                        Toast.makeText(activity, activity.getString(R.string.string_schedule), Toast.LENGTH_SHORT).show();
                    }
                });

                // Delete Task
                holder.vtask_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete reads no position; it acts on the entry that was long-pressed,
                        // through the TaskManager captured then.
                        taskManager.action_delete();

                        taskManager.add_activity(activity.getString(R.string.activity_task_deleted), activity_val);

                        Toast.makeText(activity, activity.getString(R.string.string_task_delete), Toast.LENGTH_SHORT).show();
                    }
                });

                // A long press on the action row restores the info view without running any
                // action.
                holder.vtask_manage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Make Task Manage Invisible and Info Visible
                        holder.vtask_info.setVisibility(View.VISIBLE);
                        holder.vtask_manage.setVisibility(View.GONE);

                        return true;
                    }
                });

                // Consuming the long press keeps the tap listener from opening the detail screen
                // as well.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return taskInfos.size();
    }
}

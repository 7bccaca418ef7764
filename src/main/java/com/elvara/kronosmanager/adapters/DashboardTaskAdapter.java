/*
 * Binds a list of scheduled task entries to dashboard cards in a RecyclerView, colouring each card
 * by how many minutes remain until the task's HH:mm time and showing that gap as text. Two helpers
 * compare the task time with the current clock time on a single day: get_timeleft_min yields
 * signed minutes that pick the colour band, and get_timeleft yields the "hrs left" or "hrs past"
 * label. A tap opens the task's detail screen. A long press swaps the card's info area for an
 * action row whose forward, done and dump buttons act through a TaskManager built for that task
 * and log the action, and a long press on that row swaps back.
 */
package com.elvara.kronosmanager.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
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
import android.widget.Toast;

import com.elvara.kronosmanager.DetailTaskActivity;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.alarms.TaskManager;
import com.elvara.kronosmanager.data_model.TaskInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DashboardTaskAdapter extends RecyclerView.Adapter<DashboardTaskAdapter.ViewHolder> {

    Activity activity;

    /**
     * Being static, this list is shared by every instance of the adapter, and each constructor
     * call replaces it for all of them. It is held by reference, so binds and getItemCount read
     * the caller's list as it is at that moment.
     */
    static ArrayList<TaskInfo> taskInfos;

    // Constructor
    public DashboardTaskAdapter(ArrayList<TaskInfo> task_list, FragmentActivity activity) {
        taskInfos = task_list;
        this.activity = activity;
    }

    /**
     * Looks up the card's views once per inflated row so binds don't search for them again. The
     * info area and the action row are toggled so that only one of them is visible at a time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView vtask_title;
        TextView vtask_priority;
        TextView vtask_time;
        TextView vtask_time_left;

        ImageView vtask_forward;
        ImageView vtask_done;
        ImageView vtask_dump;

        RelativeLayout vtask_info;

        LinearLayout vtask_manage;

        TextView vpriority_indicator;


        public ViewHolder(View itemView) {
            super(itemView);

            vtask_title = (TextView) itemView.findViewById(R.id.task_title);
            vtask_priority = (TextView) itemView.findViewById(R.id.task_priority);
            vtask_time = (TextView) itemView.findViewById(R.id.task_deadline);
            vtask_time_left = (TextView) itemView.findViewById(R.id.task_time_left);


            vpriority_indicator = (TextView) itemView.findViewById(R.id.color_indicator);

            vtask_forward = (ImageView) itemView.findViewById(R.id.img_forward);
            vtask_done = (ImageView) itemView.findViewById(R.id.img_done);
            vtask_dump = (ImageView) itemView.findViewById(R.id.img_dump);

            vtask_info = (RelativeLayout) itemView.findViewById(R.id.task_info);

            vtask_manage = (LinearLayout) itemView.findViewById(R.id.task_manage);
        }
    }

    // View Holder Function
    @Override
    public DashboardTaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_task_layout, parent, false);
        return new DashboardTaskAdapter.ViewHolder(view);
    }

    // Update the View Holder values
    @Override
    public void onBindViewHolder(final DashboardTaskAdapter.ViewHolder holder, final int position) {

        // Set Priority Color for each Card
        int time_left = get_timeleft_min(taskInfos.get(position).atime);
        // Filters are cleared first because a reused holder may still carry the grey filter from
        // an earlier row, and only some of the bands below set it again.
        holder.vtask_forward.clearColorFilter();
        holder.vtask_done.clearColorFilter();
        holder.vtask_dump.clearColorFilter();
        // Bands by minutes left are 0–30, 31–60, 61–120, 121–180, 181–300 and 301–420, then
        // negative values for past tasks, with anything over 420 in the final branch. For example,
        // 45 minutes picks dark_blue, and an unparseable time, which yields 0, picks harsh_blue.
        if (time_left <= 30 && time_left >= 0) {
            holder.vpriority_indicator.setBackgroundResource(R.color.harsh_blue);
            holder.vtask_manage.setBackgroundResource(R.color.harsh_blue);
        } else if (time_left <= 60 && time_left > 30) {
            holder.vpriority_indicator.setBackgroundResource(R.color.dark_blue);
            holder.vtask_manage.setBackgroundResource(R.color.dark_blue);
        } else if (time_left <= 120 && time_left > 60) {
            holder.vpriority_indicator.setBackgroundResource(R.color.sky_blue);
            holder.vtask_manage.setBackgroundResource(R.color.sky_blue);
        } else if (time_left <= 180 && time_left > 120) {
            holder.vpriority_indicator.setBackgroundResource(R.color.calm_blue);
            holder.vtask_manage.setBackgroundResource(R.color.calm_blue);
        } else if (time_left <= 300 && time_left > 180) {
            holder.vpriority_indicator.setBackgroundResource(R.color.light_blue);
            holder.vtask_manage.setBackgroundResource(R.color.light_blue);
            // From 181 minutes up, the three action icons are tinted grey; the nearer bands and
            // past tasks leave them unfiltered.
            holder.vtask_forward.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
            holder.vtask_done.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
            holder.vtask_dump.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
        } else if (time_left <= 420 && time_left > 300) {
            holder.vpriority_indicator.setBackgroundResource(R.color.tint_blue);
            holder.vtask_manage.setBackgroundResource(R.color.tint_blue);
            holder.vtask_forward.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
            holder.vtask_done.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
            holder.vtask_dump.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
        } else if (time_left < 0) {
            // Only past tasks reach this branch, since every value from 0 to 420 was matched
            // above.
            holder.vpriority_indicator.setBackgroundResource(R.color.grey_blue);
            holder.vtask_manage.setBackgroundResource(R.color.grey_blue);
        } else {
            // Anything over 420 minutes lands here; for example, 500 gets nano_blue and grey
            // icons.
            holder.vpriority_indicator.setBackgroundResource(R.color.nano_blue);
            holder.vtask_manage.setBackgroundResource(R.color.nano_blue);
            holder.vtask_forward.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
            holder.vtask_done.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
            holder.vtask_dump.setColorFilter(ContextCompat.getColor(activity, R.color.default_grey));
        }

        // Every bind starts with the info shown and the action row hidden, since holders are
        // reused across rows.
        holder.vtask_manage.setVisibility(View.GONE);
        holder.vtask_info.setVisibility(View.VISIBLE);

        // Each doubled apostrophe in the stored title becomes a single one for display, so "it''s"
        // shows as "it's".
        String dname = taskInfos.get(position).ttitle.replaceAll("''", "'");
        holder.vtask_title.setText(dname);

        holder.vtask_priority.setText("" + taskInfos.get(position).tpriority);

        // Starts as the raw HH:mm string, and if the parse below fails it is shown unconverted.
        String display_time = taskInfos.get(position).atime;
        String str_time_left = get_timeleft(taskInfos.get(position).atime);

        // Actual Format
        SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");

        // Output Format
        SimpleDateFormat disp_12hr = new SimpleDateFormat("hh:mm a");


        // convert to 12hr format
        Date task_time;
        try {
            task_time = std_time.parse(display_time);

            // For example, "14:30" is shown as "02:30 PM", with the AM/PM text following the
            // default locale.
            display_time = disp_12hr.format(task_time);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.vtask_time.setText(display_time);
        holder.vtask_time_left.setText(str_time_left);

        holder.vtask_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current adapter position is read at tap time, not the bound
                // position, so the intent carries the entry that is in this row now.
                int position = holder.getAdapterPosition();

                Intent in = new Intent(activity, DetailTaskActivity.class);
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

                final String arepeat = taskInfos.get(position).arepeat;

                // Holds this entry's ids, time, date, status and repeat value as they were at the
                // long press, and the forward, done and dump buttons all act through it.
                final TaskManager taskManager = new TaskManager(taskInfos.get(position).aid, taskInfos.get(position).tid,
                        taskInfos.get(position).atime, taskInfos.get(position).adate, taskInfos.get(position).astatus,
                        taskInfos.get(position).arepeat, activity);

                // Today's date for the activity log
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat disp_fmt = new SimpleDateFormat("dd MMM");   // Expected Format
                final String ddate_today = disp_fmt.format(cal.getTime());

                // Log record for the action: the raw title, with apostrophes still doubled, under
                // "Title", and today's day and abbreviated month under "Time".
                final ContentValues activity_val = new ContentValues();
                activity_val.put("Title", taskInfos.get(position).ttitle);
                activity_val.put("Time", ddate_today);

                // Make Task Manage Visible and Info Invisible
                holder.vtask_manage.setVisibility(View.VISIBLE);
                holder.vtask_info.setVisibility(View.GONE);

                // Click Listeners
                // Forward
                holder.vtask_forward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taskManager.action_forward();
                        taskManager.alarm_cancel();

                        taskManager.add_activity(activity.getString(R.string.activity_task_forwarded), activity_val);

                        Toast.makeText(activity, activity.getString(R.string.string_forward), Toast.LENGTH_SHORT).show();
                    }
                });

                // Done
                holder.vtask_done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a task whose repeat value is exactly "No Repeat" is marked done; a
                        // repeating task is forwarded instead. In both cases its alarm is then
                        // cancelled and a completion is logged.
                        if (arepeat.equals("No Repeat"))
                            taskManager.action_done();
                        else
                            taskManager.action_forward();

                        taskManager.alarm_cancel();

                        taskManager.add_activity(activity.getString(R.string.activity_task_completed), activity_val);

                        Toast.makeText(activity, activity.getString(R.string.string_done), Toast.LENGTH_SHORT).show();
                    }
                });

                // Dump
                holder.vtask_dump.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taskManager.action_dump();
                        taskManager.alarm_cancel();

                        taskManager.add_activity(activity.getString(R.string.activity_task_dumped), activity_val);

                        Toast.makeText(activity, activity.getString(R.string.string_dump), Toast.LENGTH_SHORT).show();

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

                // Returning true consumes the long press, so the tap listener on the same view
                // does not also fire.
                return true;
            }
        });
    }

    /**
     * Returns the signed minutes from now to the task's HH:mm time, with both read as times on the
     * same day, so a past time gives a negative value. Example: task 14:30 at 12:05 gives minutes
     * 25 and hours 2, so 145. Task 09:00 at 10:15 gives minutes -15 and hours -1, so -75, because
     * Java's % keeps the sign of the dividend. An unparseable atime returns 0.
     */
    private int get_timeleft_min(String atime) {
        // Actual Format
        SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");

        // Default Value
        int time_left = 0;

        // Difference in time
        Date task_time, current_time;

        try {
            task_time = std_time.parse(atime);

            // Formatting and reparsing the current time drops its date, seconds and milliseconds,
            // which puts it on the same day as the parsed task time.
            String time_now = std_time.format(new Date());
            current_time = std_time.parse(time_now);

            long diff_time = task_time.getTime() - current_time.getTime();

            int minutes = (int) (diff_time / (1000 * 60) % 60);
            int hours = (int) (diff_time / (1000 * 60 * 60) % 24);

            time_left = minutes + hours * 60;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time_left;
    }

    // Get Time Left in Format - HH:mm
    private String get_timeleft(String atime) {
        // Actual Format
        SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");

        // Default Value
        String time_left = "00:00";

        // Difference in time
        Date task_time, current_time;

        // If atime can't be parsed, the default "00:00" is returned with no left or past suffix.
        try {
            task_time = std_time.parse(atime);

            String time_now = std_time.format(new Date());
            current_time = std_time.parse(time_now);

            long diff_time = task_time.getTime() - current_time.getTime();

            int minutes = (int) (diff_time / (1000 * 60) % 60);
            int hours = (int) (diff_time / (1000 * 60 * 60) % 24);

            // For a past time both parts come out negative and are flipped to show magnitudes;
            // task 09:00 at 10:15 gives -1 and -15, shown as "01:15 hrs past". An equal time is
            // not "after", so it shows "00:00 hrs left".
            if (current_time.after(task_time)) {
                minutes *= -1;
                hours *= -1;
                time_left = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + " hrs past";
            } else {
                time_left = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + " hrs left";
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time_left;
    }

    @Override
    public int getItemCount() {
        // Size of the shared static list at call time.
        return taskInfos.size();
    }
}

/*
 * On each broadcast, marks past-due one-time pending tasks as dumped with their alarms inactive,
 * writes an incomplete entry to the activity log for each, then trims that log to its latest 20
 * rows. The cleanup runs before the trim, so the entries it inserts fall under the same 20-row
 * cap. Each step opens its own SQLiteHelper and closes it before returning. The returned count
 * reflects only the last update and is written to the debug log.
 */
package com.elvara.kronosmanager.alarms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elvara.kronosmanager.DashboardActivity;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.helper.Constants;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Broadcast Receiver for task protocol
 * Works to manage incomplete and old activity tasks
 * and save them to SQlite database
 */

public class AlarmProtocol extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The logged value is the affected-row count of the last update, or 0 when no task was
        // dumped.
        long resid = manage_incomplete_tasks(context);
        remove_old_activities(context);
        Log.d("DayMan:Database", "Incomplete Task Dumped " + resid);

    }

    private void remove_old_activities(Context context) {
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();

        // Deleting from activity database
        // Query to select latest 20 activity tasks
        String limit = "20";
        // The highest Activity_Id values count as the newest. With ids 1 to 25, the subquery
        // yields 25 down to 6 and the delete removes 1 to 5; with 20 rows or fewer, nothing is
        // deleted.
        String activity_query = "SELECT Activity_Id FROM Task_Activity ORDER BY Activity_Id DESC LIMIT " + limit;
        // Delete activity tasks other than latest 20
        String delete_query = "DELETE FROM Task_Activity WHERE Activity_Id NOT IN (SELECT Activity_Id FROM (" + activity_query + "))";

        dbw.execSQL(delete_query);

        dbw.close();
        db.close();
    }

    private long manage_incomplete_tasks(Context context) {
        long resid = 0;
        // Update 'Status' to 'Dumped' of pending tasks whose each date has passed
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The join gives each time row its task's Title for the log entry.
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");

        String[] columns = {"Title", "Time_Id", "Time_Task_Id", "Status", "Date", "Repeat"};

        // Only non-repeating pending rows are checked, so repeating tasks are never dumped here.
        Cursor cur = queryBuilder.query(dbw,
                columns,
                "Status = ? AND Repeat = ? ",
                new String[]{"Pending", "No Repeat"},
                null,
                null,
                null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    int aid = cur.getInt(cur.getColumnIndex("Time_Id"));
                    cur.getInt(cur.getColumnIndex("Time_Task_Id"));
                    String tdate = cur.getString(cur.getColumnIndex("Date"));
                    String ttitle = cur.getString(cur.getColumnIndex("Title"));

                    SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
                    SimpleDateFormat disp_date = new SimpleDateFormat("dd MMM");

                    Calendar cal_task = Calendar.getInstance();
                    Calendar cal_today = Calendar.getInstance();
                    // Today is formatted and parsed back through the same pattern, so both dates
                    // sit at midnight and compare by day alone. Example: a task dated 28/01/24 is
                    // dumped on 29/01/24, but one dated 29/01/24 is not, because a calendar equal
                    // to another is not after it.
                    String today = std_date.format(new Date());
                    try {
                        Date task_date = std_date.parse(tdate);
                        Date today_date = std_date.parse(today);

                        cal_task.setTime(task_date);
                        cal_today.setTime(today_date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // When today date has past date of task than alarm has finished execution
                    if (cal_today.after(cal_task)) {
                        // Updating status to 'Dumped'
                        ContentValues update_val = new ContentValues();
                        update_val.put("Status", "Dumped");
                        update_val.put("Alarm_Status", "Inactive");
                        // resid is overwritten for each row, so after the loop it holds only the
                        // count from the last dumped row.
                        resid = dbw.update("Task_Time", update_val, "Time_Id = ? ", new String[]{"" + aid});

                        // Adding incomplete log to activity database
                        ContentValues activity_val = new ContentValues();
                        activity_val.put("Title", ttitle);
                        // The log entry takes today's date in the 'dd MMM' display form, not the
                        // task's own date.
                        activity_val.put("Time", disp_date.format(cal_today.getTime()));
                        activity_val.put("Detail", context.getString(R.string.activity_task_incomplete));
                        dbw.insert("Task_Activity", null, activity_val);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }

        dbw.close();
        db.close();
        return resid;
    }


    /**
     * Posts under the fixed Constants.protocol_alarm_id, so each new post replaces the previous
     * one; pid only sets the request code of the content intent.
     */
    private void protocolAlarmNotify(Context context, int pid)    //Notification for task protocol execution
    {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setAutoCancel(true);
        nb.setSmallIcon(R.drawable.ic_notification);    //Notification smallIcon
        nb.setContentTitle("DayMan : Task Protocol executing...");
        nb.setContentText("Cleaning your incomplete tasks");

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);   //Notification sound
        nb.setSound(alert);
        nb.setCategory(NotificationCompat.CATEGORY_STATUS);

        Intent notify_in = new Intent(context, DashboardActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pid, notify_in, PendingIntent.FLAG_UPDATE_CURRENT);

        nb.setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(Constants.protocol_alarm_id, nb.build());
    }
}

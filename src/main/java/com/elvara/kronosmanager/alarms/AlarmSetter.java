/*
 * A broadcast receiver that, when triggered, rebuilds the day's task schedule from the local
 * SQLite database. It first reads every Task_Time row, sets AlarmManager alarms for rows due today
 * and moves repeating rows forward to their next date. Next it marks one-off pending tasks from
 * earlier days as dumped and logs each in Task_Activity. Last it records a per-day count of
 * pending tasks in Task_Stats, then saves today's date in shared preferences. Each step opens and
 * closes its own SQLiteHelper, and all dates are stored as "dd/MM/yy" strings.
 */
package com.elvara.kronosmanager.alarms;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elvara.kronosmanager.DashboardActivity;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;
import com.elvara.kronosmanager.helper.Constants;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Runs on the main thread with no async work, so all three database passes and the alarm
 * scheduling finish before onReceive returns.
 */
public class AlarmSetter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // The order matters: alarms are set and rows marked Pending first, stale one-off Pending
        // rows are then dumped, and only after that does the statistics pass count the remaining
        // Pending rows as today's tasks.
        execute_alarm_manager(context);
        manage_incomplete_tasks(context);
        add_task_statistics(context);

        // Records the day of the latest run under "Parent_Alarm_Date" in a private preferences
        // file separate from the default preferences read in set_alarm.
        SharedPreferences parent_alarm_sp = context.getSharedPreferences("DayMan_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  parent_alarm_sp.edit();

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
        String parent_alarm_date = df.format(new Date());

        editor.putString("Parent_Alarm_Date", parent_alarm_date);
        // commit() writes synchronously, so the date is stored before the receiver finishes,
        // unlike apply().
        editor.commit();

        Log.d("DayMan:ParentAlarm","Parent Alarm Invoked Id 983535");
    }

    /**
     * Builds a status notification that opens DashboardActivity when tapped; pid is only the
     * PendingIntent request code, while the notification id is the fixed
     * Constants.parent_alarm_id, so a new post replaces an earlier one instead of stacking.
     */
    private void parentAlarmNotify(Context context, int pid){
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setAutoCancel(true);
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.setContentTitle("DayMan : Alarm Setter...");
        nb.setContentText("Setting alarms for today");

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        nb.setSound(alert);
        nb.setCategory(NotificationCompat.CATEGORY_STATUS);

        Intent notify_in = new Intent(context, DashboardActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pid,
                notify_in, PendingIntent.FLAG_UPDATE_CURRENT);

        nb.setContentIntent(pendingIntent);
        NotificationManager nm =(android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(Constants.parent_alarm_id,nb.build());
    }

    private void execute_alarm_manager(Context context){

        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();

        String[] columns ={"Time_Id", "Time",  "Date",  "Repeat", "Status","Alarm_Status"};

        // No selection, so every row is examined, including dumped and future rows; each case is
        // decided inside the loop.
        Cursor cur = dbw.query("Task_Time", columns,null,null,null,null,null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    // Retrieve Data from db
                    int alarm_id = cur.getInt(cur.getColumnIndex("Time_Id"));
                    String alarm_time = cur.getString(cur.getColumnIndex("Time"));
                    String alarm_date = cur.getString(cur.getColumnIndex("Date"));
                    String alarm_repeat = cur.getString(cur.getColumnIndex("Repeat"));
                    String alarm_status = cur.getString(cur.getColumnIndex("Alarm_Status"));
                    String alarm_task_status = cur.getString(cur.getColumnIndex("Status"));

                    // Parsing dates
                    SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
                    // If the stored date fails to parse, task_date keeps the current instant,
                    // which is later than today's midnight, so the row never counts as due today.
                    Calendar cal_task_date = Calendar.getInstance();
                    Date task_date = new Date();
                    try {
                        task_date = std_date.parse(alarm_date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    cal_task_date.setTime(task_date);

                    Calendar cal_today = Calendar.getInstance();
                    // Today is formatted and parsed back through the same pattern so its time
                    // fields become midnight, matching the midnight produced by parsing the task
                    // date; otherwise Calendar.equals would almost never match.
                    String date_today = std_date.format(cal_today.getTime());
                    Date today_date = new Date();
                    try {
                        today_date = std_date.parse(date_today);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    cal_today.setTime(today_date);

                    /* Logic :
                    * A non-daily task dated today that is not dumped gets its alarm set and is marked pending.
                    * Repeating tasks dated before today are pushed forward to their next date. */
                    if (cal_today.equals(cal_task_date)) {
                        Log.d("DayMan:Alarm","Set Alarm for " + alarm_id);
                        if (!alarm_task_status.equals("Dumped")) {
                            if (!alarm_repeat.equals("Daily")){
                                // change status to pending as the alarm is now set for the event
                                set_alarm(context, alarm_id, alarm_time);
                                ContentValues update_status = new ContentValues();
                                update_status.put("Status", "Pending");
                                // For "No Repeat" rows this is the only write, since the switch
                                // below has no case for them.
                                dbw.update("Task_Time", update_status, "Time_Id = ?", new String[]{alarm_id + ""});
                            }
                        }
                    }

                    // A repeating row the user dumped today stays dumped, as in the branch above,
                    // when the receiver runs again that day.
                    if (cal_today.equals(cal_task_date) && alarm_task_status.equals("Dumped")) {
                        continue;
                    }

                    // A row whose next date is still in the future keeps this value and gets no
                    // alarm.
                    String dtask_status = "Forward";
                    switch (alarm_repeat) {
                        case "Daily":
                            // A daily row dated in the past jumps straight to today instead of
                            // stepping day by day; a future-dated daily row keeps its date and
                            // stays "Forward".
                            if (cal_today.after(cal_task_date)) {
                                cal_task_date.setTime(cal_today.getTime());
                            }
                            if (cal_today.equals(cal_task_date)){
                                dtask_status = "Pending";
                                set_alarm(context, alarm_id, alarm_time);
                            }
                            update_data(dbw, cal_task_date, alarm_id, dtask_status);
                            break;
                        case "Weekly":
                            if (cal_today.after(cal_task_date)) {
                                // Steps in whole weeks until the date is today or later, for
                                // example 3 days ago becomes 4 days ahead ("Forward"), while 14
                                // days ago becomes today ("Pending").
                                while (cal_today.after(cal_task_date))
                                    cal_task_date.add(Calendar.DATE, 7);
                            }
                            if (cal_today.equals(cal_task_date)) {
                                dtask_status = "Pending";
                                set_alarm(context, alarm_id, alarm_time);
                            }
                            else dtask_status = "Forward";

                            update_data(dbw, cal_task_date, alarm_id, dtask_status);
                            break;
                        case "Monthly":
                            if (cal_today.after(cal_task_date)) {
                                // Calendar.add clamps to the end of a shorter month, so a task on
                                // the 31st moves to the 30th or the 28th/29th and keeps that
                                // smaller day on later steps.
                                while (cal_today.after(cal_task_date))
                                    cal_task_date.add(Calendar.MONTH, 1);
                            }
                            if (cal_today.equals(cal_task_date)) {
                                dtask_status = "Pending";
                                set_alarm(context, alarm_id, alarm_time);
                            }
                            else dtask_status = "Forward";

                            update_data(dbw, cal_task_date, alarm_id, dtask_status);
                            break;
                        // "No Repeat" and any unrecognised repeat value are left unchanged by this
                        // pass.
                        default:
                            break;
                    }

                } while (cur.moveToNext());
            }
            cur.close();
        }
        dbw.close();
        db.close();
    }

    /**
     * Writes the advanced date back in the stored "dd/MM/yy" form and marks the alarm Active,
     * keyed by Time_Id; the Repeat column is never changed here.
     */
    private void update_data(SQLiteDatabase dbw, Calendar cal_task_date, int alarm_id, String dtask_status) {
        SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
        String dtask_date = std_date.format(cal_task_date.getTime());
        ContentValues update_status = new ContentValues();
        update_status.put("Date", dtask_date);
        update_status.put("Status", dtask_status);
        update_status.put("Alarm_Status","Active");

        dbw.update("Task_Time", update_status, "Time_Id = ?", new String[]{alarm_id + ""});
    }

    private void set_alarm(Context context, int alarm_id, String alarm_time) {
        // Adds a pending intent sending the alarm id to AlarmReceiver.

        // Getting time from db with date
        SimpleDateFormat sdt_time = new SimpleDateFormat("HH:mm");
        // Only hour and minute are taken from the parsed time; on a parse failure atime is the
        // current time, so the alarm lands at the current hour and minute.
        Calendar task_time = Calendar.getInstance();
        Date atime = new Date();
        try {
            atime = sdt_time.parse(alarm_time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        task_time.setTime(atime);

        // Creating proper calender object for alarm
        // Setting time for the dates
        Calendar cal_alarm_time = Calendar.getInstance();
        cal_alarm_time.set(Calendar.HOUR_OF_DAY, task_time.get(Calendar.HOUR_OF_DAY));
        cal_alarm_time.set(Calendar.MINUTE, task_time.get(Calendar.MINUTE));

        // preferences lookup, fixing alarm time for some minutes before or on time
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String remind_time = sharedPreferences.getString("remind_time", "On Time");
        String snooze_time = sharedPreferences.getString("snooze_time", "No Snooze");

        // The offset can cross midnight, for example 00:30 with "1 hour before" becomes 23:30 of
        // the previous day, because Calendar.add adjusts the date fields too.
        switch (remind_time) {
            case "15 minutes before":
                cal_alarm_time.add(Calendar.MINUTE, -15);
                break;
            case "30 minutes before":
                cal_alarm_time.add(Calendar.MINUTE, -30);
                break;
            case "1 hour before":
                cal_alarm_time.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case "On Time":
            default:
                break;
        }

        // Set the Notification : Start AlarmReceiver
        Intent alarm_intent = new Intent(context, AlarmReceiver.class);
        alarm_intent.putExtra("Alarm_Id", alarm_id);
        // Using alarm_id as the request code gives each Time_Id its own PendingIntent, and the
        // "Alarm_Id" extra carries the row id to AlarmReceiver.
        PendingIntent alarm_pending_intent = PendingIntent.getBroadcast(context, alarm_id, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The snooze preference becomes the repeat interval in milliseconds; "No Snooze" and
        // unknown values pass 0.
        switch (snooze_time){
            case "No Snooze":
                set_compatible_alarm(alarmManager, cal_alarm_time, alarm_pending_intent, 0);
                break;
            case "15 minutes":
                set_compatible_alarm(alarmManager, cal_alarm_time, alarm_pending_intent, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
                break;
            case "30 minutes":
                set_compatible_alarm(alarmManager, cal_alarm_time, alarm_pending_intent, AlarmManager.INTERVAL_HALF_HOUR);
                break;
            case "1 hour":
                set_compatible_alarm(alarmManager, cal_alarm_time, alarm_pending_intent, AlarmManager.INTERVAL_HOUR);
                break;
            default:
                set_compatible_alarm(alarmManager, cal_alarm_time, alarm_pending_intent, 0);
                break;
        }

        Log.d("DayMan:ParentAlarm","Set Alarm : "+alarm_id+" at "+cal_alarm_time.getTime());
    }

    private void set_compatible_alarm(AlarmManager alarmManager, Calendar alarm_time, PendingIntent alarm_pending_intent, long interval) {
        // From KitKat on, the inexact call lets the system batch deliveries to save power; older
        // versions use exact repeating delivery.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(), interval, alarm_pending_intent);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(), interval, alarm_pending_intent);
        }
    }

    // dont repeat condition
    private long manage_incomplete_tasks(Context context) {

        // Returns the row count of the last Status update only, or 0 when no row was dumped;
        // onReceive ignores the value.
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();
        long resid = 0;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The join with Task supplies each row's Title for the activity log entry.
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");

        String[] columns ={"Title","Time_Id", "Time_Task_Id", "Status",  "Date", "Repeat"};

        // Only rows still "Pending" with "No Repeat" are checked, because repeating rows were
        // already moved forward by execute_alarm_manager.
        Cursor cur = queryBuilder.query(dbw, columns,"Status = ? AND Repeat = ? ",new String[]{"Pending","No Repeat"},null,null,null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    int aid = cur.getInt(cur.getColumnIndex("Time_Id"));
                    int atid = cur.getInt(cur.getColumnIndex("Time_Task_Id"));
                    String tdate = cur.getString(cur.getColumnIndex("Date"));
                    String ttitle = cur.getString(cur.getColumnIndex("Title"));

                    SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
                    SimpleDateFormat disp_date = new SimpleDateFormat("dd MMM");

                    Calendar cal_task = Calendar.getInstance();
                    Calendar cal_today = Calendar.getInstance();
                    String today = std_date.format(new Date());
                    try {
                        Date task_date = std_date.parse(tdate);
                        // Today goes through the same format-and-parse round trip so both
                        // calendars hold midnight and compare by day alone.
                        Date today_date = std_date.parse(today);
                        cal_task.setTime(task_date);
                        cal_today.setTime(today_date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // A row is dumped only when its date is strictly before today; pending rows
                    // dated today stay untouched.
                    if (cal_today.after(cal_task)){
                        ContentValues update_val = new ContentValues();
                        update_val.put("Status","Dumped");
                        update_val.put("Alarm_Status", "Inactive");
                        resid = dbw.update("Task_Time",update_val,"Time_Id = ? ", new  String[]{aid+""});

                        ContentValues activity_val = new ContentValues();
                        activity_val.put("Title",ttitle);
                        // The activity time is today's date shown as "dd MMM", the day the task
                        // was found incomplete, not its original date.
                        activity_val.put("Time",disp_date.format(cal_today.getTime()));
                        activity_val.put("Detail",context.getString(R.string.activity_task_incomplete));
                        dbw.insert("Task_Activity",null,activity_val);
                    }

                } while (cur.moveToNext());
            }
            cur.close();
        }
        dbw.close();
        db.close();
        return resid;
    }

    private void add_task_statistics(Context context){

        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();
        SQLiteDatabase dbr = db.getReadableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Task_Stats is keyed by day of month, and clearing it on the 1st keeps at most one month
        // of rows.
        Calendar cal_date = Calendar.getInstance();
        int day_of_month = cal_date.get(Calendar.DATE);
        if (day_of_month == 1){
            dbw.execSQL("DELETE FROM Task_Stats");
        }

        // Check Pending tasks for today and add it to statistics
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");
        // Counts every Pending row of any date; after the earlier passes these are mainly today's
        // alarmed tasks.
        Cursor cursor = queryBuilder.query(dbr,null,"Status = ? ",new String[]{"Pending"},null,null,null);

        int total_task_count_today = cursor.getCount();
        int total_task_done = 0;
        cursor.close();

        // An existing row for today's day number blocks a new insert, so a second run on the same
        // day keeps the first count.
        Cursor cursor_check = dbr.query("Task_Stats",new String[]{"Month_Date"},"Month_Date = ?",new String[]{day_of_month+""},null,null,null);
        int stats_entry = cursor_check.getCount();
        if (stats_entry == 0){
            ContentValues stats_val = new ContentValues();
            stats_val.put("Month_Date", day_of_month);
            stats_val.put("Task_Today", total_task_count_today);
            // The done count always starts at 0 in this insert.
            stats_val.put("Task_Done_Today", total_task_done);

            dbw.insert("Task_Stats", null, stats_val);
        }
        cursor_check.close();

        dbw.close();
        dbr.close();
        db.close();
        Log.d("DayMan:ParentAlarm", "Added Stats with "+total_task_count_today+" tasks today");
    }
}

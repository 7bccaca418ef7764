/*
 * Carries out the actions offered for a single scheduled task against the Kronos_Manager SQLite
 * database: complete, forward to tomorrow, move to the dump, delete, edit, or bring back to today.
 * It also keeps the AlarmManager reminders of that task's Kronos_Alarms rows in step with the
 * task. Each action method builds its SQL and calls one private alarm helper first. The helper
 * selects the alarm rows by TId and then cancels, re-arms or deletes their broadcasts. The action
 * then runs its own task update and an insert into Kronos_Activity, shows a toast and opens
 * DashboardActivity. The helpers and actions share the db field, and each opens and closes it in
 * turn, so a helper has to finish before its caller reopens the database.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The methods work on the Context passed to them rather than on this activity's own state, so they
 * can be called from other screens.
 */
public class TaskManager extends AppCompatActivity {

    /**
     * Reassigned and closed by almost every method, including the private helpers that the public
     * actions call part-way through, so no method can rely on it staying open across a call.
     */
    SQLiteDatabase db;
    /**
     * Kept apart from db because task_now holds its connection while kronos_notify_now reassigns
     * and closes db inside task_now's cursor loop.
     */
    SQLiteDatabase db_menu;

    /**
     * Removes the task row after its alarms have been cancelled and deleted, then logs "Task
     * Completed". Apostrophes in the title are doubled so it fits inside a quoted SQL literal,
     * e.g. "It's done" becomes "It''s done".
     */
    void task_done(int intent_tid, String ttile, Context mContext) {
        String fttile = ttile.replaceAll("'", "''");
        String db_name = "Kronos_Manager";
        String db_tablename = "Kronos_Task_Sched";
        String db_activity_tablename = "Kronos_Activity";
        String activity_status = "Task Completed";
        String deletetask = "DELETE FROM " + db_tablename + " WHERE Id=" + intent_tid;
        // Runs before db is opened below because the helper opens and closes db itself; calling it
        // after the open would leave the following execSQL calls on a closed connection.
        delete_kronos_notify(intent_tid, mContext);
        Calendar c = Calendar.getInstance();
        // Activity dates use day and month abbreviation in the default locale, e.g. 5 March gives
        // "05 Mar".
        SimpleDateFormat df = new SimpleDateFormat("dd MMM");
        String dbdatetoday = df.format(c.getTime());
        String insertactivity = "INSERT INTO " + db_activity_tablename + "(ActivityType, TaskTitle, Date) VALUES ('" + activity_status + "','" + fttile + "','" + dbdatetoday + "')";
        db = mContext.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        db.execSQL(deletetask);
        db.execSQL(insertactivity);
        db.close();
        Toast.makeText(mContext, "Task Completed.", Toast.LENGTH_LONG).show();
        Intent ins = new Intent(mContext, DashboardActivity.class);
        mContext.startActivity(ins);
    }

    /**
     * Moves the task to tomorrow with status Forward, after its alarms have each been moved one
     * day later by forward_kronos_notify.
     */
    void task_forward(int intent_tid, String ttile, String trepeat, Context mContext) {
        String task_status = "Forward";
        String db_name = "Kronos_Manager";
        String db_tablename = "Kronos_Task_Sched";
        String activity_status = "Task Forwarded";
        String db_activity_tablename = "Kronos_Activity";
        // Zero-padded "dd/MM" for the day after today, e.g. on 31 December it returns "01/01".
        String db_fwddate = forward();
        String updatenextdate = "UPDATE " + db_tablename + " SET TaskDate='" + db_fwddate + "',TaskStatus='" + task_status + "' WHERE Id="+ intent_tid + "";
        // Must finish before db is opened below, because the helper closes db when it returns.
        forward_kronos_notify(intent_tid, trepeat, mContext);
        String ftile = ttile.replaceAll("'", "''");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd MMM");
        String dbdatetoday = df.format(c.getTime());
        String insertactivity = "INSERT INTO " + db_activity_tablename + "(ActivityType, TaskTitle, Date) VALUES ('" + activity_status + "','" + ftile + "','" + dbdatetoday + "')";
        db = mContext.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        db.execSQL(updatenextdate);
        db.execSQL(insertactivity);
        db.close();
        Toast.makeText(mContext, "Task Forwarded to tomorrow.", Toast.LENGTH_LONG).show();
        Intent ins = new Intent(mContext, DashboardActivity.class);
        mContext.startActivity(ins);
    }

    /**
     * Marks the task Dump but keeps both the task row and its alarm rows, only cancelling the
     * alarms and flagging them inactive. task_now can therefore later re-arm the same rows.
     */
    public void task_dump(int intent_tid, String ttile, Context mContext) {
        String db_name = "Kronos_Manager";
        String db_tablename = "Kronos_Task_Sched";
        String db_activity_tablename = "Kronos_Activity";
        String activity_status = "Task Dumped";
        String tstatus = "Dump";
        String fttile = ttile.replaceAll("'", "''");
        String dumptask = "UPDATE " + db_tablename + " SET TaskStatus='" + tstatus + "' WHERE  Id=" + intent_tid;
        cancel_kronos_notify(intent_tid, mContext);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd MMM");
        String dbdatetoday = df.format(c.getTime());
        String insertactivity = "INSERT INTO " + db_activity_tablename + "(ActivityType, TaskTitle, Date) VALUES ('" + activity_status + "','" + fttile + "','" + dbdatetoday + "')";
        db = mContext.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        db.execSQL(dumptask);
        db.execSQL(insertactivity);
        db.close();
        Toast.makeText(mContext, "Task Moved to Dump Bin.", Toast.LENGTH_LONG).show();
        Intent ins = new Intent(mContext, DashboardActivity.class);
        mContext.startActivity(ins);
    }

    /**
     * No database work: it only opens EditTaskActivity with the task's Id in the "TaskId" extra.
     */
    public void task_edit(int intent_tid, Context mContext) {
        Intent edit_in = new Intent(mContext, EditTaskActivity.class);
        edit_in.putExtra("TaskId", intent_tid);
        mContext.startActivity(edit_in);
    }

    /**
     * The same database changes as task_done: alarms are cancelled and deleted, then the task row
     * is deleted. Only the logged activity text and the toast differ.
     */
    public void task_remove(int intent_tid, String ttile, Context mContext) {
        String db_name = "Kronos_Manager";
        String db_tablename = "Kronos_Task_Sched";
        String db_activity_tablename = "Kronos_Activity";
        String activity_status = "Task Deleted";
        String fttile = ttile.replaceAll("'", "''");
        String deletetask = "DELETE FROM " + db_tablename + " WHERE Id=" + intent_tid;
        delete_kronos_notify(intent_tid, mContext);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd MMM");
        String dbdatetoday = df.format(c.getTime());
        String insertactivity = "INSERT INTO " + db_activity_tablename + "(ActivityType, TaskTitle, Date) VALUES ('" + activity_status + "','" + fttile + "','" + dbdatetoday + "')";
        db = mContext.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        db.execSQL(deletetask);
        db.execSQL(insertactivity);
        db.close();
        Toast.makeText(mContext, "Task Deleted.", Toast.LENGTH_LONG).show();
        Intent ins = new Intent(mContext, DashboardActivity.class);
        mContext.startActivity(ins);
    }

    /**
     * Makes the task Pending with today's date in "dd/MM" form, re-arms its alarms for today and
     * logs the change.
     */
    public void task_now(int intent_tid, String ttile, Context mContext) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat db_f = new SimpleDateFormat("dd/MM");
        String db_tdate = db_f.format(c.getTime());
        String db_name = "Kronos_Manager";
        String db_tablename = "Kronos_Task_Sched";
        String db_activity_tablename = "Kronos_Activity";
        String db_tstatus = "Pending";
        String activity_status = "Task Scheduled for today";
        String fttile = ttile.replaceAll("'", "''");
        // Read before the UPDATE at the end, so the status handed to kronos_notify_now is the one
        // the task had before this call.
        String gettstatus = "SELECT TaskStatus FROM " + db_tablename + " WHERE Id=" + intent_tid;
        String task_today = "UPDATE " + db_tablename + " SET TaskStatus='" + db_tstatus + "',TaskDate='" + db_tdate + "' WHERE Id=" + intent_tid + "";
        SimpleDateFormat df = new SimpleDateFormat("dd MMM");
        String dbdatetoday = df.format(c.getTime());
        String insertactivity = "INSERT INTO " + db_activity_tablename + "(ActivityType, TaskTitle, Date) VALUES ('" + activity_status + "','" + fttile + "','" + dbdatetoday + "')";
        // Opened on db_menu because kronos_notify_now, called inside the loop, opens and closes
        // db; the cursor and the two execSQL calls below stay on this separate handle.
        db_menu = mContext.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        Cursor cur = db_menu.rawQuery(gettstatus, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                // One kronos_notify_now call for each row the query returns; no rows means no
                // alarms are re-armed, but the task is still updated below.
                do {
                    String taskstatus = cur.getString(cur.getColumnIndex("TaskStatus"));
                    kronos_notify_now(intent_tid, taskstatus, mContext);
                } while (cur.moveToNext());
            }
            cur.close();
        }
        db_menu.execSQL(task_today);
        db_menu.execSQL(insertactivity);
        db_menu.close();
        Toast.makeText(mContext, "Task Scheduled for today.", Toast.LENGTH_LONG).show();
        Intent ins = new Intent(mContext, DashboardActivity.class);
        mContext.startActivity(ins);
    }

    /**
     * For each alarm row of the task, it rebuilds the stored date and time, moves it one day
     * later, applies the reminder lead from the Kronos_Settings preferences, registers the
     * broadcast again and writes the new date back.
     */
    private void forward_kronos_notify(int intent_tid, String trepeat, Context mContext) {
        String db_tablename_alarm = "Kronos_Alarms";
        String db_name = "Kronos_Manager";
        SharedPreferences sp = mContext.getSharedPreferences("Kronos_Settings", Context.MODE_PRIVATE);
        String remind_t = sp.getString("Remind Time", "1 hour before");
        String snooze_t = sp.getString("Snooze Time","1 hour");
        SimpleDateFormat db_f = new SimpleDateFormat("dd/MM");
        // Matches the string built below from date, "-" and time, e.g. "06/03" and "09:30" give
        // "06/03-09:30". With no year in the pattern, the parse yields 1970, so only month, day,
        // hour and minute are copied onto a current-year calendar.
        SimpleDateFormat tf = new SimpleDateFormat("dd/MM-HH:mm");
        db = mContext.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        String getalarms = "SELECT * FROM Kronos_Alarms WHERE TId=" + intent_tid;
        Cursor dcur = db.rawQuery(getalarms, null);
        if (dcur != null) {
            if (dcur.moveToFirst()) {
                do {
                    int aid = dcur.getInt(dcur.getColumnIndex("AId"));
                    String caltime = dcur.getString(dcur.getColumnIndex("AlarmTime"));
                    String date = dcur.getString(dcur.getColumnIndex("AlarmDate"));
                    String repeat = dcur.getString(dcur.getColumnIndex("RepeatType"));
                    String time = date + "-" + caltime;
                    Calendar alarmtime = Calendar.getInstance();
                    // If parsing fails, atime stays at the current moment, and the alarm is
                    // forwarded from now plus one day.
                    Date atime = new Date();
                    try {
                        atime = tf.parse(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    alarmtime.setTime(atime);
                    int mh = alarmtime.get(Calendar.MONTH);
                    int day = alarmtime.get(Calendar.DATE);
                    int hr = alarmtime.get(Calendar.HOUR_OF_DAY);
                    int min = alarmtime.get(Calendar.MINUTE);
                    // Starts from now, so the year, seconds and milliseconds come from the current
                    // time and only month, day, hour and minute come from the stored alarm.
                    Calendar setalarm = Calendar.getInstance();
                    setalarm.set(Calendar.MONTH, mh);
                    setalarm.set(Calendar.DATE, day);
                    setalarm.set(Calendar.HOUR_OF_DAY, hr);
                    setalarm.set(Calendar.MINUTE, min);
                    // Adding a day rolls over month and year, e.g. a stored 31/12 23:00 becomes 1
                    // January of the next year.
                    setalarm.add(Calendar.DATE, 1);
                    // Calendar.MONTH is zero-based. The stored date is taken before the reminder
                    // lead, like the stored time, and is not zero-padded, e.g. "6/3", unlike
                    // forward()'s "06/03".
                    int month = setalarm.get(Calendar.MONTH) + 1;
                    String fwddate = setalarm.get(Calendar.DATE) + "/" + month;
                    // The lead shifts only the trigger time, e.g. an alarm forwarded to 7 Mar
                    // 00:30 with "1 hour before" fires on 6 Mar at 23:30.
                    switch (remind_t) {
                        case "1 hour before":
                            setalarm.add(Calendar.HOUR, -1);
                            break;
                        case "30 minutes before":
                            setalarm.add(Calendar.MINUTE, -30);
                            break;
                        case "15 minutes before":
                            setalarm.add(Calendar.MINUTE, -15);
                            break;
                        case "On Time":
                            break;
                        default:
                            setalarm.add(Calendar.HOUR, 0);
                            break;
                    }
                    // Using aid as the request code gives each alarm row its own PendingIntent.
                    // With FLAG_UPDATE_CURRENT, registering again replaces any earlier alarm for
                    // that aid. Extras are not part of PendingIntent matching, so the cancel
                    // helpers can rebuild it without them.
                    Intent intent = new Intent(mContext, AlarmReceiver.class);
                    intent.putExtra("AId", aid);
                    intent.putExtra("RepeatType", repeat);
                    PendingIntent alarmintent = PendingIntent.getBroadcast(mContext, aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarm = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
                    // The snooze setting becomes the repeat interval.
                    switch (snooze_t) {
                        case "1 hour":
                            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, alarmintent);
                            break;
                        case "30 minutes":
                            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, alarmintent);
                            break;
                        case "15 minutes":
                            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmintent);
                            break;
                        case "No Snooze":
                            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), 0, alarmintent);
                            break;
                        default:
                            alarm.setRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), 0, alarmintent);
                            break;
                    }
                    // AlarmDate is written without zero padding, so the stored string can differ
                    // in form from the task's TaskDate.
                    String updatealarm = "UPDATE " + db_tablename_alarm + " SET AlarmDate='" + fwddate + "' WHERE AId=" + aid;
                    db.execSQL(updatealarm);
                    Log.d("Child Alarm", "Child Alarm Forwarded at " + setalarm.getTime() + ", Id " + aid + ", Repeating " + repeat);
                    // Enables BootReceiver for each alarm handled; DONT_KILL_APP asks the system
                    // not to kill the app's process while the component state changes.
                    ComponentName receiver = new ComponentName(mContext, BootReceiver.class);
                    PackageManager pm = mContext.getPackageManager();
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } while (dcur.moveToNext());
            }
            dcur.close();
        }
        // Closed here, so the calling action must open db again before its own SQL.
        db.close();
    }

    /**
     * Re-arms each alarm of the task for today at its stored time, minus the reminder lead. It
     * then marks the row active and stores the date the alarm will fire on. The alarm table name
     * comes from the db_task_alarm string resource.
     */
    private void kronos_notify_now(int intent_tid, String taskstatus, Context mContext) {
        String db_name = "Kronos_Manager";
        SharedPreferences sp = mContext.getSharedPreferences("Kronos_Settings", Context.MODE_PRIVATE);
        String remind_t = sp.getString("Remind Time", "1 hour before");
        String snooze_t = sp.getString("Snooze Time","1 hour");
        SimpleDateFormat db_f = new SimpleDateFormat("dd/MM");
        // Only the time is parsed; the date comes from today below, so the stored AlarmDate is
        // ignored here.
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
        db = mContext.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        String getalarms = "SELECT * FROM Kronos_Alarms WHERE TId=" + intent_tid;
        Cursor dcur = db.rawQuery(getalarms, null);
        if (dcur != null) {
            if (dcur.moveToFirst()) {
                do {
                    int aid = dcur.getInt(dcur.getColumnIndex("AId"));
                    String caltime = dcur.getString(dcur.getColumnIndex("AlarmTime"));
                    String date = dcur.getString(dcur.getColumnIndex("AlarmDate"));
                    String repeat = dcur.getString(dcur.getColumnIndex("RepeatType"));
                    Calendar alarmtime = Calendar.getInstance();
                    Date atime = new Date();
                    try {
                        // On a parse failure, atime stays at the current moment, so the alarm is
                        // set for the present hour and minute.
                        atime = tf.parse(caltime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    alarmtime.setTime(atime);
                    int hr = alarmtime.get(Calendar.HOUR_OF_DAY);
                    int min = alarmtime.get(Calendar.MINUTE);
                    Calendar today = Calendar.getInstance();
                    int mh = today.get(Calendar.MONTH);
                    int day = today.get(Calendar.DATE);
                    Calendar setalarm = Calendar.getInstance();
                    setalarm.set(Calendar.MONTH, mh);
                    setalarm.set(Calendar.DATE, day);
                    setalarm.set(Calendar.HOUR_OF_DAY, hr);
                    setalarm.set(Calendar.MINUTE, min);
                    // E.g. a stored 09:30 with "30 minutes before" triggers today at 09:00;
                    // AlarmManager fires a trigger time already in the past right away.
                    switch (remind_t) {
                        case "1 hour before":
                            setalarm.add(Calendar.HOUR, -1);
                            break;
                        case "30 minutes before":
                            setalarm.add(Calendar.MINUTE, -30);
                            break;
                        case "15 minutes before":
                            setalarm.add(Calendar.MINUTE, -15);
                            break;
                        case "On Time":
                            break;
                        default:
                            setalarm.add(Calendar.HOUR, 0);
                            break;
                    }
                    Intent intent = new Intent(mContext, AlarmReceiver.class);
                    intent.putExtra("AId", aid);
                    intent.putExtra("RepeatType", repeat);
                    PendingIntent alarmintent = PendingIntent.getBroadcast(mContext, aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarm = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
                    switch (snooze_t) {
                        case "1 hour":
                            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, alarmintent);
                            break;
                        case "30 minutes":
                            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, alarmintent);
                            break;
                        case "15 minutes":
                            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmintent);
                            break;
                        case "No Snooze":
                            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), 0, alarmintent);
                            break;
                        default:
                            alarm.setRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), 0, alarmintent);
                            break;
                    }
                    // Taken after the lead, unlike in forward_kronos_notify. For instance, 00:15
                    // with "1 hour before" becomes 23:15 on the previous day, and that earlier
                    // date is the one stored.
                    int month = setalarm.get(Calendar.MONTH) + 1;
                    String fwddate = setalarm.get(Calendar.DATE) + "/" + month;
                    String alarmstatus = mContext.getString(R.string.alarmactive);
                    String updatealarm = "UPDATE " + mContext.getResources().getString(R.string.db_task_alarm) + " SET " +
                            " AlarmDate='" + fwddate + "', AlarmStatus='" + alarmstatus + "' WHERE AId=" + aid;
                    db.execSQL(updatealarm);
                    Log.d("Child Alarm", "Child Alarm Scheduled at " + setalarm.getTime() + ", Id " + aid + ", Repeating " + repeat);
                    ComponentName receiver = new ComponentName(mContext, BootReceiver.class);
                    PackageManager pm = mContext.getPackageManager();
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } while (dcur.moveToNext());
            }
            dcur.close();
        }
        db.close();
    }

    /**
     * Cancels the system alarm of every alarm row of the task and deletes those rows; used by
     * task_done and task_remove.
     */
    private void delete_kronos_notify(int intent_tid, Context mContext) {
        // A single intent without extras serves every row, since cancel matches on the intent's
        // component together with the request code aid.
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        String db_tablename_alarm = "Kronos_Alarms";
        String db_name = "Kronos_Manager";
        db = mContext.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        String getid = "SELECT AId FROM " + db_tablename_alarm + " WHERE TId=" + intent_tid;
        Cursor cur = db.rawQuery(getid, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    int aid = cur.getInt(cur.getColumnIndex("AId"));
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
                    String deletalarm = "DELETE FROM " + db_tablename_alarm + " WHERE AId=" + aid;
                    // Each row is deleted only after its alarm has been cancelled, so no row is
                    // removed while its broadcast could still be pending.
                    if (alarmMgr != null) {
                        alarmMgr.cancel(alarmIntent);
                        db.execSQL(deletalarm);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
        db.close();
    }

    /**
     * Cancels the task's alarms like delete_kronos_notify but keeps the rows, setting AlarmStatus
     * to the inactive string so that kronos_notify_now can re-arm them later.
     */
    private void cancel_kronos_notify(int intent_tid, Context mContext) {
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        String db_tablename_alarm = "Kronos_Alarms";
        String db_name = "Kronos_Manager";
        String alarmstatus = mContext.getString(R.string.inactive);
        db = mContext.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        String getid = "SELECT AId FROM " + db_tablename_alarm + " WHERE TId=" + intent_tid;
        Cursor cur = db.rawQuery(getid, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    int aid = cur.getInt(cur.getColumnIndex("AId"));
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
                    String deactivatealarm = "UPDATE " + db_tablename_alarm + " SET AlarmStatus='" + alarmstatus + "' WHERE AId=" + aid;
                    if (alarmMgr != null) {
                        alarmMgr.cancel(alarmIntent);
                        db.execSQL(deactivatealarm);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
        db.close();
    }

    /**
     * Tomorrow's date in zero-padded "dd/MM", the same form task_now writes to TaskDate.
     */
    private String forward() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
        c.setTime(c.getTime());
        c.add(Calendar.DATE,1);
        String fwddate=sdf.format(c.getTime());
        return fwddate;
    }

    /**
     * Appends one row to the logs table of the database named by the db_name string resource,
     * opening and closing db itself.
     */
    private void insertlog(String log, Context mContext){
        db = mContext.openOrCreateDatabase(mContext.getResources().getString(R.string.db_name), Context.MODE_PRIVATE, null);
        String insert = "INSERT INTO logs (log) VALUES ('"+log+"')";
        db.execSQL(insert);
        db.close();
    }
}

/*
 * Handles the daily parent alarm. It posts a "Plan your day" notification with id 972135, the same
 * id BootReceiver uses to schedule this receiver at midnight, and stores today's date. It then
 * goes through every active row of Kronos_Alarms. For each row it works out today's trigger time
 * from the stored "HH:mm" time and the "Remind Time" setting. It registers an AlarmReceiver
 * broadcast when the stored "dd/MM" date is today or, for daily repeats, already past. It also
 * moves the stored dates of Daily, Weekly and Monthly repeats forward. Each child alarm's
 * PendingIntent uses its AId as the request code, the same code AlarmReceiver and CanelReciever
 * use, so registering again replaces the earlier alarm.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

//Broadcast Receiver for Parent Alarm
public class AlarmSetter extends BroadcastReceiver {

    //Class variables
    SQLiteDatabase db;

    /**
     * Holds the preferences file that records the day the parent alarm last ran.
     */
    SharedPreferences sf;

    @Override
    public void onReceive(Context context, Intent intent) {

        //Get Parent ID
        int pid = intent.getIntExtra("ParentId",0);
        // An id of 0 means the extra was missing. This is only logged, and the notification and
        // scheduling still run.
        if(pid==0)
            Log.d("ParentId", "Parent Alarm pending intent failed!");
        parentAlarmNotify(context, pid);
        setAlarms(context);//set all the repeating child alarms
    }

    private void parentAlarmNotify(Context context, int pid) {
        //Notification reminding the user to plan the day
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setAutoCancel(true);
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.setContentTitle("Plan your day ahead...");
        nb.setContentText("View your schedule");
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        nb.setSound(alert);
        nb.setCategory(Notification.CATEGORY_STATUS);
        Intent notify_in = new Intent(context, DashboardActivity.class);
        TaskStackBuilder ts = TaskStackBuilder.create(context);
        ts.addParentStack(DashboardActivity.class);
        ts.addNextIntent(notify_in);
        PendingIntent pendingIntent = ts.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent(pendingIntent);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so each day's reminder replaces the previous day's reminder if it was not
        // dismissed.
        nm.notify(972135, nb.build());
        // Saves today as "dd/MM" under "Date" each time the parent alarm fires.
        sf = context.getSharedPreferences("Patrent_Alarm_Date", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM");
        String parent_alarm_date = df.format(new Date());
        editor.putString("Date", parent_alarm_date);
        editor.commit();
        Log.d("Parent Alarm", "Parent Alarm Broadcasted...!");
    }

    //Set Alarms for Repeating tasks
    public void setAlarms(Context context) {

        //Open the Task Database
        db = context.openOrCreateDatabase(context.getResources().getString(R.string.db_name), Context.MODE_PRIVATE, null);

        // The table name is written out here, but the create query uses R.string.db_task_alarm, so
        // both must name the same table for the SELECT and UPDATE statements to reach the created
        // table.
        String db_tablename_alarm = "Kronos_Alarms";
        //Query to create the alarm table if not present
        String createquery = "CREATE TABLE IF NOT EXISTS "
                + context.getResources().getString(R.string.db_task_alarm)+ " ( Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, AId " +
                "INTEGER NOT NULL , TId INTEGER NOT NULL, AlarmDate VARCHAR NOT NULL, AlarmTime VARCHAR NOT NULL, " +
                "RepeatType VARCHAR NOT NULL, AlarmStatus VARCHAR NOT NULL)";
        // Ensures the table exists before the SELECT, so a fresh database returns no rows instead
        // of raising an SQL error.
        db.execSQL(createquery);
        SimpleDateFormat df = new SimpleDateFormat("dd/MM");
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

        //Get the settings names from the shared preference
        SharedPreferences sp = context.getSharedPreferences("Kronos_Settings", Context.MODE_PRIVATE);
        // Without saved settings, alarms fire at the stored time and repeat hourly.
        String remind_t = sp.getString("Remind Time", "On Time");
        String snooze_t = sp.getString("Snooze Time", "1 hour");
        //Get the current status of Alarm
        String alarmstatus = context.getString(R.string.alarmactive);
        // Only rows whose status equals the active string are read. CanelReciever writes the
        // inactive string for cancelled "No repeat" alarms, which drops them from later runs.
        String getalarms = "SELECT * FROM " + db_tablename_alarm + " WHERE AlarmStatus='" + alarmstatus + "'";
        Cursor cur = db.rawQuery(getalarms, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    //for each alarm get the alarm id, time, date and repeat type
                    int aid = cur.getInt(cur.getColumnIndex("AId"));
                    String caltime = cur.getString(cur.getColumnIndex("AlarmTime"));
                    String date = cur.getString(cur.getColumnIndex("AlarmDate"));
                    String repeat = cur.getString(cur.getColumnIndex("RepeatType"));
                    Calendar alarmtime = Calendar.getInstance();
                    Date atime = new Date();
                    try {
                        // If the stored time fails to parse, atime keeps the current moment, and
                        // the alarm is set for the current hour and minute.
                        atime = tf.parse(caltime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    alarmtime.setTime(atime);
                    int hr = alarmtime.get(Calendar.HOUR_OF_DAY);
                    int min = alarmtime.get(Calendar.MINUTE);
                    // Today's date with the stored hour and minute. Seconds and milliseconds are
                    // left at their current values.
                    Calendar setalarm = Calendar.getInstance();
                    setalarm.set(Calendar.HOUR_OF_DAY, hr);
                    setalarm.set(Calendar.MINUTE, min);
                    // For example, a stored 09:00 with "30 minutes before" gives 08:30 today.
                    // Unknown values add zero hours, which is the same as "On Time".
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
                     //check is the alarm date matches with today's date
                    Calendar cal = Calendar.getInstance();
                    // Formatting and parsing back with dd/MM sets both calendars to 1970 at
                    // midnight, so equals and after compare only day and month. The stored date is
                    // then moved to the year that puts it nearest today, so across a year end 31/12
                    // counts as before 01/01 and 04/01 as after 28/12.
                    String datetoday = df.format(cal.getTime());
                    Date tudate = new Date();
                    try {
                        tudate = df.parse(datetoday);
                    } catch (ParseException e) {}
                    cal.setTime(tudate);
                    Calendar caltaskdate = Calendar.getInstance();
                    Date tdate = new Date();
                    try {
                        tdate = df.parse(date);
                    } catch (ParseException e) {}
                    caltaskdate.setTime(tdate);
                    // 182 days is about half a year. A stored date more than that ahead of today
                    // is taken as last year, and one more than that behind is taken as next year.
                    if (caltaskdate.getTimeInMillis() - cal.getTimeInMillis() > AlarmManager.INTERVAL_DAY * 182)
                        caltaskdate.add(Calendar.YEAR, -1);
                    else if (cal.getTimeInMillis() - caltaskdate.getTimeInMillis() > AlarmManager.INTERVAL_DAY * 182)
                        caltaskdate.add(Calendar.YEAR, 1);
                    tdate = caltaskdate.getTime();
                    Calendar calcomp = Calendar.getInstance();
                    // True when the stored day and month equal today's, since both calendars hold
                    // the same 1970-based date at midnight.
                    if (cal.equals(caltaskdate)) {
                        //Pending Intent to be broadcasted for Alarm
                        Intent intent = new Intent(context, AlarmReceiver.class);
                        intent.putExtra("AId", aid);
                        intent.putExtra("RepeatType", repeat);
                        // FLAG_UPDATE_CURRENT with request code aid replaces the extras of any
                        // PendingIntent already held for this alarm. Setting it again therefore
                        // replaces, rather than duplicates, the scheduled alarm.
                        PendingIntent alarmintent = PendingIntent.getBroadcast(context, aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The snooze setting picks the repeat interval. For example, "15 minutes"
                        // fires at setalarm and then about every fifteen minutes until the alarm
                        // is cancelled.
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
                        Log.d("Child Alarm", "Child Alarm set by Parent at " + setalarm.getTime() + ", Id " + aid + ", Repeating " + repeat);
                        String s = "Child Alarm set by Parent at " + setalarm.getTime() + ", Id " + aid + ", Repeating " + repeat;
                    }
                    String nextdate;
                    String updaterepeattaskdate;
                    // Only Daily repeats are scheduled from a past date. Weekly and Monthly
                    // repeats only have their stored date moved, and are scheduled on the run
                    // where that date equals today.
                    switch (repeat) {
                        case "Daily":
                            // For example, a Daily alarm stored as 03/05 on a run dated 05/05 is
                            // rewritten to 05/05 and set for today's time. The next run then
                            // treats it as past again, so it fires every day.
                            if(cal.after(caltaskdate)) {
                                nextdate = datetoday;
                                // Changes only the local calendar. The database gets the new date
                                // through the UPDATE below.
                                caltaskdate.set(Calendar.DAY_OF_MONTH,cal.get(Calendar.DAY_OF_MONTH));
                                //Update the date for repeated daily alarm to today's date after alarm is passed.
                                updaterepeattaskdate = "UPDATE " + db_tablename_alarm + " SET AlarmDate='" + nextdate + "' WHERE AId=" + aid;
                                db.execSQL(updaterepeattaskdate);
                                //Pending Intent to be broadcasted for Alarm
                                Intent intent = new Intent(context, AlarmReceiver.class);
                                intent.putExtra("AId", aid);
                                intent.putExtra("RepeatType", repeat);
                                PendingIntent alarmintent = PendingIntent.getBroadcast(context, aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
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
                                Log.d("Child Alarm", "Child Alarm set by Parent at " + setalarm.getTime() + ", Id " + aid + ", Repeating " + repeat);
                                String s = "Child Alarm set by Parent at " + setalarm.getTime() + ", Id " + aid + ", Repeating " + repeat;
                            }
                            break;
                        case "Weekly":
                            // Steps forward seven days at a time from the stored date until the
                            // date is no longer before today. Stored 01/03 with today 10/03 goes
                            // to 08/03 and then 15/03, and 15/03 is saved.
                            if(cal.after(caltaskdate)) {
                                calcomp.setTime(tdate);
                                do {
                                    calcomp.add(Calendar.DATE, 7);
                                } while (cal.after(calcomp));
                                nextdate = df.format(calcomp.getTime());
                                updaterepeattaskdate = "UPDATE " + db_tablename_alarm + " SET AlarmDate='" + nextdate + "' WHERE AId=" + aid;
                                db.execSQL(updaterepeattaskdate);
                            }
                            break;
                        case "Monthly":
                            if(cal.after(caltaskdate)) {
                                calcomp.setTime(tdate);
                                // Keeps the original day, so short months do not shorten the day
                                // for the months after them.
                                int day = calcomp.get(Calendar.DAY_OF_MONTH);
                                do {
                                    // Calendar.add clamps the day to the month length, so each
                                    // step puts the stored day back where the month has it:
                                    // 31/01 gives 28/02 in 1970, then 31/03.
                                    calcomp.add(Calendar.MONTH, 1);
                                    calcomp.set(Calendar.DAY_OF_MONTH, Math.min(day, calcomp.getActualMaximum(Calendar.DAY_OF_MONTH)));
                                } while (cal.after(calcomp));
                                // Saved as "dd/MM" without a year, so the half-year rule above
                                // places it on later runs.
                                nextdate = df.format(calcomp.getTime());
                                updaterepeattaskdate = "UPDATE " + db_tablename_alarm + " SET AlarmDate='" + nextdate + "' WHERE AId=" + aid;
                                db.execSQL(updaterepeattaskdate);
                            }
                            break;
                    }

                } while (cur.moveToNext());
            }
            cur.close();
        }
        // Closed after the cursor, because the UPDATE statements in the loop need the database
        // open while rows are still being read.
        db.close();
    }

    //Insert Logs
    private void insertlog(String log, Context context) {
        // Writes one entry into the logs table, passing the text as a bound parameter so quotes in
        // it cannot break the statement.
        db = context.openOrCreateDatabase(context.getResources().getString(R.string.db_name), Context.MODE_PRIVATE, null);
        String insert = "INSERT INTO logs (log) VALUES (?)";
        db.execSQL(insert, new Object[]{log});
    }
}

/*
 * Shows one scheduled task from the Kronos_Task_Sched table, chosen by the "TaskId" intent extra,
 * and offers menu actions on it. onCreate reads the row once, fills text views and five priority
 * icons, and keeps the title in a field that the schedule-now and remove actions need later. Each
 * action reopens the same SQLite database and closes it again. The db field is reassigned by every
 * method that opens the database, and each one closes it before returning. Scheduling for today
 * re-arms the task's alarms through AlarmManager and logs an activity row, while removing cancels
 * the alarms before deleting the task row.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.transition.Explode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ComingUpDetailActivity extends AppCompatActivity {
    /**
     * Shared handle reassigned by onCreate, the share and remove actions and both alarm helpers;
     * each closes it when done, so it holds no open connection between calls.
     */
    SQLiteDatabase db = null;
    /**
     * Used only by the schedule-now action, which keeps its cursor open while kronos_notify_now
     * opens and closes db.
     */
    SQLiteDatabase db_menu = null;
    Intent in;
    /**
     * ttile is set only when onCreate finds the task row and stays null otherwise, which
     * onOptionsItemSelected checks. convdeadline is overwritten by both onCreate and the share
     * action.
     */
    String ttile, tdesc, trepeat, convdeadline;
    TextView ttitlev, tdescv, tdeadlinev, tscheddate, tstatus;
    /**
     * Five priority icons, marked from left to right up to the task's priority.
     */
    ImageView prio1, prio2, prio3, prio4, prio5;
    Toolbar tb;
    AdView mAdView;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comingup_detail);
        tb = (Toolbar) findViewById(R.id.nav_toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Explode transitions need API 21; older devices keep the default window animations.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }
        mAdView = (AdView) findViewById(R.id.adv_View);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // mAdView is null when the layout has no view with this id, so every ad call in the
        // lifecycle methods is guarded.
        if(mAdView!=null)
            mAdView.loadAd(adRequest);

        String db_name = "Kronos_Manager";
        // Opened here and closed at the end of onCreate once the row has been read.
        db = openOrCreateDatabase(db_name, MODE_PRIVATE, null);

        ttitlev = (TextView) findViewById(R.id.TaskTitle);
        tdescv = (TextView) findViewById(R.id.TaskDesc);
        tdeadlinev = (TextView) findViewById(R.id.Deadline);
        tscheddate = (TextView) findViewById(R.id.Sched_date);
        tstatus = (TextView) findViewById(R.id.Task_status);
        prio1 = (ImageView) findViewById(R.id.imagepriority1);
        prio2 = (ImageView) findViewById(R.id.imagepriority2);
        prio3 = (ImageView) findViewById(R.id.imagepriority3);
        prio4 = (ImageView) findViewById(R.id.imagepriority4);
        prio5 = (ImageView) findViewById(R.id.imagepriority5);

        in = getIntent();
        // Defaults to 0 when the extra is missing; the query then matches only a task whose Id is
        // 0, otherwise no row, and the views stay empty.
        int intent_tid = in.getIntExtra("TaskId",0);
        String db_tablename = "Kronos_Task_Sched";
        String get_task_query = "SELECT * FROM "+db_tablename+" WHERE Id="+intent_tid+"";
        Cursor c = db.rawQuery(get_task_query, null);
        if(c!=null){
            if(c.moveToFirst()){
                // Every matched row overwrites the same views and fields, so the last row read is
                // the one shown.
                do{
                    ttile = c.getString(c.getColumnIndex("TaskTitle"));
                    tdesc = c.getString(c.getColumnIndex("TaskDesc"));
                    int tdeadline = c.getInt(c.getColumnIndex("Deadline"));
                    String tdate = c.getString(c.getColumnIndex("TaskDate"));
                    int tpriority = c.getInt(c.getColumnIndex("Priority"));
                    String status = c.getString(c.getColumnIndex("TaskStatus"));
                    trepeat = c.getString(c.getColumnIndex("RepeatType"));
                    ttitlev.setText(ttile);
                    tdescv.setText(tdesc);
                    // A status equal to the pending string shows as "Task " plus that status; any
                    // other status gets "ed" appended after it.
                    tstatus.setText(status.equals(getString(R.string.pending)) ? "Task "+ status : "Task "+ status +"ed");
                    // Deadline is stored in minutes, e.g. 870 becomes "14:30".
                    convdeadline = restoretimefmt(tdeadline);
                    // Turns the 24-hour deadline into 12-hour form with AM/PM and the "dd/MM" date
                    // into day plus short month name in the default locale: "14:30" becomes "02:30
                    // PM" and "05/03" becomes "05 Mar". Lenient parsing also reads unpadded "2:5"
                    // as 02:05.
                    try {
                        SimpleDateFormat f1 = new SimpleDateFormat("HH:mm");
                        Date d = f1.parse(convdeadline);
                        f1 = new SimpleDateFormat("hh:mm a");
                        convdeadline =  f1.format(d).toString();
                        f1 = new SimpleDateFormat("dd/MM");
                        Date td = f1.parse(tdate);
                        f1 = new SimpleDateFormat("dd MMM");
                        tdate =  f1.format(td);
                    } catch (ParseException e) {}

                    // When parsing fails, e.g. for a negative deadline "- 1:30", the exception
                    // skips the rest of the try block, so the deadline keeps its raw form and the
                    // date stays in "dd/MM".
                    tdeadlinev.setText("Due by : "+convdeadline);
                    tscheddate.setText("Dated : "+tdate);
                    // Priority N from 0 to 5 marks the first N icons and clears the rest; 3 marks
                    // icons one to three and clears four and five. Any value outside that range
                    // clears all five, as 0 does.
                    switch (tpriority){
                        case 0:
                            prio1.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                        case 1:
                            prio1.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                        case 2:
                            prio1.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                        case 3:
                            prio1.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                        case 4:
                            prio1.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                        case 5:
                            prio1.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioset);
                            break;
                        default:
                            prio1.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                    }
                }while(c.moveToNext());
            }
            c.close();
        }
        db.close();
    }

    // Turns a deadline in minutes into "H:m", prefixed with "- " when negative
    private String restoretimefmt(int time){
        String timefmt="";
        int hours=0;
        int minutes=0;
        // Java integer division and remainder round toward zero, so both parts carry the sign of
        // time: -90 gives hours -1 and minutes -30, returned as "- 1:30"; -30 gives hours 0 and
        // minutes -30, returned as "- 0:30".
        hours = (time / 60);
        minutes = (time % 60);
        if(minutes<0 || hours<0){
            hours = Math.abs(hours);
            minutes = Math.abs(minutes);
            timefmt = "- "+hours+":"+minutes;
        }
        else{
            // No zero padding is added: 125 yields "2:5".
            timefmt = hours+":"+minutes;
        }
        return timefmt;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // On API 21 and later finishAfterTransition is also called, so the Explode exit transition
        // set in onCreate can run.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        }
    }

    @Override
    public void onPause() {
        // The ad is paused before the superclass call here and resumed after it in onResume, so it
        // only runs while the activity is in the foreground.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // The ad view is released before the activity itself is torn down.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_comingup_detail, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // ttile stays null when onCreate found no task row; there is then no task to schedule or
        // remove.
        if (ttile == null && (id == R.id.action_now || id == R.id.action_remove))
            return true;

        // The settings, about and help branches only start a screen and then reach the superclass
        // call at the end of the method.
        if (id == R.id.action_settings) {
            in = new Intent(ComingUpDetailActivity.this, SettingsActivity.class);
            startActivity(in);
        }
        else if(id == android.R.id.home){
            // On API 21 and later Up finishes with the exit transition back to the caller; older
            // versions navigate to the parent activity declared in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
                return true;
            }
            else {
                NavUtils.navigateUpFromSameTask(ComingUpDetailActivity.this);
                return true;
            }

        }
        else if(id == R.id.action_about){
            Intent inh = new Intent(ComingUpDetailActivity.this, AboutActivity.class);
            startActivity(inh);
        }
        else if(id == R.id.action_help){
            Intent inh = new Intent(ComingUpDetailActivity.this, HelpActivity.class);
            startActivity(inh);
        }
        else if(id == R.id.action_share){
            in = getIntent();
            // Share reads the row again from the database instead of using the fields, so it sends
            // what is stored at the moment of the tap.
            int intent_tid = in.getIntExtra("TaskId",0);
            String db_name = "Kronos_Manager";
            String db_tablename = "Kronos_Task_Sched";
            String get_task_query = "SELECT * FROM "+db_tablename+" WHERE Id="+intent_tid+"";
            db = openOrCreateDatabase(db_name, MODE_PRIVATE, null);
            Cursor c = db.rawQuery(get_task_query, null);
            if(c!=null){
                if(c.moveToFirst()){
                    do{
                        // These locals shadow the ttile and tdesc fields; only the convdeadline
                        // field is overwritten in this branch.
                        String ttile = c.getString(c.getColumnIndex("TaskTitle"));
                        String tdesc = c.getString(c.getColumnIndex("TaskDesc"));
                        int tdeadline = c.getInt(c.getColumnIndex("Deadline"));
                        String tdate = c.getString(c.getColumnIndex("TaskDate"));
                        convdeadline = restoretimefmt(tdeadline);
                        try {
                            SimpleDateFormat f1 = new SimpleDateFormat("HH:mm");
                            Date d = f1.parse(convdeadline);
                            f1 = new SimpleDateFormat("hh:mm a");
                            convdeadline =  f1.format(d).toString();
                            f1 = new SimpleDateFormat("dd/MM");
                            Date td = f1.parse(tdate);
                            // The shared date uses "dd/MMM" with a slash, e.g. "05/Mar", unlike
                            // the "dd MMM" shown on screen.
                            f1 = new SimpleDateFormat("dd/MMM");
                            tdate =  f1.format(td);
                        } catch (ParseException e) {}
                        Intent sharetask = new Intent(Intent.ACTION_SEND);
                        sharetask.setType("text/html");
                        sharetask.putExtra(Intent.EXTRA_SUBJECT, ttile);
                        // Html.fromHtml turns the markup into styled text with a bold title, line
                        // breaks and a link, which is sent as EXTRA_TEXT under the text/html type.
                        sharetask.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Hi, I want to share this task, <b>" + ttile + "</b> with you! <br> Description: " + tdesc + ". <br> Its scheduled for " + tdate + " at " + convdeadline + ".<br> Via <a href=\"https://play.google.com/store/apps/details?id=com.elvara.kronosmanager\"> DayMan Scheduler</a>."));
                        // One chooser is started for each matched row.
                        startActivity(Intent.createChooser(sharetask, "Share Task:"));
                    }while(c.moveToNext());
                }
                c.close();
            }
            db.close();
            // The analytics event is sent whenever this item is picked, whether or not a row
            // matched.
            Tracker t = ((KronosAnalytics) getApplication()).getTracker(
                    KronosAnalytics.TrackerName.APP_TRACKER);
            t.enableAdvertisingIdCollection(true);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Task Shared")
                    .setAction("Task Shared")
                    .build());
        }
        else if(id == R.id.action_now){
            in = getIntent();
            int intent_tid = in.getIntExtra("TaskId",0);
            // The current time gives both the new TaskDate in "dd/MM" (e.g. "05/03") and the
            // activity date in "dd MMM" (e.g. "05 Mar").
            Calendar c = Calendar.getInstance();
            SimpleDateFormat db_f = new SimpleDateFormat("dd/MM");
            String db_tdate = db_f.format(c.getTime());
            String db_name = "Kronos_Manager";
            String db_tablename = "Kronos_Task_Sched";
            String db_activity_tablename = "Kronos_Activity";
            String db_tstatus = "Pending";
            String activity_status = "Task Scheduled for today";
            // ttile is filled only by onCreate; the check at the top returns when no task row
            // matched there. Quotes are doubled so the title stays inside the SQL string literal.
            String fttile=ttile.replaceAll("'","''");
            // The status is read before the UPDATE below runs, so kronos_notify_now receives the
            // status the task had before it is reset to Pending.
            String gettstatus = "SELECT TaskStatus FROM "+db_tablename+" WHERE Id="+intent_tid;
            String task_today = "UPDATE "+db_tablename+" SET TaskStatus='"+db_tstatus+"',TaskDate='"+db_tdate+"' WHERE Id="+intent_tid+"";
            SimpleDateFormat df = new SimpleDateFormat("dd MMM");
            String dbdatetoday = df.format(c.getTime());
            String insertactivity = "INSERT INTO "+db_activity_tablename+"(ActivityType, TaskTitle, Date) VALUES ('"+activity_status+"','"+fttile+"','"+dbdatetoday+"')";
            // This handle goes in db_menu rather than db because kronos_notify_now reassigns and
            // closes db while this cursor is still being read.
            db_menu = openOrCreateDatabase(db_name, MODE_PRIVATE, null);
            Cursor cur = db_menu.rawQuery(gettstatus, null);
            if(cur!=null){
                if(cur.moveToFirst()){
                    do{
                        String taskstatus = cur.getString(cur.getColumnIndex("TaskStatus"));
                        // Alarms are re-armed once for each status row; the alarm rows themselves
                        // are found by TId inside the helper.
                        kronos_notify_now(intent_tid, taskstatus);
                    }while(cur.moveToNext());
                }
                cur.close();
            }
            // Runs after the cursor is closed: the task becomes Pending and dated today, and one
            // activity row records the change.
            db_menu.execSQL(task_today);
            db_menu.execSQL(insertactivity);
            db_menu.close();
            Toast.makeText(getApplicationContext(), "Task Scheduled for today.", Toast.LENGTH_LONG).show();
            // The dashboard is started without finishing this activity.
            Intent ins = new Intent(ComingUpDetailActivity.this, DashboardActivity.class);
            startActivity(ins);
        }
        else if(id == R.id.action_edit){
            in = getIntent();
            int intent_tid = in.getIntExtra("TaskId",0);
            Intent edit_in = new Intent(ComingUpDetailActivity.this, EditTaskActivity.class);
            // The same id is passed on, including the default 0 when the extra was missing.
            edit_in.putExtra("TaskId", intent_tid);
            startActivity(edit_in);
        }
        else if(id==R.id.action_remove){
            in = getIntent();
            int intent_tid = in.getIntExtra("TaskId",0);
            String db_name = "Kronos_Manager";
            String db_tablename = "Kronos_Task_Sched";
            String db_activity_tablename = "Kronos_Activity";
            String activity_status = "Task Deleted";
            String fttile=ttile.replaceAll("'","''");
            String deletetask = "DELETE FROM "+db_tablename+" WHERE Id="+intent_tid+"";
            // The task's alarms are looked up by its id.
            delete_kronos_notify(intent_tid);
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd MMM");
            String dbdatetoday = df.format(c.getTime());
            String insertactivity = "INSERT INTO "+db_activity_tablename+"(ActivityType, TaskTitle, Date) VALUES ('"+activity_status+"','"+fttile+"','"+dbdatetoday+"')";

            // Reopened because delete_kronos_notify closed the shared db; the alarm rows are
            // removed first, then the task row, then the activity entry is added.
            db = openOrCreateDatabase(db_name, MODE_PRIVATE, null);
            db.execSQL(deletetask);
            db.execSQL(insertactivity);
            db.close();
            Toast.makeText(getApplicationContext(), "Task Deleted.", Toast.LENGTH_LONG).show();
            Intent ins = new Intent(ComingUpDetailActivity.this, DashboardActivity.class);
            startActivity(ins);
        }
        return super.onOptionsItemSelected(item);
    }

    private void kronos_notify_now(int intent_tid, String taskstatus) {
        String db_name = "Kronos_Manager";
        // Both settings come from the "Kronos_Settings" preferences and default to a one-hour
        // reminder and a one-hour snooze when unset.
        SharedPreferences sp = getSharedPreferences("Kronos_Settings", MODE_PRIVATE);
        String remind_t = sp.getString("Remind Time","1 hour before");
        String snooze_t = sp.getString("Snooze Time","1 hour");
        SimpleDateFormat df = new SimpleDateFormat("dd/MM");
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
        // Assigned to the shared db field and closed at the end, so the caller's own handle must
        // be a different one.
        db = getApplicationContext().openOrCreateDatabase(db_name, MODE_PRIVATE, null);
        String getalarms = "SELECT * FROM Kronos_Alarms WHERE TId="+intent_tid;
        Cursor dcur = db.rawQuery(getalarms, null);
        if(dcur!=null){
            // One pass per alarm row of the task.
            if(dcur.moveToFirst()){
                do{
                    int aid = dcur.getInt(dcur.getColumnIndex("AId"));
                    String caltime = dcur.getString(dcur.getColumnIndex("AlarmTime"));
                    String caldate = dcur.getString(dcur.getColumnIndex("AlarmDate"));
                    String repeat = dcur.getString(dcur.getColumnIndex("RepeatType"));
                    Calendar alarmtime = Calendar.getInstance();
                    Date atime=new Date();
                    try {
                        // Only the time of day is taken from AlarmTime in "HH:mm"; if parsing
                        // fails, atime keeps the current time and the alarm is built from now.
                        atime = tf.parse(caltime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    alarmtime.setTime(atime);
                    int hr = alarmtime.get(Calendar.HOUR_OF_DAY);
                    int min = alarmtime.get(Calendar.MINUTE);
                    // Month and day come from today's date, so every alarm is set for today at its
                    // stored hour and minute; the year, seconds and milliseconds stay those of the
                    // current moment.
                    Calendar today = Calendar.getInstance();
                    int mh = today.get(Calendar.MONTH);
                    int day = today.get(Calendar.DAY_OF_MONTH);
                    Calendar setalarm = Calendar.getInstance();
                    setalarm.set(Calendar.MONTH, mh);
                    setalarm.set(Calendar.DAY_OF_MONTH, day);
                    setalarm.set(Calendar.HOUR_OF_DAY, hr);
                    setalarm.set(Calendar.MINUTE, min);

                    // The reminder offset is subtracted from the alarm time. Calendar.add rolls
                    // over, so 00:30 with "1 hour before" becomes 23:30 on the previous day.
                    // Unknown values leave the time unchanged, like "On Time".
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

                    Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
                    intent.putExtra("AId",aid);
                    intent.putExtra("RepeatType",repeat);
                    // The request code is the AId, which delete_kronos_notify uses to find this
                    // broadcast again; FLAG_UPDATE_CURRENT replaces the extras of an existing
                    // PendingIntent with the same code and receiver.
                    PendingIntent alarmintent = PendingIntent.getBroadcast(getApplicationContext(), aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                    // The snooze setting picks the repeat interval; "No Snooze" and any unknown
                    // value pass an interval of 0.
                    switch (snooze_t){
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

                    // Calendar.MONTH is zero-based, hence the +1; the date is stored unpadded as
                    // "d/M", so 5 March becomes "5/3", and a reminder rolled back past midnight
                    // stores the previous day.
                    int month = setalarm.get(Calendar.MONTH) + 1;
                    String fwddate = setalarm.get(Calendar.DAY_OF_MONTH) + "/" + month;
                    String alarmstatus = getString(R.string.alarmactive);
                    // The table name comes from a string resource; the row is marked with the
                    // active-alarm status string.
                    String updatealarm = "UPDATE " + getResources().getString(R.string.db_task_alarm) + " SET  AlarmDate='" + fwddate + "', AlarmStatus='" + alarmstatus + "' WHERE AId="+aid;
                    db.execSQL(updatealarm);

                    Log.d("Child Alarm", "Child Alarm Scheduled at " + setalarm.getTime() + ", Id "+aid+", Repeating "+repeat);
                    String log = "Child Alarm Scheduled at " + setalarm.getTime() + ", Id "+aid+", Repeating "+repeat;
                    // Enabling BootReceiver here ties it to the existence of scheduled alarms.
                    ComponentName receiver = new ComponentName(getApplicationContext(), BootReceiver.class);
                    PackageManager pm = getApplicationContext().getPackageManager();

                    // Runs once per alarm row. DONT_KILL_APP keeps the process alive while
                    // BootReceiver is enabled, so the alarms are set again after a reboot.
                    pm.setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);

                }while(dcur.moveToNext());
            }
            dcur.close();
        }
        db.close();
    }

    private void insertlog(String log){
        db = openOrCreateDatabase(getResources().getString(R.string.db_name), MODE_PRIVATE, null);
        String insert = "INSERT INTO logs (log) VALUES ('"+log+"')";
        db.execSQL(insert);
        db.close();
    }

    /**
     * Splits minutes like restoretimefmt but returns {hours, minutes} with the sign dropped: -90
     * gives {1, 30}, 125 gives {2, 5}.
     */
    private int[] restoredeadline(int time){
        int[] deadline = new int[2];
        int hours=0;
        int minutes=0;
        hours = (time / 60);
        minutes = (time % 60);
        if(minutes<0 || hours<0){
            deadline[0] = Math.abs(hours);
            deadline[1] = Math.abs(minutes);
        }
        else{
            deadline[0] = hours;
            deadline[1] = minutes;
        }
        return deadline;
    }

    /**
     * Cancels each alarm of the task (its Kronos_Alarms rows with this TId) and deletes its row.
     * Each broadcast was registered with its AId as request code. Extras are ignored when matching
     * PendingIntents, so only the AId and receiver class must agree.
     */
    private void delete_kronos_notify(int intent_tid){
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);

        String db_tablename_alarm = "Kronos_Alarms";
        String db_name = "Kronos_Manager";
        db = getApplicationContext().openOrCreateDatabase(db_name, MODE_PRIVATE, null);
        // The task id is bound as a query argument here.
        Cursor cur = db.rawQuery("SELECT AId FROM " + db_tablename_alarm + " WHERE TId=?", new String[]{String.valueOf(intent_tid)});
        // A new cursor starts before its first row, so moveToNext visits each row in turn, and an
        // empty result skips the loop.
        while (cur.moveToNext()) {
            int aid = cur.getInt(cur.getColumnIndex("AId"));
            PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String deletalarm = "DELETE FROM " + db_tablename_alarm + " WHERE AId=?";
            // Cancelling and deleting the row both depend on the alarm service being available;
            // when it is null, the row stays in the table.
            if (alarmMgr != null) {
                alarmMgr.cancel(alarmIntent);
                db.execSQL(deletalarm, new Object[]{aid});
            }
        }
        cur.close();
        db.close();
        String log = "Child Alarm Deleted Id"+intent_tid;
    }
}

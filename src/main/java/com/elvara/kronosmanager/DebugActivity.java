/*
 * Developer debug screen that prints the raw rows of the app's SQLite tables into one TextView and
 * runs the task housekeeping passes on demand, each picked from the options menu. Every handler
 * opens its own SQLiteHelper, does its reads or writes, and closes it again, so the only state
 * shared between handlers is the debug_info view. Each show_ method clears debug_info with a
 * heading and then appends one line per row. The parent-alarm item runs execute_alarm_manager,
 * which walks Task_Time, schedules broadcasts to AlarmReceiver through set_alarm and
 * set_compatible_alarm, and writes dates and statuses back through update_data. Two dialogs probe,
 * without creating anything, whether a PendingIntent is registered for a given id.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvara.kronosmanager.alarms.AlarmProtocol;
import com.elvara.kronosmanager.alarms.AlarmRemind;
import com.elvara.kronosmanager.alarms.AlarmSetter;
import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;
import com.elvara.kronosmanager.helper.Constants;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.services.GeofenceService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity with no long-lived fields besides the analytics handle and the output view; every menu
 * action builds what it needs and releases it before returning.
 */
public class DebugActivity extends AppCompatActivity {

    //Firebase Instance
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Single output area shared by all show_ methods. Each one replaces the text, so only the last
     * table chosen is visible, and the parent-alarm and protocol actions end by showing Task_Time
     * so their changes can be seen.
     */
    TextView debug_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before any findViewById call below, or those lookups
        // return null.
        setContentView(R.layout.activity_debug);

        //Firebase Intgration
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Show Back Button in ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Bound before show_primary_data runs, because every show_ method writes into this view.
        debug_info = (TextView) findViewById(R.id.debug_info);
        //Show Data in Debug Info
        show_primary_data();

        //Initialize All AdMob Related Stuff
        MobileAds.initialize(getApplicationContext(),getString(R.string.ad_unit_id));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Devices registered with addTestDevice get test ads instead of live ones for this
        // request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("79BF65C6D1AE2D72ED239B5DF1188B5D")
                .build();
        mAdView.loadAd(adRequest);
        // Only failures are handled; the listener logs the numeric error code and leaves the
        // screen working without an ad.
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.w("AdMob Error","onAdFailedToLoad:"+i);
            }
        });

        //Track this event in firebase
        Bundle bundle = new Bundle();
        // Logged on every onCreate, so a recreated activity, for example after a rotation, records
        // the event again.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "debugging");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "admin_event");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_debug, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Up/Home closes the screen, using a shared-element transition if one was set.
        if (id == android.R.id.home){
            supportFinishAfterTransition();
        }else if(id == R.id.action_primary_task){
            show_primary_data();
        }else if(id == R.id.action_task_time){
            show_time_data();
        }else if(id == R.id.action_task_location){
            show_location_data();
        }else if(id == R.id.action_task_activity){
            show_activity_data();
        }else if(id == R.id.action_task_stats){
            show_stats_data();
        }else if(id == R.id.action_task_log){
            show_log_data();
        }else if(id == R.id.action_parent_alarm){
            // Order matters here: reschedule and rewrite Task_Time first, then record today's
            // statistics from the updated statuses, then show Task_Time so the rewritten rows are
            // visible.
            execute_alarm_manager(getApplicationContext());
            add_task_statistics(getApplicationContext());
            show_time_data();
        }else if(id == R.id.action_task_protocol){
            // Trims Task_Activity before dumping overdue tasks, so the activity rows added by
            // manage_incomplete_tasks survive this run; the returned row count is ignored.
            remove_old_activities(getApplicationContext());
            manage_incomplete_tasks(getApplicationContext());
            show_time_data();
        }else if(id == R.id.action_show_settings){
            show_settings();
        }else if(id == R.id.action_check_alarm){
            check_alarm();
        }else if(id == R.id.action_check_geo_fence){
            check_geo_fence();
        }else if(id == R.id.action_show_compat){
            //Open Compatibility Activity
            Intent in = new Intent(DebugActivity.this,CompatibilityActivity.class);
            startActivity(in);
        }

        // Every id, matched or not, is reported as handled, so no item reaches the superclass
        // handler.
        return true;
    }

    /**
     * Counts the Task_Time rows joined to Task whose Status is Pending and keeps at most one
     * Task_Stats row per day of the month. For example, on the 14th with 3 pending rows it inserts
     * (14, 3, 0); a later run on the 14th with 5 pending rows inserts nothing and the first count
     * stays.
     */
    private void add_task_statistics(Context context) {
        //Create a Instance
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();
        SQLiteDatabase dbr = db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        //Check the date for the statistics
        int day_of_month = Calendar.getInstance().get(Calendar.DATE);

        // Rows are keyed only by day number, so the table is emptied on the 1st; without this,
        // last month's rows would block the new month's inserts. Each run on the 1st empties it
        // again, so the last run on that day wins.
        if (day_of_month == 1){
            //Reset Statistics table
            dbw.execSQL("DELETE FROM Task_Stats");
        }

        //Get the total number of task done for today
        int total_task_count_today;
        int total_task_done;
        // The inner join counts only time rows whose Time_Task_Id matches an existing Task_Id.
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");
        String query_data = "Status = ? ";
        Cursor cursor = queryBuilder.query(dbr,null,query_data,new String[]{"Pending"},null,null,null);
        total_task_count_today = cursor.getCount();
        //when task are completed include here
        total_task_done = 0;
        cursor.close();

        // Checks for an existing row for today's day number; a match means today's statistics are
        // already stored.
        Cursor cursor_check = dbr.query("Task_Stats", new String[]{"Month_Date"}, "Month_Date = ?", new String[]{day_of_month + ""}, null, null, null);
        int stats_entry = cursor_check.getCount();

        if (stats_entry == 0) {
            //Now Add this data
            ContentValues stats_val = new ContentValues();
            stats_val.put("Month_Date", day_of_month);
            stats_val.put("Task_Today",total_task_count_today);
            stats_val.put("Task_Done_Today", total_task_done);

            // Inserted only when no row for today exists, which keeps the one-row-per-day rule.
            dbw.insert("Task_Stats", null, stats_val);
        }
        cursor_check.close();

        dbw.close();
        dbr.close();
        db.close();

        //Finally do log
        Log.d("DayMan:ParentAlarm","Added Stats with "+total_task_count_today+" tasks today");

    }

    /**
     * Prints each statistics row as "day) total - done", for example "14) 3 - 0".
     */
    private void show_stats_data() {
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();

        debug_info.setText("Task_Stats\n\n");

        Cursor cur = dbr.rawQuery("SELECT * FROM Task_Stats",null);
        if (cur != null){
            if (cur.moveToFirst()){
                do {
                    debug_info.append(cur.getInt(cur.getColumnIndex("Month_Date"))+") "+cur.getInt(cur.getColumnIndex("Task_Today"))+" - "
                                       +cur.getInt(cur.getColumnIndex("Task_Done_Today"))+"\n");
                }while (cur.moveToNext());
            }
            cur.close();
        }

        dbr.close();
        db.close();
    }

    /**
     * Asks for an id and reports in a toast whether a service PendingIntent with that request code
     * is registered for GeofenceService.
     */
    private void check_geo_fence() {
        //Create Input Dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(DebugActivity.this);

        final EditText edittext = new EditText(getApplicationContext());
        alert.setTitle("Enter Alarm Id");

        alert.setView(edittext);

        alert.setPositiveButton("Check", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int aid;
                try {
                    // Empty or non-numeric text shows a toast and returns without checking
                    // anything.
                    aid = Integer.parseInt(edittext.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(),"Alarm id must be a number",Toast.LENGTH_LONG).show();
                    return;
                }

                // FLAG_NO_CREATE makes the lookup return null instead of creating a PendingIntent,
                // so the check leaves no trace behind.
                boolean alarmUp;
                // Reports whether a service PendingIntent exists for this request code with
                // GeofenceService as its target, as the fences are registered. A PendingIntent made
                // by another factory method or for another class will not match.
                alarmUp = (PendingIntent.getService(getApplicationContext(), aid,
                        new Intent(getApplicationContext(),
                                GeofenceService.class),
                        PendingIntent.FLAG_NO_CREATE) != null);

                if (alarmUp)
                {
                    Toast.makeText(getApplicationContext(),"Alarm is up : "+aid,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),"Alarm is down : "+aid,Toast.LENGTH_LONG).show();
                }
            }
        });

        // No action is needed; the dialog button dismisses the dialog by itself.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();

    }

    /**
     * Asks for an id and checks whether a broadcast PendingIntent with that request code exists.
     * The target class is picked from the id, because a lookup matches only when both the request
     * code and the intent's component match; extras such as Alarm_Id play no part in the match.
     */
    private void check_alarm() {
        //Create Input Dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(DebugActivity.this);

        final EditText edittext = new EditText(getApplicationContext());
        alert.setTitle("Enter Alarm Id");

        alert.setView(edittext);

        alert.setPositiveButton("Check", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text must parse as an int; empty or non-numeric input is answered with a
                // toast and checks nothing.
                int aid;
                try {
                    aid = Integer.parseInt(edittext.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(),"Alarm id must be a number",Toast.LENGTH_LONG).show();
                    return;
                }

                boolean alarmUp;
                // The three fixed ids map to their own receiver classes. Any other id is treated
                // as a task alarm, which set_alarm registers for AlarmReceiver with Time_Id as the
                // request code. A task whose Time_Id equals one of these constants is checked
                // against that fixed alarm's class instead.
                switch (aid){
                    case Constants.parent_alarm_id:
                        alarmUp = (PendingIntent.getBroadcast(getApplicationContext(), aid,
                                        new Intent(getApplicationContext(),
                                                AlarmSetter.class),
                                        PendingIntent.FLAG_NO_CREATE) != null);
                        break;
                    case Constants.reminder_alarm_id:
                        alarmUp = (PendingIntent.getBroadcast(getApplicationContext(), aid,
                                        new Intent(getApplicationContext(),
                                                AlarmRemind.class),
                                        PendingIntent.FLAG_NO_CREATE) != null);
                        break;
                    case Constants.protocol_alarm_id:
                        alarmUp = (PendingIntent.getBroadcast(getApplicationContext(), aid,
                                        new Intent(getApplicationContext(),
                                                AlarmProtocol.class),
                                        PendingIntent.FLAG_NO_CREATE) != null);
                        break;
                    default:
                        alarmUp = (PendingIntent.getBroadcast(getApplicationContext(), aid,
                                        new Intent(getApplicationContext(),
                                                AlarmReceiver.class),
                                        PendingIntent.FLAG_NO_CREATE) != null);
                }

                // Up means a matching PendingIntent is currently registered; down means none was
                // found for that id and class.
                if (alarmUp)
                {
                    Toast.makeText(getApplicationContext(),"Alarm is up : "+aid,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),"Alarm is down : "+aid,Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();

    }

    /**
     * Shows the preference values the alarm code reads. "NA" means the key is unset, in which case
     * set_alarm falls back to "On Time" and "No Snooze".
     */
    private void show_settings(){
        debug_info.setText("Settings\n\n");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DebugActivity.this);

        debug_info.append("Ringtone Status : "+sharedPref.getBoolean("notification_tone_status",true)+"\n");
        debug_info.append("Ringtone : "+sharedPref.getString("notifications_ringtone","NA")+"\n");

        debug_info.append("Remind Time : "+sharedPref.getString("remind_time","NA")+"\n");
        debug_info.append("Snooze Time : "+sharedPref.getString("snooze_time","NA")+"\n");
    }

    /**
     * Keeps only the newest 20 Task_Activity rows by Activity_Id. With ids 1 to 25, rows 1 to 5
     * are deleted; with 20 rows or fewer, nothing is deleted.
     */
    private void remove_old_activities(Context context){
        //First Create a Database Instance
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();

        //Customizable Data
        String limit = "20";

        String activity_query = "SELECT Activity_Id " +
                "FROM Task_Activity " +
                "ORDER BY Activity_Id DESC " +
                "LIMIT "+limit;

        String delete_query = "DELETE FROM Task_Activity " +
                "WHERE Activity_Id " +
                "NOT IN (SELECT Activity_Id FROM ("+activity_query+"))";

        dbw.execSQL(delete_query);

        dbw.close();
        db.close();
    }

    /**
     * Marks each pending, non-repeating time row whose date is before today as Dumped with an
     * Inactive alarm, and logs one Task_Activity entry per dumped row. Returns the row count of
     * the last update made, or 0 if none. For example, with today 05/03/24, a task dated 04/03/24
     * is dumped and one dated 05/03/24 stays Pending.
     */
    private long manage_incomplete_tasks(Context context) {
        long resid = 0;
        //First create a database instance
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();

        //Create a Query
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");

        String[] columns = {"Title","Time_Id","Time_Task_Id","Status","Date","Repeat"};
        String query_cond = "Status = ? AND Repeat = ? ";
        Cursor cur = queryBuilder.query(dbw,columns,query_cond,new String[]{"Pending","No Repeat"},null,null,null);

        if (cur != null){
            if (cur.moveToFirst()){
                do {
                    int aid = cur.getInt(cur.getColumnIndex("Time_Id"));
                    cur.getInt(cur.getColumnIndex("Time_Task_Id"));
                    String tdate = cur.getString(cur.getColumnIndex("Date"));
                    String ttitle = cur.getString(cur.getColumnIndex("Title"));

                    //Format For Date and Time
                    SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
                    SimpleDateFormat disp_date = new SimpleDateFormat("dd MMM");

                    //Declare Two Instances
                    Calendar cal_task = Calendar.getInstance();
                    Calendar cal_today = Calendar.getInstance();

                    //Parse Data
                    String today = std_date.format(new Date());
                    try {
                        Date task_date = std_date.parse(tdate);
                        // Formatting today and parsing it back drops the time of day, so both
                        // calendars sit at midnight and after() compares whole dates only.
                        Date today_date = std_date.parse(today);

                        cal_task.setTime(task_date);
                        cal_today.setTime(today_date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (cal_today.after(cal_task)){
                        //Overdue task
                        //Update the data
                        ContentValues update_val = new ContentValues();
                        update_val.put("Status","Dumped");
                        update_val.put("Alarm_Status","Inactive");
                        // Updated by Time_Id, so only this time entry changes, not the Task row or
                        // its other times.
                        resid = dbw.update("Task_Time",update_val, "Time_Id = ? ",new String[]{aid+""});

                        //Now Notify
                        ContentValues activity_val = new ContentValues();
                        activity_val.put("Title",ttitle);
                        // The activity is stamped with today's date in "dd MMM" form, not the
                        // task's own date.
                        activity_val.put("Time",disp_date.format(cal_today.getTime()));
                        activity_val.put("Detail",context.getString(R.string.activity_task_incomplete));
                        dbw.insert("Task_Activity",null,activity_val);
                    }

                }while (cur.moveToNext());
            }
            cur.close();
        }

        dbw.close();
        db.close();

        return resid;
    }

    /**
     * Newest log entries come first, since rows are ordered by Id descending.
     */
    private void show_log_data() {

        //Initialize Database Instance
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();

        //Clear the text view
        debug_info.setText("DayMan_Logs\n\n");

        Cursor cur = dbr.rawQuery("SELECT * FROM DayMan_Logs ORDER BY Id DESC",null);
        if (cur != null){
            if (cur.moveToFirst()){
                do {
                    debug_info.append(cur.getInt(cur.getColumnIndex("Id"))+") "+cur.getString(cur.getColumnIndex("Logs"))+"\n");
                }while (cur.moveToNext());
            }
            cur.close();
        }

        dbr.close();
        db.close();

    }

    /**
     * Rows appear in table order as "id) title - detail - time".
     */
    private void show_activity_data() {
        //Initialize Database Instance
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();

        //Clear the text view
        debug_info.setText("Task_Activity\n\n");

        Cursor cur = dbr.rawQuery("SELECT * FROM Task_Activity",null);
        if (cur != null){
            if (cur.moveToFirst()){
                do {
                    debug_info.append(cur.getInt(cur.getColumnIndex("Activity_Id"))+") "
                                        +cur.getString(cur.getColumnIndex("Title"))+" - "
                                        +cur.getString(cur.getColumnIndex("Detail"))+" - "
                                        +cur.getString(cur.getColumnIndex("Time"))+"\n");
                }while (cur.moveToNext());
            }
            cur.close();
        }

        dbr.close();
        db.close();
    }

    /**
     * Each line reads "Time_Id) [Time_Task_Id] - Time - Date - Repeat - Status - Alarm_Status".
     */
    private void show_time_data() {

        //Initialize Database Instance
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();

        //Clear the text view
        debug_info.setText("Task_Time\n\n");

        Cursor cur = dbr.rawQuery("SELECT * FROM Task_Time",null);
        if (cur != null){
            if (cur.moveToFirst()){
                do {
                    debug_info.append(cur.getInt(cur.getColumnIndex("Time_Id"))+") ["+cur.getInt(cur.getColumnIndex("Time_Task_Id"))
                                        +"] - "+cur.getString(cur.getColumnIndex("Time"))+" - "
                                        +cur.getString(cur.getColumnIndex("Date"))+" - "
                                        +cur.getString(cur.getColumnIndex("Repeat"))+" - "
                                        +cur.getString(cur.getColumnIndex("Status"))+" - "
                                        +cur.getString(cur.getColumnIndex("Alarm_Status"))+"\n");
                }while (cur.moveToNext());
            }
            cur.close();
        }

        dbr.close();
        db.close();
    }

    /**
     * Each line reads "Location_Id) [Location_Task_Id] - Place_Id - Name - Address - Latitude ,
     * Longitude - Geo_Status".
     */
    private void show_location_data() {
        //Initialize Database Instance
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();

        //Clear the text view
        debug_info.setText("Task_Location\n\n");

        Cursor cur = dbr.rawQuery("SELECT * FROM Task_Location",null);
        if (cur != null){
            if (cur.moveToFirst()){
                do {
                    debug_info.append(cur.getInt(cur.getColumnIndex("Location_Id"))+") ["+cur.getInt(cur.getColumnIndex("Location_Task_Id"))
                            +"] - "+cur.getString(cur.getColumnIndex("Place_Id"))+" - "
                            +cur.getString(cur.getColumnIndex("Name"))+" - "
                            +cur.getString(cur.getColumnIndex("Address"))+" - "
                            +cur.getString(cur.getColumnIndex("Latitude"))+" , "
                            +cur.getString(cur.getColumnIndex("Longitude"))+" - "
                            +cur.getString(cur.getColumnIndex("Geo_Status"))+"\n");
                }while (cur.moveToNext());
            }
            cur.close();
        }

        dbr.close();
        db.close();
    }

    /**
     * Lists every Task row; shown on start and from its menu item.
     */
    private void show_primary_data(){

        //Initialize Data HelperData
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();

        //Clear the text view
        debug_info.setText("Task\n\n");

        Cursor cur = dbr.rawQuery("SELECT * FROM Task",null);

        // Move to first row
        if (cur != null){
            if(cur.moveToFirst()) {
                do {
                    // The trailing " \n " makes each row after the first start with a space.
                    debug_info.append(cur.getInt(cur.getColumnIndex("Task_Id"))+") "
                                        +cur.getString(cur.getColumnIndex("Title"))+" - "
                                        +cur.getString(cur.getColumnIndex("Description"))+" - "
                                        +cur.getString(cur.getColumnIndex("Type"))+" - "
                                        +cur.getInt(cur.getColumnIndex("Priority"))+" - "
                                        +cur.getString(cur.getColumnIndex("Label"))+" \n ");
                } while (cur.moveToNext());
            }
            cur.close();
        }

        dbr.close();
        db.close();
    }

    //Alarm Setter for Recurring Cases
    private void execute_alarm_manager(Context context){
        // For every Task_Time row, normalizes the stored dd/MM/yy date and today's date to
        // midnight, sets today's alarm where due, and moves repeating rows forward to their next
        // date through update_data. Rows whose Repeat is none of the three handled values get no
        // date change here.
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();

        String[] columns = {
                "Time_Id",
                "Time",
                "Date",
                "Repeat",
                "Status",
                "Alarm_Status"
        };
        Cursor cur = dbw.query("Task_Time",columns,null,null,null,null,null);
        if (cur != null){
            if (cur.moveToFirst()){
                do {
                    int alarm_id = cur.getInt(cur.getColumnIndex("Time_Id"));
                    String alarm_time = cur.getString(cur.getColumnIndex("Time"));
                    String alarm_date = cur.getString(cur.getColumnIndex("Date"));
                    String alarm_repeat = cur.getString(cur.getColumnIndex("Repeat"));
                    cur.getString(cur.getColumnIndex("Alarm_Status"));
                    String alarm_task_status = cur.getString(cur.getColumnIndex("Status"));

                    //Convert the date information to calendar
                    SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
                    Calendar cal_task_date = Calendar.getInstance();
                    Date task_date = new Date();
                    try {
                        task_date = std_date.parse(alarm_date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // cal_task_date now holds the row's date at midnight, so it can be compared by
                    // equals and after with today below.
                    cal_task_date.setTime(task_date);

                    //For Today
                    Calendar cal_today = Calendar.getInstance();
                    String date_today = std_date.format(cal_today.getTime());

                    Date today_date = new Date();
                    try {
                        today_date = std_date.parse(date_today);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Parsing the formatted string back removes the current time of day, so
                    // today's calendar sits at midnight like the task date.
                    cal_today.setTime(today_date);

                    //First check if it is the same day set the alarm
                    if (cal_today.equals(cal_task_date)){
                        // Reached only when the task date is today; both calendars come from
                        // getInstance with the same zone settings, so equals holds only on the
                        // same instant.
                        Log.d("DayMan:Alarm","Set Alarm for "+alarm_id);
                        //Set the Alarm First if the task is not dumped and the repeat is not daily
                        if (!alarm_task_status.equals("Dumped") && !alarm_repeat.equals("Daily")){
                            set_alarm(context,alarm_id,alarm_time);

                            ContentValues update_status = new ContentValues();
                            update_status.put("Status","Pending");
                            // For Weekly and Monthly rows dated today, update_data later writes
                            // Pending again along with Alarm_Status Active.
                            dbw.update("Task_Time",update_status,"Time_Id = ?", new String[]{alarm_id + ""});
                        }
                    }

                    //Now do the task
                    String dtask_status = "Forward";
                    // A row that is not due today ends as "Forward" and keeps waiting for its next
                    // date.
                    switch (alarm_repeat){
                        // A past date moves to today, month and year included. With today
                        // 05/03/24 and a task dated 28/02/24 the result is 05/03/24, so the row
                        // becomes Pending with today's alarm.
                        case "Daily":
                            //Task Information < Today Date
                            if (cal_today.after(cal_task_date)){
                                //If it's already done set it for today's date
                                cal_task_date.setTime(cal_today.getTime());
                            }
                            if (cal_today.equals(cal_task_date)){
                                dtask_status = "Pending";
                                set_alarm(context,alarm_id,alarm_time);
                            }
                            update_data(dbw,cal_task_date,alarm_id,dtask_status);
                            break;
                        case "Weekly":
                            //Check if the task information is completed and forward information in terms of day
                            if (cal_today.after(cal_task_date)){
                                //If it's the past dates than forward it by number of weeks
                                do {
                                    // Steps a week at a time until the date is today or later.
                                    // With today 05/03/24, 20/02/24 becomes 27/02 and then 05/03,
                                    // so the row is Pending. 22/02/24 becomes 29/02 and then
                                    // 07/03, so it is Forward with date 07/03/24.
                                    cal_task_date.add(Calendar.DATE, 7);
                                }while (cal_today.after(cal_task_date));
                            }
                            if (cal_today.equals(cal_task_date)){
                                dtask_status = "Pending";
                            }
                            update_data(dbw,cal_task_date,alarm_id,dtask_status);
                            break;
                        case "Monthly":
                            //Check if the task information is completed and forward information in terms of month
                            if (cal_today.after(cal_task_date)){
                                //If it's the past dates than forward it by number of months
                                do {
                                    // Calendar.add clamps the day to the month's length, so
                                    // 31/01/24 becomes 29/02/24 and then 29/03/24; once clamped,
                                    // the day of the month stays lower.
                                    cal_task_date.add(Calendar.MONTH, 1);
                                }while (cal_today.after(cal_task_date));
                            }
                            if (cal_today.equals(cal_task_date)){
                                dtask_status = "Pending";
                            }
                            update_data(dbw,cal_task_date,alarm_id,dtask_status);
                            break;
                    }

                }while (cur.moveToNext());
            }
            cur.close();
        }

        dbw.close();
        db.close();
    }

    /**
     * Writes the next date back as dd/MM/yy together with the given status, and always marks the
     * alarm Active, for the row with this Time_Id.
     */
    private void update_data(SQLiteDatabase dbw, Calendar cal_task_date, int alarm_id, String dtask_status) {
        SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
        String dtask_date = std_date.format(cal_task_date.getTime());

        ContentValues update_status = new ContentValues();
        update_status.put("Date",dtask_date);
        update_status.put("Status",dtask_status);
        update_status.put("Alarm_Status","Active");

        dbw.update("Task_Time",update_status,"Time_Id = ?", new String[]{alarm_id + ""});

    }

    /**
     * Parses the HH:mm time, copies its hour and minute onto the current moment (today's seconds
     * and milliseconds stay as they are), and shifts it by the remind preference. For example,
     * "18:30" with "30 minutes before" gives 18:00 today. A time already past is passed on
     * unchanged.
     */
    private void set_alarm(Context context, int alarm_id, String alarm_time){
        //First get the alarm time
        SimpleDateFormat sdt_time = new SimpleDateFormat("HH:mm");

        Calendar task_time = Calendar.getInstance();
        Date atime = new Date();

        try {
            atime = sdt_time.parse(alarm_time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The parsed Date falls on the epoch day, so only its hour and minute are used below.
        task_time.setTime(atime);

        //Today Information
        Calendar cal_alarm_time = Calendar.getInstance();

        //Set the Task's Hour and Minute on today's date
        cal_alarm_time.set(Calendar.HOUR_OF_DAY,task_time.get(Calendar.HOUR_OF_DAY));
        cal_alarm_time.set(Calendar.MINUTE,task_time.get(Calendar.MINUTE));


        //We will launch values for both the options
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String remind_time = sharedPreferences.getString("remind_time","On Time");
        String snooze_time = sharedPreferences.getString("snooze_time","No Snooze");

        // Any remind value not listed adds no offset, the same as "On Time".
        switch (remind_time){
            case "15 minutes before":
                cal_alarm_time.add(Calendar.MINUTE,-15);
                break;
            case "30 minutes before":
                cal_alarm_time.add(Calendar.MINUTE,-30);
                break;
            case "1 hour before":
                // Adding -1 hour can cross midnight. For example, "00:20" with "1 hour before"
                // becomes 23:20 on the previous day.
                cal_alarm_time.add(Calendar.HOUR_OF_DAY,-1);
                break;
            case "On Time":
                break;
        }

        //Launch Alarm Now
        Intent alarm_intent = new Intent(context, AlarmReceiver.class);
        // The id travels as an extra for the receiver. PendingIntent matching ignores extras, so
        // it does not affect the match in check_alarm.
        alarm_intent.putExtra("Alarm_Id", alarm_id);

        // The request code is the Time_Id. With FLAG_UPDATE_CURRENT, rescheduling the same id
        // reuses this PendingIntent with fresh extras, and AlarmManager replaces the earlier alarm
        // for it.
        PendingIntent alarm_pending_intent = PendingIntent.getBroadcast(context, alarm_id, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The snooze preference becomes the repeat interval; "No Snooze" and any unknown value
        // pass 0.
        switch (snooze_time){
            case "No Snooze":
                set_compatible_alarm(alarmManager,cal_alarm_time,alarm_pending_intent,0);
                break;
            case "15 minutes":
                set_compatible_alarm(alarmManager,cal_alarm_time,alarm_pending_intent,AlarmManager.INTERVAL_FIFTEEN_MINUTES);
                break;
            case "30 minutes":
                set_compatible_alarm(alarmManager,cal_alarm_time,alarm_pending_intent,AlarmManager.INTERVAL_HALF_HOUR);
                break;
            case "1 hour":
                set_compatible_alarm(alarmManager,cal_alarm_time,alarm_pending_intent,AlarmManager.INTERVAL_HOUR);
                break;
            default:
                set_compatible_alarm(alarmManager,cal_alarm_time,alarm_pending_intent,0);
                break;
        }
    }

    //Function to set compatible alarm manager for different devices
    private void set_compatible_alarm(AlarmManager alarmManager,Calendar alarm_time, PendingIntent alarm_pending_intent, long interval){
        // From KitKat on, setInexactRepeating is used, so the system may shift delivery to batch
        // it with other alarms. Older releases get exact repeating delivery from setRepeating.
        // Both wake the device at a wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(),interval,alarm_pending_intent);
        }else{
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(),interval,alarm_pending_intent);
        }
    }

}

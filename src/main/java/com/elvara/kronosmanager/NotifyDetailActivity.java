/*
 * Shows one task opened from a reminder and lets the user share, forward, complete, dump or edit
 * it. onCreate first cancels the alarm named by the AId extra, and deletes its row in
 * Kronos_Alarms when that alarm was "No repeat". It then loads the task with the TId extra from
 * Kronos_Task_Sched, colours the header by minutes left until the deadline, and fills the priority
 * icons. The loaded id, title, deadline and repeat type stay in fields for the menu actions. Those
 * actions update the task table, add a row to Kronos_Activity, and reschedule, deactivate or
 * delete the task's alarms through the helper methods. The shared db field is reopened by every
 * block that runs SQL, because helpers and earlier blocks close it after use.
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/* Child Activity for TaskNotify Notification*/
public class NotifyDetailActivity extends AppCompatActivity {

    /* Class Fields */
    TextView ttitlev, tdescv, tdeadlinev, ttimeleftv,tstatus;
    Toolbar tb;
    /**
     * Five priority icons, filled from the left up to the task's priority level.
     */
    ImageView prio1,prio2,prio3,prio4,prio5;
    ImageView theader;
    /**
     * Set from the task row in onCreate. tid is the id the forward, done, dump and edit actions
     * act on. tdeadline is in minutes since midnight.
     */
    int tid, tdeadline;
    /**
     * dbrepeat is the task's RepeatType column, passed on to forward_kronos_notify. convdeadline
     * is rewritten by both onCreate and the share action.
     */
    String ttile, tdesc, convdeadline, dbrepeat;
    /**
     * One connection field shared by onCreate, the menu actions and the helpers. Each of them
     * assigns a fresh open database here and closes it after use, so none can rely on an earlier
     * open.
     */
    SQLiteDatabase db = null;
    /**
     * Holds the launch intent at first. The settings branch replaces it with its own intent, and
     * other branches reread getIntent() into it.
     */
    Intent in;
    AdView mAdView;
    AlarmManager alarmMgr;
    PendingIntent alarmIntent;

    /**
     * Runs three steps in order: cancel the reminder that launched this screen, set up toolbar and
     * views, then read the task row and render it. The task query runs after the alarm cleanup,
     * which has already closed its own connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_detail);

        /* Advertising Code */
        mAdView = (AdView)findViewById(R.id.adv_View);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad is only requested when the layout has the ad view. The lifecycle methods below
        // check for the same null.
        if(mAdView!=null)
            mAdView.loadAd(adRequest);

        /* Get Intent */
        in = getIntent();
        // RepeatType, AId (the alarm's request code) and TId (the task id) are supplied by whoever
        // posted the notification. The int extras fall back to 0 when absent.
        String trepeat = in.getStringExtra("RepeatType");
        int nid = in.getIntExtra("AId", 0);
        int taskid = in.getIntExtra("TId", 0);

        /* Cancel Repeating Notification */
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        // A PendingIntent is matched by its target component and request code, not by its extras.
        // This bare AlarmReceiver intent with request code nid therefore refers to the same alarm
        // that was scheduled with that AId, and can be used to cancel it.
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), nid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        /* Database Interface Fields*/
        String db_tablename_alarm= "Kronos_Alarms";
        String db_name = "Kronos_Manager";

        /* Create Daymanager DB If not exists */
        db=getApplicationContext().openOrCreateDatabase(db_name, MODE_PRIVATE, null);
        String deletalarm = "DELETE FROM " + db_tablename_alarm + " WHERE AId=" + nid;
        // The cancel happens for every repeat type, so this reminder stops firing once the screen
        // opens. Only the database row depends on the repeat type.
        alarmMgr.cancel(alarmIntent);
        String str="Child Alarm cancelled Id "+nid+", Repeating "+trepeat;
        // Only a "No repeat" alarm loses its row. Rows for other repeat types stay, so the
        // forward, delete and cancel helpers still find them by TId.
        if(trepeat.equals("No repeat")) {
            /* Execute SQL Query */
            db.execSQL(deletalarm);
        }
        // Closed here because the task query below opens the database again into the same field.
        db.close();

        /*Transition*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window enter and exit transitions need API 21, so older devices skip the explode
            // animation.
            getWindow().setAllowEnterTransitionOverlap(true);
            //Explode transition
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }

        /* Set custom toolbar */
        tb = (Toolbar) findViewById(R.id.nav_toolbar);
        setSupportActionBar(tb);
        // The up arrow is delivered as android.R.id.home and handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        /* UI Views */
        ttitlev = (TextView) findViewById(R.id.TaskTitle);
        tdescv = (TextView) findViewById(R.id.TaskDesc);
        tdeadlinev = (TextView) findViewById(R.id.Deadline);
        ttimeleftv = (TextView) findViewById(R.id.Time_left);
        theader=(ImageView)findViewById(R.id.taskheader);
        tstatus=(TextView)findViewById(R.id.Task_status);
        prio1=(ImageView)findViewById(R.id.imagepriority1);
        prio2=(ImageView)findViewById(R.id.imagepriority2);
        prio3=(ImageView)findViewById(R.id.imagepriority3);
        prio4=(ImageView)findViewById(R.id.imagepriority4);
        prio5=(ImageView)findViewById(R.id.imagepriority5);

        /* Database Interface Fields*/
        db_name = "Kronos_Manager";
        String db_tablename= "Kronos_Task_Sched";
        // If no row matches the id (for example taskid 0 from a missing extra), the loop below
        // never runs. The views keep their layout text, and ttile stays null, which the menu
        // handler checks.
        String get_task_query = "SELECT * FROM " + db_tablename + " WHERE Id=" + taskid;

        /* Create Daymanager DB If not exists */
        db=openOrCreateDatabase(db_name, MODE_PRIVATE, null);

        /* Execute SQL Query */
        Cursor c = db.rawQuery(get_task_query, null);

        /* Move Cursor and read */
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    /* Fetch Data from db */
                    tid = c.getInt(c.getColumnIndex("Id"));
                    ttile = c.getString(c.getColumnIndex("TaskTitle"));
                    tdesc = c.getString(c.getColumnIndex("TaskDesc"));
                    // Deadline is compared directly with timeconvt's result, so it is treated as
                    // minutes since midnight. For example, 600 stands for 10:00.
                    tdeadline = c.getInt(c.getColumnIndex("Deadline"));
                    int tpriority=c.getInt(c.getColumnIndex("Priority"));
                    String status=c.getString(c.getColumnIndex("TaskStatus"));
                    dbrepeat=c.getString(c.getColumnIndex("RepeatType"));

                    /* Assign Data to fields */
                    ttitlev.setText(ttile);
                    tdescv.setText(tdesc);

                    /* Get Current Time Stamp */
                    Calendar cal = Calendar.getInstance();
                    // The "HH/mm" pattern gives timeconvt the slash it looks for at index 2, with
                    // two-digit hours and minutes. At 09:05 this yields "09/05", which converts to
                    // 545.
                    SimpleDateFormat df=new SimpleDateFormat("HH/mm");
                    String dbcurrenttime = df.format(cal.getTime());

                    /* Convert to minutes since midnight */
                    int current_time= timeconvt(dbcurrenttime);

                    /* Calculate time Left */
                    int time_left=tdeadline-current_time;
                    // Bands are in minutes left: 0–30 hot red, 31–60 light red, 61–120 hot yellow,
                    // 121–180 light yellow, 181–300 cool green, 301–420 supercool green, below 0
                    // negative, and above 420 default blue. Example: deadline 600 and now 545 give
                    // 55, so the header becomes light red with white text.
                    if(time_left<=30 && time_left>=0) {
                        theader.setBackgroundResource(R.color.hot_red);
                        ttitlev.setTextColor(getResources().getColor(R.color.white));
                    }
                    else if(time_left<=60 && time_left>30) {
                        theader.setBackgroundResource(R.color.light_red);
                        ttitlev.setTextColor(getResources().getColor(R.color.white));
                    }
                    else if(time_left<=120 && time_left>60) {
                        theader.setBackgroundResource(R.color.hot_yellow);
                        ttitlev.setTextColor(getResources().getColor(R.color.white));
                    }
                    else if(time_left<=180 && time_left>120) {
                        theader.setBackgroundResource(R.color.light_yellow);
                        ttitlev.setTextColor(getResources().getColor(R.color.black));
                    }
                    else if(time_left<=300 && time_left>180) {
                        theader.setBackgroundResource(R.color.cool_green);
                        ttitlev.setTextColor(getResources().getColor(R.color.black));
                    }
                    else if(time_left<=420 && time_left>300) {
                        theader.setBackgroundResource(R.color.supercool_green);
                        ttitlev.setTextColor(getResources().getColor(R.color.black));
                    }
                    else if(time_left<0) {
                        theader.setBackgroundResource(R.color.negative);
                        ttitlev.setTextColor(getResources().getColor(R.color.white));
                    }
                    else {
                        theader.setBackgroundResource(R.color.default_blue);
                        ttitlev.setTextColor(getResources().getColor(R.color.black));
                    }

                    // restoretimefmt writes minutes without padding, so 600 becomes "10:0". The
                    // "HH:mm" parser still accepts the single digit, and "hh:mm a" then gives
                    // "10:00 AM" (the AM/PM marker depends on locale).
                    convdeadline = restoretimefmt(tdeadline);
                    String convttimeleft= restoretimefmt(time_left);
                    // If a parse throws, the empty catch leaves each string as it was last
                    // assigned. The view then shows restoretimefmt's raw text for whichever value
                    // wasn't reformatted.
                    try {
                        SimpleDateFormat f1 = new SimpleDateFormat("HH:mm");
                        Date d = f1.parse(convdeadline);
                        DateFormat f2 = new SimpleDateFormat("hh:mm a");
                        convdeadline = f2.format(d).toString();
                        // Time left is reparsed and written back as two-digit "HH:mm". For
                        // example, 55 minutes goes "0:55" → "00:55". An overdue value starts with
                        // "- " from restoretimefmt.
                        d = f1.parse(convttimeleft);
                        DateFormat f21 = new SimpleDateFormat("HH:mm");
                        convttimeleft = f21.format(d).toString();
                    }catch (ParseException p){}
                    tdeadlinev.setText("Due by : "+convdeadline);
                    ttimeleftv.setText("Time Left : "+convttimeleft+" hrs");
                    tstatus.setText("Task "+status);
                    // Priority n in 1..5 fills the first n icons and clears the rest. For example,
                    // 3 sets icons one to three. Priority 0 and any value outside 0..5 clear all
                    // five.
                    switch(tpriority){
                        case 0:prio1.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                        case 1:prio1.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                        case 2:prio1.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                        case 3:prio1.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                        case 4:prio1.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                        case 5:prio1.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioset);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioset);
                            break;
                        default:prio1.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio2.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio3.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio4.setBackgroundResource(R.drawable.ic_action_prioclear);
                            prio5.setBackgroundResource(R.drawable.ic_action_prioclear);
                            break;
                    }
                } while (c.moveToNext());
            }
            // Both the cursor and the connection are closed before onCreate returns. The menu
            // actions open their own connections later.
            c.close();
        }
        db.close();
    }

    /**
     * Appends one line to the logs table in the database named by R.string.db_name. The text is
     * bound as a parameter, so quotes in it need no escaping. The connection is left open in the
     * db field.
     */
    private void insertlog(String str) {
        //Log table for Alarm events
        String db_name=getResources().getString(R.string.db_name);
        String insertlog="INSERT INTO logs (log) VALUES (?)";
        db=openOrCreateDatabase(db_name, MODE_PRIVATE, null);
        db.execSQL(insertlog, new Object[]{str});
    }

    /**
     * Reads hours from characters 0–1 and minutes from characters 3–4, so it expects exactly two
     * digits on each side of the slash. For example, "14/07" gives 14*60+7 = 847. A string without
     * "/" returns 0. Non-digits in those positions make Integer.parseInt throw
     * NumberFormatException.
     */
    private int timeconvt(String dbdatetoday) {
        int time=0;
        /* Converting time in HH/MM to minutes since midnight */
        if(dbdatetoday.contains("/")) {
            int hours;
            int minutes;
            char[] hr = new char[2];
            char[] min = new char[2];
            dbdatetoday.getChars(0, 2, hr, 0);
            dbdatetoday.getChars(3, 5, min, 0);
            hours = Integer.parseInt(new String(hr));
            minutes = Integer.parseInt(new String(min));
            time=(hours*60+minutes);
        }
        return time;
    }

    /**
     * Splits minutes into "h:m" text without zero padding, for example 125 → "2:5". Java division
     * and remainder truncate toward zero, so both parts share the input's sign. That means -75
     * gives hours -1 and min -15, which becomes "- 1:15". Likewise -30 gives hours 0 and min -30,
     * which becomes "- 0:30", caught by the min check even though hours is 0.
     */
    private String restoretimefmt(int time) {
        String s;
        int hours,min;
        hours=time/60;
        min=time%60;
        if ((min<0||hours<0))
        {
            hours=Math.abs(hours);
            min=Math.abs(min);
            s="- "+hours+":"+min;
        }
        else {
            s=hours+":"+min;
        }
        return s;
    }

    /**
     * On API 21 and later, finishAfterTransition runs after the normal back handling, so the exit
     * transition set in onCreate can play.
     */
    @Override
    public void onBackPressed() {

        /*Handle Back Navigation*/
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        }

    }

    /**
     * The ad view is paused before the activity itself pauses. onResume resumes it only after
     * super.onResume, mirroring that order.
     */
    @Override
    public void onPause() {
        /* Lifecycle Advertising Code */
        if(mAdView!=null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        /* Lifecycle Advertising Code */
        if(mAdView!=null)
            mAdView.resume();
    }

    /**
     * The ad view is destroyed before the activity's own teardown runs.
     */
    @Override
    public void onDestroy() {
        /* Lifecycle Advertising Code */
        if(mAdView!=null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notify_detail, menu);
        return true;
    }

    /**
     * Dispatches toolbar items. Forward, done and dump each change the database, record an
     * activity row, show a toast, open the dashboard and return true. Share, settings, about, help
     * and edit only start other screens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // ttile stays null when onCreate found no task row; there is then no task to forward,
        // complete or dump.
        if (ttile == null && (id == R.id.action_forward || id == R.id.action_done || id == R.id.action_dumpbin))
            return true;

        //if settings is selected
        if (id == R.id.action_settings) {
            in = new Intent(this, SettingsActivity.class);
            startActivity(in);
        }
        else if (id == R.id.action_about) {
            Intent inh = new Intent(this, AboutActivity.class);
            startActivity(inh);
        } else if (id == R.id.action_help) {
            Intent inh = new Intent(this, HelpActivity.class);
            startActivity(inh);
        } else if (id == R.id.action_share) {
            /* Get Intent */
            in = getIntent();
            // Share reads the task id from the "TaskId" extra (0 when missing) and queries the
            // table again, rather than using the fields loaded in onCreate.
            int intent_tid = in.getIntExtra("TaskId", 0);

            /* DB Interface Fields */
            String db_name = "Kronos_Manager";

            /* Database Interface Fields*/
            String db_tablename= "Kronos_Task_Sched";
            String get_task_query = "SELECT * FROM " + db_tablename + " WHERE Id=" + intent_tid
                    + "";

            /* Create Daymanager DB If not exists */
            db=openOrCreateDatabase(db_name, MODE_PRIVATE, null);

            /* Execute SQL Query */
            Cursor c = db.rawQuery(get_task_query, null);

            /* Move Cursor and read */
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        /* Fetch necessary Data from db */
                        String ttile = c.getString(c.getColumnIndex("TaskTitle"));
                        String tdesc = c.getString(c.getColumnIndex("TaskDesc"));
                        int tdeadline = c.getInt(c.getColumnIndex("Deadline"));
                        // TaskDate is parsed below with "dd/MM", so it is expected in day/month
                        // form, such as "05/03" or "5/3".
                        String tdate=c.getString(c.getColumnIndex("TaskDate"));

                        // Overwrites the convdeadline field with the shared row's deadline,
                        // formatted the same way as in onCreate. For example, 870 becomes "2:30
                        // PM".
                        convdeadline = restoretimefmt(tdeadline);
                        try {
                            SimpleDateFormat f1 = new SimpleDateFormat("HH:mm");
                            Date d = f1.parse(convdeadline);
                            DateFormat f2 = new SimpleDateFormat("hh:mm a");
                            convdeadline = f2.format(d).toString();

                            // Date for sharing
                            SimpleDateFormat f3 = new SimpleDateFormat("dd/MM");
                            // The date is reformatted with the default locale. For example,
                            // "05/03" becomes "05/Mar" in English. If either parse fails, the
                            // catch keeps the raw deadline or date text.
                            Date td = f3.parse(tdate);
                            DateFormat f4 = new SimpleDateFormat("dd/MMM");
                            tdate = f4.format(td);
                        }catch (ParseException p){}

                        Intent sharetask=new Intent(android.content.Intent.ACTION_SEND);
                        sharetask.setType("text/html");
                        sharetask.putExtra(Intent.EXTRA_SUBJECT, ttile);
                        // Html.fromHtml turns the message into styled text, with the title in bold
                        // and a link. The title and description are placed into the markup exactly
                        // as stored.
                        sharetask.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Hi, I want to share this task, <b>"+ttile+"</b> with you! <br> Description: "+tdesc+". <br> Its scheduled for "+tdate+" at "+convdeadline+".<br> Via <a href=\"https://play.google.com/store/apps/details?id=com.elvara.kronosmanager\"> DayMan Scheduler</a>."));
                        // A chooser is started once for each matching row.
                        startActivity(Intent.createChooser(sharetask, "Share Task:"));

                    } while (c.moveToNext());
                }
                c.close();
            }
            db.close();

            /* Access Tracker Object and sent User's data for analytics */
            Tracker t= ((KronosAnalytics)this.getApplication()).getTracker(KronosAnalytics.TrackerName.APP_TRACKER);
            // The share event is sent after the query on every tap, whether or not a row was
            // found.
            t.enableAdvertisingIdCollection(true);
            t.send(new HitBuilders.EventBuilder().setCategory("Task Shared").setAction("Task Shared").build());
        }
        else if (id == R.id.action_forward) {
            /* Get Intent */
            in = getIntent();
            // Forward acts on the task id loaded in onCreate, not on any intent extra.
            int intent_tid = tid;
            String task_status = "Forward";

            /* DB Interface Fields */
            String db_name="Kronos_Manager";
            String db_tablename= "Kronos_Task_Sched";
            String activity_status="Task Forwarded";
            String db_activity_tablename="Kronos_Activity";

            // Forward Task date +1 day ahead
            String db_fwddate = forward();
            // Single quotes are doubled so the title can sit inside a quoted SQL literal. For
            // example, Bob's becomes Bob''s.
            String fttile=ttile.replaceAll("'", "''");

            /* SQL Query */
            String updatenextdate = "UPDATE "+db_tablename+" SET TaskDate='"+db_fwddate+"',TaskStatus='"+task_status+"' WHERE Id="+intent_tid+" "; //Update TaskDate

            // Alarms are moved before the task row is updated. This helper opens and closes db
            // itself, so the connection must be reopened below before the update and insert run.
            forward_kronos_notify(intent_tid,dbrepeat);

            // Get Current Date & Time Stamp
            Calendar c=Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd MMM");
            // The activity date is stored as day and short month name, such as "05 Mar", which
            // differs from the task's "dd/MM" TaskDate.
            String dbdatetoday = df.format(c.getTime());
            // Insert Activity in Database
            String insertactivity = "INSERT INTO "+db_activity_tablename+"(ActivityType, TaskTitle, Date) VALUES ('"+activity_status+"','"+fttile+"','"+dbdatetoday+"')";
            db=openOrCreateDatabase(db_name, MODE_PRIVATE, null);
            // The task update and the activity insert run on the same fresh connection, which is
            // closed straight after.
            db.execSQL(updatenextdate);
            db.execSQL(insertactivity);
            db.close();

            /**** Access Tracker Object and sent User's data for analytics****/
            Tracker t= ((KronosAnalytics)this.getApplication()).getTracker(KronosAnalytics.TrackerName.APP_TRACKER);
            t.enableAdvertisingIdCollection(true);
            t.send(new HitBuilders.EventBuilder().setCategory("Task Manager").setAction("Task Forwarded").build());

            Toast.makeText(getApplicationContext(), "Task Forwarded to tomorrow.", Toast.LENGTH_LONG).show();
            Intent ins = new Intent(this, DashboardActivity.class);
            startActivity(ins);

            return true;
        }

        else if (id == R.id.action_done) {
            /* Get Intent */
            in = getIntent();
            // Completing a task removes it for good. Its alarms are cancelled and their rows
            // deleted first, then the task row itself is deleted. No analytics event is sent in
            // this branch.
            int intent_tid = tid;
            String fttile=ttile.replaceAll("'", "''");

            /* DB Interface Fields */
            String db_name="Kronos_Manager";
            String db_tablename= "Kronos_Task_Sched";
            String db_activity_tablename="Kronos_Activity";
            String activity_status="Task Completed";

            /* SQL Delete Query */
            String deletetask = "DELETE FROM "+db_tablename+" WHERE Id="+intent_tid+""; //Delete Task

            /* Cancel and delete the task's notifications */
            delete_kronos_notify(intent_tid);

            // Current Date & Time Stamp
            Calendar c = Calendar.getInstance();
            // delete_kronos_notify has already closed db, so the connection is opened again below
            // before the task is deleted.
            SimpleDateFormat df = new SimpleDateFormat("dd MMM");
            String dbdatetoday = df.format(c.getTime());
            String insertactivity = "INSERT INTO "+db_activity_tablename+"(ActivityType, TaskTitle, Date) VALUES ('"+activity_status+"','"+fttile+"','"+dbdatetoday+"')";
            db=openOrCreateDatabase(db_name, MODE_PRIVATE, null);
            db.execSQL(deletetask);
            db.execSQL(insertactivity);
            db.close();

            Toast.makeText(getApplicationContext(), "Task Completed.", Toast.LENGTH_LONG).show();
            Intent ins = new Intent(this, DashboardActivity.class);
            startActivity(ins);
            return true;

        }
        else if (id == R.id.action_dumpbin) {
            /* Get Intent */
            in = getIntent();
            int intent_tid = tid;
            String fttile=ttile.replaceAll("'", "''");

            /* DB Interface Fields */
            String db_name="Kronos_Manager";
            String db_tablename= "Kronos_Task_Sched";
            String db_activity_tablename="Kronos_Activity";
            String activity_status="Task Dumped";
            // Dumping keeps the task row and only sets its status to "Dump". cancel_kronos_notify
            // likewise keeps the alarm rows and marks them inactive, unlike the done branch.
            String tstatus="Dump";

            /* SQL Update Query */
            String dumptask = "UPDATE "+db_tablename+" SET TaskStatus='"+tstatus+"' WHERE  Id="+intent_tid+""; //Move Task to Dump

            /* Cancel the task's notifications */
            cancel_kronos_notify(intent_tid);

            // Current Date & Time Stamp
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd MMM");
            String dbdatetoday = df.format(c.getTime());
            String insertactivity = "INSERT INTO "+db_activity_tablename+"(ActivityType, TaskTitle, Date) VALUES ('"+activity_status+"','"+fttile+"','"+dbdatetoday+"')";
            db=openOrCreateDatabase(db_name, MODE_PRIVATE, null);
            // Runs after cancel_kronos_notify has closed the shared connection, hence the fresh
            // open just above.
            db.execSQL(dumptask);
            db.execSQL(insertactivity);
            db.close();

            /**** Access Tracker Object and sent User's data for analytics****/
            Tracker t= ((KronosAnalytics)this.getApplication()).getTracker(KronosAnalytics.TrackerName.APP_TRACKER);
            t.enableAdvertisingIdCollection(true);
            t.send(new HitBuilders.EventBuilder().setCategory("Task Manager").setAction("Task Dumped").build());

            Toast.makeText(getApplicationContext(), "Task Moved to Dump Bin.", Toast.LENGTH_LONG).show();
            Intent ins=new Intent(this,DashboardActivity.class);
            startActivity(ins);

            return true;

        }
        else if (id == R.id.action_edit) {
            /* Get Intent */
            in = getIntent();
            // The editor gets the id loaded in onCreate, but its title comes from the launch
            // intent's TaskTitle extra. That title is null when the extra is absent.
            int intent_tid = tid;
            String intent_ttile = in.getStringExtra("TaskTitle");
            Intent edit_in = new Intent(this, EditTaskActivity.class);
            edit_in.putExtra("TaskId", intent_tid);
            edit_in.putExtra("TaskTitle", intent_ttile);
            startActivity(edit_in);
        }
        else if (id == android.R.id.home) {
            // API 21 and later finish with the exit transition. Older versions use the parent
            // activity declared for this screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //Navigate to parent
                finishAfterTransition();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }

        // Settings, about, help, share and edit don't return early, so their result comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * For every alarm row of the task, rebuilds the matching PendingIntent (AlarmReceiver plus
     * request code AId), cancels it, and deletes the row. A row is deleted only when the
     * AlarmManager service was obtained.
     */
    private void delete_kronos_notify(int intent_tid) {
        //Intent to cancel the notification
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        String db_tablename_alarm= "Kronos_Alarms";
        String db_name = "Kronos_Manager";

        /* Create Daymanager DB If not exists */
        db=getApplicationContext().openOrCreateDatabase(db_name, MODE_PRIVATE, null);
        String getid="SELECT AId FROM " + db_tablename_alarm + " WHERE TId=" + intent_tid;

        Cursor cur= db.rawQuery(getid,null);
        /* Move Cursor and read */
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    int aid=cur.getInt(cur.getColumnIndex("AId"));
                    // The intent carries no extras, but matching ignores extras, so this still
                    // targets the alarm scheduled with request code aid.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                    /* SQL Delete Query */
                    String deletalarm = "DELETE FROM " + db_tablename_alarm + " WHERE AId=" + aid;
                    if(alarmMgr!=null) {
                        alarmMgr.cancel(alarmIntent);

                        /* Execute SQL Query */
                        db.execSQL(deletalarm);
                        String str="Child Alarm Inactive with Id "+aid;
                    }
                }
                while (cur.moveToNext());
            }
            cur.close();
        }
        db.close();
    }

    /**
     * Moves each alarm of the task one day later. It re-arms the alarm with the user's reminder
     * lead and snooze interval, then stores the new date back in Kronos_Alarms. The day is counted
     * from the stored alarm date, not from today.
     */
    private void forward_kronos_notify(int intent_tid,String trepeat) {
        /* Database Interface Fields*/
        String db_tablename_alarm= "Kronos_Alarms";
        String db_name = "Kronos_Manager";

        /**** GET SETTINGS FROM SHARED PREFERENCES */
        SharedPreferences sp=getSharedPreferences("Kronos_Settings",MODE_PRIVATE);
        // Unset preferences fall back to a one-hour lead and a one-hour snooze.
        String remind_t=sp.getString("Remind Time","1 hour before");
        String snooze_t=sp.getString("Snooze Time","1 hour");

        SimpleDateFormat df=new SimpleDateFormat("dd/MM");
        // AlarmDate and AlarmTime are joined as "date-time" and parsed with this pattern. For
        // example, "5/3" and "14:30" give "5/3-14:30".
        SimpleDateFormat tf=new SimpleDateFormat("dd/MM-HH:mm");

        /* Create Daymanager DB If not exists */
        db=getApplicationContext().openOrCreateDatabase(db_name, MODE_PRIVATE, null);
        String getalarms = "SELECT * FROM " + db_tablename_alarm + " WHERE TId=" + intent_tid;
        Cursor dcur= db.rawQuery(getalarms,null);

        /* Move Cursor and read */
        if (dcur != null) {
            if (dcur.moveToFirst()) {
                do {
                    int aid=dcur.getInt(dcur.getColumnIndex("AId"));
                    String caltime=dcur.getString(dcur.getColumnIndex("AlarmTime"));
                    String date = dcur.getString(dcur.getColumnIndex("AlarmDate"));
                    String repeat = dcur.getString(dcur.getColumnIndex("RepeatType"));

                    // Comprehensive date time fmt String
                    String time = date+"-"+caltime;
                    Calendar alarmtime=Calendar.getInstance();
                    Date atime=new Date();

                    try {
                        // On a parse failure the stack trace is logged and atime keeps the current
                        // time. The alarm is then forwarded from now instead of from its stored
                        // date.
                        atime = tf.parse(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    alarmtime.setTime(atime);

                    // The parsed Date has no year, so only month, day, hour and minute are copied.
                    // They go onto a calendar holding the current time, which therefore also
                    // supplies the year, seconds and milliseconds.
                    int mh=alarmtime.get(Calendar.MONTH);
                    int day=alarmtime.get(Calendar.DATE);
                    int hr=alarmtime.get(Calendar.HOUR_OF_DAY);
                    int min=alarmtime.get(Calendar.MINUTE);

                    Calendar setalarm=Calendar.getInstance();
                    setalarm.set(Calendar.MONTH,mh);
                    setalarm.set(Calendar.DATE,day);
                    setalarm.set(Calendar.HOUR_OF_DAY,hr);
                    setalarm.set(Calendar.MINUTE,min);

                    //Forward One Day
                    setalarm.add(Calendar.DAY_OF_MONTH, 1);
                    // Calendar.MONTH is zero-based, hence +1. The add above rolls over month ends.
                    // For example, 31 March plus one day is 1 April, and with the format below
                    // that becomes "1/4".
                    int month=setalarm.get(Calendar.MONTH)+1;
                    // The date is taken before the reminder lead, like the stored time, and written
                    // without zero padding, for example 5 March becomes "5/3". Parsing with "dd/MM"
                    // still accepts this the next time the alarm is forwarded.
                    String fwddate=setalarm.get(Calendar.DATE)+"/"+month;

                    //Based on user settings
                    switch(remind_t){
                        // The lead is applied after fwddate was taken. For example, an alarm on
                        // 5/3 at 14:30 with "1 hour before" fires on 6 March at 13:30, but the row
                        // stores "6/3". Unrecognised values behave like "On Time".
                        case "On Time": break;
                        case "15 minutes before": setalarm.add(Calendar.MINUTE, -15); break;
                        case "30 minutes before": setalarm.add(Calendar.MINUTE, -30); break;
                        case "1 hour before": setalarm.add(Calendar.HOUR, -1); break;
                        default: setalarm.add(Calendar.HOUR, 0);break;

                    }

                    // Using aid as the request code means the onCreate cancel and the cancel
                    // helpers can reach this alarm later. FLAG_UPDATE_CURRENT replaces the extras
                    // of any existing PendingIntent with that code with the new AId and
                    // RepeatType.
                    Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
                    intent.putExtra("AId", aid);
                    intent.putExtra("RepeatType", repeat);

                    //Creating pending intent
                    PendingIntent alarmintent = PendingIntent.getBroadcast(getApplicationContext(), aid, intent, PendingIntent.FLAG_UPDATE_CURRENT );

                    //Getting alarm Manager Service
                    AlarmManager alarm=((AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE));

                    //Setting Repeating time for ON/OFF Snooze
                    switch(snooze_t){
                        // The snooze setting picks the repeat interval: 15 minutes, half an hour
                        // or an hour, through inexact repeating. "No Snooze" passes interval 0.
                        // Any unrecognised value goes to the exact setRepeating call, also with
                        // interval 0.
                        case "No Snooze": alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), 0, alarmintent);break;
                        case "15 minutes": alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmintent);break;
                        case "30 minutes": alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, alarmintent);break;
                        case "1 hour": alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, alarmintent);break;
                        default: alarm.setRepeating(AlarmManager.RTC_WAKEUP, setalarm.getTimeInMillis(), 0, alarmintent);break;
                    }

                    // Only AlarmDate changes. AlarmTime stays as stored, so a later forward again
                    // starts from the time without the lead.
                    String updatealarm="UPDATE "+db_tablename_alarm+" SET AlarmDate='"+fwddate+"' WHERE AId="+aid;
                    db.execSQL(updatealarm);

                    Log.d("Child Alarm","Child Alarm Forwarded at "+setalarm.getTime()+", Id "+aid+", Repeating "+repeat);
                    String str="Child Alarm Forwarded at "+setalarm.getTime()+", Id "+aid+", Repeating "+repeat;
                    /**** Set Boot Receiver component state **/
                    ComponentName receiver = new ComponentName(getApplicationContext(), BootReceiver.class);
                    PackageManager pm = getApplicationContext().getPackageManager();
                    // The BootReceiver component is enabled for each forwarded alarm.
                    // DONT_KILL_APP keeps the app's process from being killed when the component
                    // state changes.
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
                while (dcur.moveToNext());
            }
            dcur.close();
        }
        db.close();
    }

    /**
     * Splits minutes into {hours, minutes}, with the same truncation as restoretimefmt but
     * dropping the sign. For example, -75 gives {1, 15} and 125 gives {2, 5}.
     */
    private int[] restoredeadline(int tdeadline) {
        int[] deadline=new int[2];
        /*----------Function to split time in minutes into hours and minutes --------------*/
        int hours,min;
        hours=tdeadline/60;
        min=tdeadline%60;
        if ((min<0||hours<0))
        {
            hours=Math.abs(hours);
            min=Math.abs(min);
            deadline[0]=hours;
            deadline[1]=min;
        }
        else {
            deadline[0]=hours;
            deadline[1]=min;
        }
        return deadline;
    }

    /**
     * Matches delete_kronos_notify step for step, except that each alarm row is kept and its
     * AlarmStatus is set to the R.string.inactive text instead of being deleted.
     */
    private void cancel_kronos_notify(int intent_tid) {
        //Intent to cancel the notification
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        String db_tablename_alarm= "Kronos_Alarms";
        String db_name = "Kronos_Manager";
        // The status stored is the resource's text, so other code comparing AlarmStatus has to use
        // the same string.
        String alarmstatus=getString(R.string.inactive);

        /* Create Daymanager DB If not exists */
        db=getApplicationContext().openOrCreateDatabase(db_name, MODE_PRIVATE, null);
        String getid="SELECT AId FROM " + db_tablename_alarm + " WHERE TId=" + intent_tid;

        Cursor cur= db.rawQuery(getid,null);
        /* Move Cursor and read */
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    int aid=cur.getInt(cur.getColumnIndex("AId"));
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                    /* SQL Update Query */
                    String deactivatealarm = "UPDATE " + db_tablename_alarm + " SET AlarmStatus='"+alarmstatus+"' WHERE AId=" + aid;
                    // The update runs only when the alarm service was obtained, so status and
                    // scheduling change together for each row.
                    if(alarmMgr!=null) {
                        alarmMgr.cancel(alarmIntent);

                        /* Execute SQL Query */
                        db.execSQL(deactivatealarm);
                        String str="Child Alarm Inactive with Id "+aid;
                    }
                }
                while (cur.moveToNext());
            }
            cur.close();
        }
        db.close();
    }
    /**
     * Returns tomorrow's date as zero-padded "dd/MM", for example "06/03", while
     * forward_kronos_notify writes "6/3" for alarms. Calendar.add rolls over month and year ends,
     * so 31 December gives "01/01".
     */
    private String forward() {
        String date="";
        Calendar c=Calendar.getInstance();
        SimpleDateFormat sdf= new SimpleDateFormat("dd/MM");
        c.setTime(c.getTime());
        c.add(Calendar.DATE,1);
        date=sdf.format(c.getTime());
        return date;
    }
}

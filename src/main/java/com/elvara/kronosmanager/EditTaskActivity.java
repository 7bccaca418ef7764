/*
 * Loads one task row by the id passed in the launching intent, shows it in an edit form, and on
 * save writes the changes back, adds an activity-log row and reschedules the task's alarm.
 * onCreate turns the stored minutes-after-midnight deadline and "dd/MM" date into display text and
 * into the alarm_* fields. The date and time pickers, the repeat dialog and the priority bar then
 * overwrite those fields and the db* strings. The save handler checks the title and, for a task
 * dated today, the time; it then splices the db* values into SQL and calls kronos_notify.
 * kronos_notify turns the alarm_* values and the reminder and snooze settings into a repeating
 * broadcast to AlarmReceiver keyed by the task id. Each step that uses the shared db field opens
 * it and closes it again.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EditTaskActivity extends AppCompatActivity {

    Toolbar tb;
    Intent edit_in;
    EditText tasktitle, taskdescp;
    TextView priorityval, taskdate, deadline, taskrepeat;
    /**
     * Deadline in "hh:mm a" display form, e.g. "09:30 AM"; the save handler parses it back with
     * the same pattern to compare it with the current time.
     */
    String convdeadline;
    SeekBar priority;
    /**
     * Values the save UPDATE splices in: dbtaskdate is "dd/MM", dbtdeadline is minutes after
     * midnight as text, and dbrepeat is the repeat label; dbtdeadline stays "" unless a loaded row
     * or the time picker sets it.
     */
    String dbttitle, dbtdescp, dbtaskdate, dbtdeadline = "", dbrepeat;
    String db_name = "Kronos_Manager";
    String db_tablename = "Kronos_Task_Sched";
    String db_activity_tablename = "Kronos_Activity";
    /**
     * Seek bar progress, first set from the loaded row.
     */
    int dbtpriority = 0;
    FloatingActionButton save;
    SharedPreferences sp;
    SQLiteDatabase db = null;
    /**
     * intent_tid is the "TaskId" extra, or 0 when the extra is absent. The alarm_* fields hold the
     * alarm moment with a 1-based month, and kronos_notify subtracts 1 from the month before
     * handing it to Calendar.
     */
    int intent_tid, alarm_hour, alarm_minute, alarm_day, alarm_month, alarm_year;
    CoordinatorLayout cl;
    /**
     * Holds the loaded deadline as a time of day, and the time picker opens at its hour and
     * minute; it is assigned only when both the deadline and the date parse.
     */
    Calendar editc;
    ArrayList<Integer> weekdays;
    /**
     * Last label picked in the repeat dialog; it is only shown on screen, while dbrepeat carries
     * the value that is saved.
     */
    String repeat;
    /**
     * Both are set by kronos_notify; the PendingIntent's request code is the task id.
     */
    AlarmManager alarmMgr;
    PendingIntent alarmIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_task);

        tb = (Toolbar)findViewById(R.id.nav_toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        cl = (CoordinatorLayout)findViewById(R.id.main_content);
        // Activity-private preferences that the save handler writes the title and description to;
        // kronos_notify later reassigns sp to the "Kronos_Settings" preferences.
        sp = getPreferences(MODE_PRIVATE);

        // Both calendars hold the moment the screen opened. cyear gives the year for the date
        // picker's start, and c gives its month and day and the activity-log date.
        final Calendar c = Calendar.getInstance();
        final Calendar cyear = Calendar.getInstance();
        // Day and short month, the date format of the activity-log row.
        final SimpleDateFormat df = new SimpleDateFormat("dd MMM");
        edit_in = getIntent();
        intent_tid = edit_in.getIntExtra("TaskId", 0);
        weekdays = new ArrayList<Integer>();
        repeat = "No repeat";

        tasktitle = (EditText)findViewById(R.id.tasktitle);
        taskdescp = (EditText)findViewById(R.id.taskdescp);
        priority = (SeekBar)findViewById(R.id.prioritybar);
        taskdate = (TextView)findViewById(R.id.task_sched_date_pick);
        deadline = (TextView)findViewById(R.id.deadline);
        priorityval = (TextView)findViewById(R.id.textpriovalue);
        taskrepeat = (TextView) findViewById(R.id.task_sched_repeat);
        final ArrayAdapter repeatadapter = ArrayAdapter.createFromResource(this, R.array.edit_repeat, android.R.layout.select_dialog_item);

        db = openOrCreateDatabase(db_name,MODE_PRIVATE,null);
        // The id is spliced straight into the query as a number.
        String edit_query_get = "SELECT * FROM " + db_tablename + " WHERE Id=" + intent_tid;
        Cursor cur = db.rawQuery(edit_query_get, null);
        if(cur != null)
        {
            if (cur.moveToFirst())
            {
                // Copies each matching row into the form and fields; if several rows matched, the
                // last one would win.
                do{
                    String ttile = cur.getString(cur.getColumnIndex("TaskTitle"));
                    String tdesc = cur.getString(cur.getColumnIndex("TaskDesc"));
                    String tdate = cur.getString(cur.getColumnIndex("TaskDate"));
                    // The deadline is stored as minutes after midnight, e.g. 570 for 09:30.
                    final int tdeadline = cur.getInt(cur.getColumnIndex("Deadline"));
                    int tpriority = cur.getInt(cur.getColumnIndex("Priority"));
                    String trepeat = cur.getString(cur.getColumnIndex("RepeatType"));
                    // Kept as text so that an unedited deadline goes back into the UPDATE
                    // unchanged.
                    dbtdeadline = tdeadline+"";
                    dbtaskdate = tdate;
                    dbtpriority = tpriority;
                    // The stored "Selected week days" type is shown as "Weekly", and is saved back
                    // as "Weekly" if left unchanged.
                    if(trepeat.equals("Selected week days"))
                        dbrepeat = "Weekly";
                    else
                        dbrepeat = trepeat;
                    taskrepeat.setText(dbrepeat);
                    tasktitle.setText(ttile);
                    taskdescp.setText(tdesc);
                    priorityval.setText(tpriority+"");
                    // restoretimefmt gives unpadded "H:m", e.g. 545 becomes "9:5". The "HH:mm"
                    // parse below still reads single digits as 09:05, which f2 shows as "09:05
                    // AM". If parsing fails, the empty catch leaves convdeadline as "9:5" and
                    // tdate in "dd/MM" form.
                    convdeadline = restoretimefmt(tdeadline);
                    String atime = restoretimefmt(tdeadline);
                    String adate = tdate;
                    int year = cyear.get(Calendar.YEAR);

                    try{
                    SimpleDateFormat f1 = new SimpleDateFormat("HH:mm");
                        Date d = f1.parse(convdeadline);
                        SimpleDateFormat f2 = new SimpleDateFormat("hh:mm a");
                        convdeadline = f2.format(d).toString();
                        // The stored date has day and month only, e.g. "07/03" becomes "07/Mar"
                        // with the month name from the default locale; the current year is
                        // appended for display and is not a stored year.
                        SimpleDateFormat f3 = new SimpleDateFormat("dd/MM");
                        Date td = f3.parse(tdate);
                        SimpleDateFormat f4 = new SimpleDateFormat("dd/MMM");
                        tdate = f4.format(td);
                        editc = Calendar.getInstance();
                        editc.setTime(d);
                    }catch (ParseException e)
                    {

                    }
                    taskdate.setText(tdate+"/"+year);
                    deadline.setText(convdeadline);
                    priority.setProgress(tpriority);
                    // Rebuilds the stored date and time as e.g. "07/03-9:30" and reads the alarm
                    // day, month, hour and minute from it; if parsing fails, altime stays at the
                    // current moment.
                    String time = adate+"-"+atime;
                    SimpleDateFormat tf = new SimpleDateFormat("dd/MM-HH:mm");
                    Calendar cal = Calendar.getInstance();
                    Date altime = new Date();
                    try {
                        altime = tf.parse(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    cal.setTime(altime);
                    alarm_hour = cal.get(Calendar.HOUR_OF_DAY);
                    alarm_minute = cal.get(Calendar.MINUTE);
                    alarm_day = cal.get(Calendar.DAY_OF_MONTH);
                    alarm_month = (cal.get(Calendar.MONTH)+1);
                    // The stored date has no year, so alarm_year comes from a fresh calendar
                    // holding the current year.
                    Calendar caly = Calendar.getInstance();
                    cal.setTime(new Date());
                    alarm_year = caly.get(Calendar.YEAR);
                }while(cur.moveToNext());
            }
            cur.close();
        }
        // The cursor and database are closed here; the save handler and kronos_notify reopen the
        // database themselves.
        db.close();
        deadline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Opens in 12-hour mode at the loaded deadline held in editc.
                    TimePickerDialog mdeadline = new TimePickerDialog(EditTaskActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedh, int selectedm) {
                            alarm_hour = selectedh;
                            alarm_minute = selectedm;
                            // Rebuilt as unpadded "H:m" and reformatted to "hh:mm a", the same
                            // form the loaded deadline takes, so the display and the save-time
                            // comparison read one format.
                            convdeadline = selectedh+":"+selectedm;
                            try{
                                SimpleDateFormat f1 = new SimpleDateFormat("HH:mm");
                                Date d = f1.parse(convdeadline);
                                SimpleDateFormat f2 = new SimpleDateFormat("hh:mm a");
                                convdeadline = f2.format(d).toString();
                                deadline.setText(convdeadline);
                            }catch (ParseException e)
                            {

                            }
                            // Back to minutes after midnight for storage, e.g. 14:05 gives 14*60+5
                            // = 845.
                            int selected_time = selectedh*60+selectedm;
                            dbtdeadline = selected_time+"";

                        }
                    }, editc.get(Calendar.HOUR_OF_DAY), editc.get(Calendar.MINUTE), false);
                mdeadline.show();
            }
        });
        // One builder is kept, and each tap on the repeat field creates and shows a fresh dialog
        // from it.
        final AlertDialog.Builder taskrepeat_dialog = new AlertDialog.Builder(EditTaskActivity.this);
        taskrepeat_dialog.setTitle("Select Repeat Type:")
                .setAdapter(repeatadapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        // Until an item is picked here, dbrepeat keeps the loaded repeat type, and
                        // that value goes to kronos_notify.
                        repeat = repeatadapter.getItem(position).toString();
                        dbrepeat = repeatadapter.getItem(position).toString();
                        taskrepeat.setText(repeat);
                    }
                });
        taskrepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog select_trepeat = taskrepeat_dialog.create();
                select_trepeat.show();
            }
        });
        taskdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens at today's date, not at the task's stored date. Picking a date sets the
                // alarm day, month and year and the "dd/MM" dbtaskdate.
                DatePickerDialog mdate = new DatePickerDialog(EditTaskActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int selectedy, int selectedm, int selectedd) {
                        alarm_day = selectedd;
                        alarm_month = selectedm + 1;
                        alarm_year = selectedy;
                        // The deprecated Date(int, int, int) constructor adds 1900 to the year,
                        // but only the day and month are formatted from this Date; the year shown
                        // comes from alarm_year.
                        Date date = new Date(alarm_year, (alarm_month - 1), (alarm_day));
                        SimpleDateFormat db_fmt = new SimpleDateFormat("dd/MM");
                        dbtaskdate = db_fmt.format(date);
                        SimpleDateFormat f1 = new SimpleDateFormat("dd/MMM");
                        String dispdate = f1.format(date);
                        taskdate.setText(dispdate + "/" + alarm_year);
                    }
                },cyear.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // One second before now, so today stays selectable while earlier days are blocked.
                mdate.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                mdate.show();
            }
        });
        // Each progress change updates dbtpriority and the number shown beside the bar.
        priority.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dbtpriority = progress;
                priorityval.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        save = (FloatingActionButton)findViewById(R.id.savetask);
        // Save reads the title and description and checks them and the time. It then updates the
        // task, logs the edit, reschedules the alarm, sends an analytics event and opens the
        // dashboard. If a check fails, it shows a snackbar and writes nothing to the database.
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dbttitle = tasktitle.getText().toString();
                dbtdescp = taskdescp.getText().toString();
                // The title and description go to the activity preferences before the checks, so
                // they are stored even when the save is rejected.
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("TaskT",dbttitle);
                edit.putString("TaskD",dbtdescp);
                edit.commit();
                // Uses c from onCreate, so the log date is the day the screen opened, e.g. "07
                // Mar".
                String dbdatetoday = df.format(c.getTime());
                String dbactivitytype = "Task Edited";

                Calendar cal = Calendar.getInstance();

                // Today as "dd/MM", the same form as dbtaskdate, used for the status choice and
                // the past-time check.
                SimpleDateFormat df1 = new SimpleDateFormat("dd/MM");
                String current_date = df1.format(cal.getTime());
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                Date currenttime = new Date();
                Date selectedtime = new Date();
                try {
                    // Both times are reduced to time of day; an earlier time is rejected only
                    // when the task is dated today.
                    currenttime = sdf.parse(sdf.format(cal.getTime()));
                     selectedtime = sdf.parse(convdeadline);

                }catch (ParseException e){}
                String dbstatus;
                // Dates compare by day and month only: a task dated today is "Pending", and any
                // other date is "Forward".
                if(dbtaskdate.equals(current_date))
                    dbstatus = "Pending";
                else
                    dbstatus = "Forward";
                // Single quotes are doubled so the text fits inside the quoted SQL literals below.
                String fdbttitle = dbttitle.replaceAll("'","''");
                String fdbtdescp = dbtdescp.replaceAll("'","''");
                // Deadline and priority go in unquoted as numbers; the other values go in as
                // quoted strings.
                String updatetaskquery = "UPDATE " + db_tablename + " SET TaskTitle='" + fdbttitle + "',TaskDesc='" + fdbtdescp + "', TaskDate='" + dbtaskdate + "', Deadline="+ dbtdeadline +", Priority="+ dbtpriority +", TaskStatus='" + dbstatus + "', RepeatType='" + dbrepeat + "' WHERE Id=" + intent_tid;
                String insertactivity = "INSERT INTO " + db_activity_tablename + "(ActivityType, TaskTitle, Date) VALUES ('" + dbactivitytype + "','" + fdbttitle + "','" + dbdatetoday + "')";
                // matches("") is true only for the empty string, so a title made of spaces passes.
                if(dbttitle.matches(""))
                {
                    Snackbar.make(cl, "Task Title cannot be empty...!",Snackbar.LENGTH_LONG).show();
                }else if(dbtaskdate.equals(current_date) && currenttime.after(selectedtime)){
                    Snackbar.make(cl, "The Task Time already passed...!",Snackbar.LENGTH_LONG).show();
                }else {
                    // Opened through the application context under the same database name as in
                    // onCreate.
                    db = getApplicationContext().openOrCreateDatabase(db_name, MODE_PRIVATE, null);
                    if (db.isOpen()) {
                        db.execSQL(updatetaskquery);
                        db.execSQL(insertactivity);
                        // The alarm_* values come from the loaded row unless the pickers changed
                        // them.
                        kronos_notify(intent_tid, alarm_minute, alarm_hour, alarm_day, alarm_month, alarm_year, dbrepeat);
                        Toast.makeText(getApplicationContext(), "Task Added!", Toast.LENGTH_LONG).show();
                    }
                    db.close();
                    // Sends a "Task Edited" event through the application's tracker once the
                    // database work is done.
                    Tracker t = ((KronosAnalytics) getApplication()).getTracker(KronosAnalytics.TrackerName.APP_TRACKER);
                    t.enableAdvertisingIdCollection(true);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Task Manager")
                            .setAction("Task Edited")
                            .build());
                    Intent ins = new Intent(EditTaskActivity.this, DashboardActivity.class);
                    startActivity(ins);
                }
            }
        });

    }
    // Converts a time stored as minutes into "H:m" text
    private String restoretimefmt(int time){
        // Integer division and remainder, e.g. 545 gives 9 and 5, so the result is "9:5" with no
        // zero padding.
        int hours = time/60;
        int minutes =time%60;
        String s;
        // Java's remainder takes the dividend's sign, so a negative total makes both parts
        // non-positive; e.g. -90 gives -1 and -30, printed as "- 1:30".
        if (minutes >= 0 && hours >= 0) {
            s = hours + ":" + minutes;
        } else {
            hours = Math.abs(hours);
            minutes = Math.abs(minutes);
            s = "- " + hours + ":" + minutes;
        }
        return s;
    }

    /**
     * Opens the database named by a string resource and creates the alarm table if needed. It then
     * schedules a repeating broadcast for task tid and writes the alarm details into that task's
     * alarm row.
     */
    private void kronos_notify(int tid, int alarm_minute, int alarm_hour, int alarm_day, int alarm_month, int alarm_year, String repeat) {
        db = getApplicationContext().openOrCreateDatabase(getResources().getString(R.string.db_name), MODE_PRIVATE, null);
        String createquery = "CREATE TABLE IF NOT EXISTS "+getResources().getString(R.string.db_task_alarm)+" ( Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, AId INTEGER NOT NULL , TId INTEGER NOT NULL, AlarmDate VARCHAR NOT NULL, AlarmTime VARCHAR NOT NULL, RepeatType VARCHAR NOT NULL, AlarmStatus VARCHAR NOT NULL)";
        db.execSQL(createquery);
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.putExtra("RepeatType",repeat);
        intent.putExtra("AId",tid);
        // Request code tid with FLAG_UPDATE_CURRENT reuses one PendingIntent per task and updates
        // its extras. Scheduling it again therefore replaces the task's earlier alarm instead of
        // adding another.
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), tid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        Calendar cal_alarm = Calendar.getInstance();
        // The month goes back to 0-based; set leaves the seconds and milliseconds at their current
        // values.
        cal_alarm.set(alarm_year,(alarm_month-1),alarm_day,alarm_hour,alarm_minute);
        String alarmstatus, alarmdate, alarmtime;
        alarmstatus = getString(R.string.alarmactive);
        // The stored text is the task's own time before any reminder offset, unpadded; e.g. day 7,
        // month 3 at 9:05 gives "7/3" and "9:5".
        alarmdate = alarm_day+"/"+alarm_month;
        alarmtime = alarm_hour+":"+alarm_minute;
        // Replaces the sp field with the settings preferences; missing keys default to a one-hour
        // reminder and a one-hour snooze.
        sp = getApplicationContext().getSharedPreferences("Kronos_Settings", MODE_PRIVATE);
        String remind_t = sp.getString("Remind Time", "1 hour before");
        String snooze_t = sp.getString("Snooze Time", "1 hour");
        // Moves the trigger earlier by the chosen reminder lead, e.g. a 09:30 task with "30
        // minutes before" fires at 09:00; "On Time" and unknown values leave it unchanged.
        switch (remind_t)
        {
            case "1 hour before":
                cal_alarm.add(Calendar.HOUR,-1);
                break;
            case "30 minutes before":
                cal_alarm.add(Calendar.MINUTE,-30);
                break;
            case "15 minutes before":
                cal_alarm.add(Calendar.MINUTE,-15);
                break;
            case "On Time":
                break;
            default:
                cal_alarm.add(Calendar.HOUR,0);
        }
        // Updates only an existing row whose AId is the task id; if no such row exists, no row is
        // added.
        String updatealarm = "UPDATE " +getResources().getString(R.string.db_task_alarm) + " SET AlarmDate='" + alarmdate + "', AlarmTime='" + alarmtime + "', RepeatType='" + repeat + "', AlarmStatus='" + alarmstatus + "' WHERE AId=" + tid;
        // The snooze setting picks the repeat interval. "No Snooze" and unknown values pass an
        // interval of 0, and unknown values use setRepeating instead of setInexactRepeating.
        switch (snooze_t)
        {
            case "1 hour":
                // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm is due.
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,cal_alarm.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, alarmIntent);
                break;
            case "30 minutes":
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,cal_alarm.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
                break;
            case "15 minutes":
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,cal_alarm.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
                break;
            case "No Snooze":
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,cal_alarm.getTimeInMillis(), 0, alarmIntent);
                break;
            default:
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,cal_alarm.getTimeInMillis(), 0, alarmIntent);
        }
        db.execSQL(updatealarm);
        String logs = "Child Alarm edited at " + cal_alarm.getTime() + ", Id " + tid + ", Repeating " + repeat;
        db.close();
    }
    /**
     * Appends one text row to the logs table of the database named by the resource string.
     */
    private void insertlog(String log){
        db = getApplicationContext().openOrCreateDatabase(getResources().getString(R.string.db_name), MODE_PRIVATE, null);
        String insert = "INSERT INTO logs (log) VALUES ('"+ log +"')";
        db.execSQL(insert);
        db.close();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_task, menu);
        // Returning true displays the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent inh = new Intent(this, SettingsActivity.class);
            startActivity(inh);
        }
        else if(id == R.id.action_about)
        {
            Intent inh = new Intent(this, AboutActivity.class);
            startActivity(inh);
        }
        else if(id == R.id.action_help)
        {
            Intent inh = new Intent(this, HelpActivity.class);
            startActivity(inh);
        }

        // Every item, including those handled above, is still passed to the superclass, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }
}

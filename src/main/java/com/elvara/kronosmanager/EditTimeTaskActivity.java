/*
 * Edits one timed task: it loads the task by its time-row id from the Task and Task_Time tables
 * joined together, shows it in a form, and writes the changed values back. onCreate fills the form
 * and wires the date, time, repeat and priority pickers, which all write into the shared dtask_*
 * and alarm_* fields; the save button reads those fields after checking the title and deadline.
 * update_task hands the two row updates and an activity log insert to background tasks. It then
 * either arms an AlarmManager alarm shaped by the remind and snooze preferences or cancels the
 * alarm, depending on whether the new date is today. Custom labels are kept in a shared-preference
 * string set that also feeds the label auto-completion.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvara.kronosmanager.alarms.TaskManager;
import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;
import com.elvara.kronosmanager.data_model.TaskInfo;
import com.elvara.kronosmanager.fragments.DashboardFragment;
import com.elvara.kronosmanager.fragments.DumpFragment;
import com.elvara.kronosmanager.fragments.ForwardFragment;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Activity state lives in fields rather than locals because the anonymous listeners created in
 * onCreate change it and the save listener later reads it back.
 */
public class EditTimeTaskActivity extends AppCompatActivity {
    /**
     * edit_aid selects the Task_Time row to load, and both ids default to 0 when the intent
     * carries no extra; dtask_id is the Task_Id read from that row and used for the Task table
     * update.
     */
    int edit_tid, edit_aid, dtask_id;
    /**
     * Form state in its stored form: dtask_date is "dd/MM/yy", dtask_time is hour and minute
     * joined by a colon, and dtask_status is "Pending" for today or "Forward" for a later date;
     * old_dtask_status keeps the status as loaded so update_task can see whether the task has
     * newly become today's.
     */
    String dtask_title, dtask_desp, dtask_time, dtask_date, dtask_repeat, dtask_status, dtask_label, old_dtask_status;
    /**
     * alarm_month is 1-based (January is 1), unlike Calendar.MONTH, so every Calendar set
     * subtracts one and every Calendar get adds one.
     */
    int dtask_priority, alarm_minutes, alarm_hour, alarm_day, alarm_month, alarm_year, alarm_id;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_time_task);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Extracting the task and time IDs to edit
        Intent intent = getIntent();
        // A missing extra yields 0; with edit_aid 0 the query below normally finds no row and the
        // form keeps the defaults set next.
        edit_tid = intent.getIntExtra("Edit_Task_Id", 0);
        edit_aid = intent.getIntExtra("Edit_Time_Id", 0);

        final EditText vtask_title = (EditText) findViewById(R.id.task_title);
        final EditText vtask_descp = (EditText) findViewById(R.id.task_description);
        final TextView vtask_date = (TextView) findViewById(R.id.task_sched_date_pick);
        final TextView vtask_time = (TextView) findViewById(R.id.task_sched_time_pick);
        final TextView vtask_repeat = (TextView) findViewById(R.id.task_sched_repeat);
        final ImageView priority_1 = (ImageView) findViewById(R.id.img_priority_1);
        final ImageView priority_2 = (ImageView) findViewById(R.id.img_priority_2);
        final ImageView priority_3 = (ImageView) findViewById(R.id.img_priority_3);
        final ImageView priority_4 = (ImageView) findViewById(R.id.img_priority_4);
        final ImageView priority_5 = (ImageView) findViewById(R.id.img_priority_5);
        final AutoCompleteTextView vtask_label = (AutoCompleteTextView) findViewById(R.id.task_label);

        // This calendar is reused three times: for the defaults below, for the quick-pick date
        // list, and finally as the deadline checked in the save listener.
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat time_12hr = new SimpleDateFormat("hh:mm a");
        final SimpleDateFormat time_24hr = new SimpleDateFormat("HH:mm");
        final SimpleDateFormat date_std = new SimpleDateFormat("dd/MM/yy");
        String disp_task_time;

        //Set default time to 1 hour from now
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        // The defaults take effect only when no row matches. At 14:20 they give alarm_hour 15 and
        // alarm_minutes 20, dtask_time "15:20", and a displayed time of "03:20 PM".
        alarm_minutes = calendar.get(Calendar.MINUTE);
        alarm_hour = calendar.get(Calendar.HOUR_OF_DAY);
        alarm_day = calendar.get(Calendar.DAY_OF_MONTH);
        alarm_month = calendar.get(Calendar.MONTH) + 1;
        alarm_year = calendar.get(Calendar.YEAR);
        dtask_time = time_24hr.format(calendar.getTime());
        dtask_date = date_std.format(calendar.getTime());
        dtask_status = "Pending";
        dtask_repeat = "No Repeat";
        dtask_priority = 3;
        dtask_label = "Personal";
        disp_task_time = time_12hr.format(calendar.getTime());

        //Initializing auto-completion text views from the Shared Preference Storage
        SharedPreferences task_label_sp = getSharedPreferences("Task Label Set", MODE_PRIVATE);
        // The default set is returned only when no labels have been stored yet.
        Set<String> task_label_set = task_label_sp.getStringSet("Task Labels", new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
        Set<String> task_label_set_duplicate = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Copying into a case-insensitive TreeSet sorts the suggestions without regard to case and
        // merges entries that differ only in case, so "Work" and "work" appear once.
        task_label_set_duplicate.addAll(task_label_set);
        // The adapter gets its own ArrayList snapshot, so labels saved later in this screen are
        // not suggested until the activity is created again.
        ArrayAdapter<String> label_adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.select_dialog_item, new ArrayList<>(task_label_set_duplicate));
        vtask_label.setAdapter(label_adapter);

        //Extracting information from the database
        final SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");
        // The join puts the Task columns and the Task_Time columns in one row, so a single cursor
        // supplies both title and schedule; the time id is bound as a string argument.
        Cursor cursor = queryBuilder.query(dbr, null, "Time_Id = ? ", new String[]{"" + edit_aid}, null, null, null);
        // With no matching row the loop body never runs and every field keeps the default set
        // above.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                dtask_id = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                dtask_title = cursor.getString(cursor.getColumnIndex("Title"));
                dtask_desp = cursor.getString(cursor.getColumnIndex("Description"));
                dtask_priority = cursor.getInt(cursor.getColumnIndex("Priority"));
                cursor.getString(cursor.getColumnIndex("Type"));
                dtask_label = cursor.getString(cursor.getColumnIndex("Label"));
                alarm_id = cursor.getInt(cursor.getColumnIndex("Time_Id"));
                dtask_time = cursor.getString(cursor.getColumnIndex("Time"));
                dtask_date = cursor.getString(cursor.getColumnIndex("Date"));
                dtask_repeat = cursor.getString(cursor.getColumnIndex("Repeat"));
                dtask_status = cursor.getString(cursor.getColumnIndex("Status"));
                // Kept apart from dtask_status, which the date picker can change, so that
                // update_task can compare the loaded status with the new one.
                old_dtask_status = dtask_status;

                SimpleDateFormat disp_date = new SimpleDateFormat("d MMM, EEEE");
                SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
                SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
                SimpleDateFormat disp_time = new SimpleDateFormat("hh:mm a");
                String disp_task_date = "";

                //Reformat date and time
                Calendar cal_task_time = Calendar.getInstance();
                Calendar cal_task_date = Calendar.getInstance();
                // The stored "dd/MM/yy" and "HH:mm" strings are parsed only to derive the display
                // text and the numeric alarm fields; for example "07/03/24" shows as "7 Mar"
                // followed by its weekday.
                try {
                    Date date = std_date.parse(dtask_date);
                    Date time = std_time.parse(dtask_time);
                    cal_task_date.setTime(date);
                    cal_task_time.setTime(time);
                    disp_task_date = disp_date.format(date);
                    disp_task_time = disp_time.format(time);

                } catch (ParseException e) {
                    // If either parse fails, both calendars stay at the current moment, so the
                    // alarm fields below take today's date and the present time, and the date
                    // label stays empty.
                    e.printStackTrace();
                }

                //Set all globally necessary values to that of data
                alarm_minutes = cal_task_time.get(Calendar.MINUTE);
                // The time calendar holds only hour and minute from the parse, and the date
                // calendar only the day, so each field is read from the calendar that carries it.
                alarm_hour = cal_task_time.get(Calendar.HOUR_OF_DAY);
                alarm_day = cal_task_date.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is 0-based, so March (2) is stored as 3.
                alarm_month = cal_task_date.get(Calendar.MONTH) + 1;
                alarm_year = cal_task_date.get(Calendar.YEAR);

                // Titles and descriptions are stored with each single quote doubled; this turns
                // "it''s" back into "it's" for editing, and the save listener doubles the quotes
                // again.
                String disp_dtask_title = dtask_title.replaceAll("''", "'");
                String disp_dtask_desp = dtask_desp.replaceAll("''", "'");

                vtask_title.setText(disp_dtask_title);
                vtask_descp.setText(disp_dtask_desp);
                vtask_date.setText(disp_task_date);
                vtask_time.setText(disp_task_time);
                vtask_repeat.setText(dtask_repeat);
                vtask_label.setText(dtask_label);

                // Lights the stars up to the stored priority, so that the form shows the loaded
                // value before any star is tapped.
                set_priority(dtask_priority, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
            cursor.close();
        }
        // The database is closed before any dialog is built; every later read or write opens its
        // own SQLiteHelper.
        dbr.close();
        db.close();

        //Date Picker Dialog
        final ArrayList<String> task_date_options = new ArrayList<>();
        task_date_options.add("Today");
        task_date_options.add("Tomorrow");
        // Resetting to now drops the one-hour offset added for the defaults, so the list counts
        // days from today.
        calendar.setTime(new Date());
        SimpleDateFormat date_weekday = new SimpleDateFormat("d MMM, EEEE");
        // Offsets add up: +2, then +1, then +1, which lists the days two, three and four days
        // ahead. On the 10th of a month the entries are the 12th, 13th and 14th, each as "d MMM,
        // EEEE".
        calendar.add(Calendar.DATE, 2);
        task_date_options.add(date_weekday.format(calendar.getTime()));
        calendar.add(Calendar.DATE, 1);
        task_date_options.add(date_weekday.format(calendar.getTime()));
        calendar.add(Calendar.DATE, 1);
        task_date_options.add(date_weekday.format(calendar.getTime()));
        task_date_options.add("Select Date");

        // The list order is Today, Tomorrow, the three dated entries, then Select Date, and the
        // click handler below switches on these exact strings.
        final ArrayAdapter<String> task_dates_adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.select_dialog_item, task_date_options);
        AlertDialog.Builder vtask_date_dialog = new AlertDialog.Builder(this);
        LayoutInflater dialog_inflater = getLayoutInflater();
        View dialog_view = dialog_inflater.inflate(R.layout.dialog_layout, null);
        TextView dialog_title = (TextView) dialog_view.findViewById(R.id.title);
        dialog_title.setText(getString(R.string.select_task_date));
        ListView dialog_list = (ListView) dialog_view.findViewById(R.id.dialog_list);
        dialog_list.setAdapter(task_dates_adapter);
        vtask_date_dialog.setView(dialog_view);
        // The dialog is created once and reused; each click on the date label shows it again.
        final AlertDialog vselect_task_date = vtask_date_dialog.create();
        dialog_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                String sselected_date = task_dates_adapter.getItem(position);
                final SimpleDateFormat date_std = new SimpleDateFormat("dd/MM/yy");
                final Calendar calender_date = Calendar.getInstance();
                Date selected_date;
                // The switch uses the list text itself, so "Today", "Tomorrow" and "Select Date"
                // need their own cases, and any other text is taken as one of the dated entries.
                switch (sselected_date) {
                    case "Today":
                        vtask_date.setText(sselected_date);
                        // calender_date is created at click time, so "Today" means the day of the
                        // click and not the day the screen opened.
                        alarm_day = calender_date.get(Calendar.DAY_OF_MONTH);
                        alarm_month = calender_date.get(Calendar.MONTH) + 1;
                        alarm_year = calender_date.get(Calendar.YEAR);
                        dtask_date = date_std.format(calender_date.getTime());
                        // The status follows the date: today's tasks are "Pending" and any later
                        // date is "Forward".
                        dtask_status = "Pending";
                        break;
                    case "Tomorrow":
                        vtask_date.setText(sselected_date);
                        // Adding one DATE rolls over month and year ends, so on the last day of a
                        // month this gives the 1st of the next.
                        calender_date.add(Calendar.DATE, 1);
                        alarm_day = calender_date.get(Calendar.DAY_OF_MONTH);
                        alarm_month = calender_date.get(Calendar.MONTH) + 1;
                        alarm_year = calender_date.get(Calendar.YEAR);
                        dtask_date = date_std.format(calender_date.getTime());
                        dtask_status = "Forward";
                        break;
                    case "Select Date":
                        // The picker opens on the date currently in the alarm fields and reports
                        // its month 0-based, which the listener keeps in mind below.
                        DatePickerDialog select_date_dailog = new DatePickerDialog(EditTimeTaskActivity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int picked_year, int picked_month, int picked_day) {
                                //Extracting the date from date picker dialog and formating accordingly
                                alarm_year = picked_year;
                                // picked_month is still 0-based here, which is why
                                // calender_date.set can use it directly and why it is incremented
                                // only after that call.
                                alarm_month = picked_month;
                                alarm_day = picked_day;
                                // Only year, month and day are set; the hour and minute of
                                // calender_date stay at the click time, which does not affect the
                                // date strings formatted from it.
                                calender_date.set(alarm_year, alarm_month, alarm_day);
                                dtask_date = date_std.format(calender_date.getTime());
                                SimpleDateFormat date_weekday = new SimpleDateFormat("d MMM, EEEE");
                                vtask_date.setText(date_weekday.format(calender_date.getTime()));
                                // This converts the month to the 1-based form that the alarm
                                // fields keep everywhere else.
                                alarm_month++;

                                //Setting task status on the basis of selected date
                                Calendar cal_current = Calendar.getInstance();
                                // The status is found by comparing formatted "dd/MM/yy" strings,
                                // so any pick on today's date gives "Pending" whatever the time of
                                // day.
                                String current_date = date_std.format(cal_current.getTime());
                                if (dtask_date.equals(current_date))
                                    dtask_status = "Pending";
                                else
                                    dtask_status = "Forward";
                            }
                        }, alarm_year, alarm_month - 1, alarm_day);
                        // The earliest selectable moment is one second before now, so past days
                        // cannot be picked while today still can.
                        select_date_dailog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                        select_date_dailog.show();
                        break;
                    default:
                        //Extracting the date from string and formating accordingly
                        vtask_date.setText(sselected_date);
                        try {
                            SimpleDateFormat date_weekday = new SimpleDateFormat("d MMM, EEEE yyyy");
                            // The display format has no year, so the current year is added before
                            // parsing. A listed day already past in this year (late December's
                            // list reaching into January) lies in the next year.
                            selected_date = date_weekday.parse(sselected_date + " " + Calendar.getInstance().get(Calendar.YEAR));
                            // The parsed date falls at midnight, while calender_date holds the
                            // current time; entries from the list lie at least two days ahead, so
                            // the check below only catches a year that has wrapped.
                            Calendar selected_date_cal = Calendar.getInstance();
                            selected_date_cal.setTime(selected_date);
                            if (selected_date_cal.before(calender_date))
                                selected_date_cal.add(Calendar.YEAR, 1);
                            // The parsed date is stored back as "dd/MM/yy", and calender_date is
                            // moved to it so that the alarm fields can be read from one calendar.
                            dtask_date = date_std.format(selected_date_cal.getTime());
                            calender_date.setTime(selected_date_cal.getTime());
                            alarm_day = calender_date.get(Calendar.DAY_OF_MONTH);
                            alarm_month = calender_date.get(Calendar.MONTH) + 1;
                            alarm_year = calender_date.get(Calendar.YEAR);
                            // Dated entries always lie two to four days ahead, so they are always
                            // "Forward".
                            dtask_status = "Forward";
                        } catch (ParseException exp) {
                            Log.d("DayMan:Exception", "Date Parsing exception - " + exp);
                        }
                        break;
                }
                // The dialog is dismissed for every choice; for "Select Date" the date picker
                // shown above stays open on its own.
                vselect_task_date.dismiss();
            }
        });
        vtask_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vselect_task_date.show();
            }
        });

        //Time Picker Dialog
        final TimePickerDialog select_time_dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int picked_hour, int picked_minute) {
                //Extracting the time from time picker dialog and formating accordingly
                alarm_hour = picked_hour;
                alarm_minutes = picked_minute;
                SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
                // The time is stored as the plain numbers joined by a colon; picking 14 and 30
                // gives "14:30", which is parsed again only to build the 12-hour label "02:30 PM".
                dtask_time = picked_hour + ":" + picked_minute;
                try {
                    Date picked_time = std_time.parse(dtask_time);
                    vtask_time.setText(time_12hr.format(picked_time));
                } catch (ParseException exp) {
                    Log.d("DayMan:Exception", "Time Parsing exception - " + exp);
                }
            }
        }, alarm_hour, alarm_minutes, false);
        vtask_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_time_dialog.show();
            }
        });

        //Repeat Dialog
        final ArrayAdapter repeat_adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.edit_repeat, R.layout.select_dialog_item);
        AlertDialog.Builder task_repeat_dialog = new AlertDialog.Builder(this);
        task_repeat_dialog.setCancelable(true);
        dialog_inflater = getLayoutInflater();
        final View dialog_view_repeat = dialog_inflater.inflate(R.layout.dialog_layout, null);
        TextView dialog_title_repeat = (TextView) dialog_view_repeat.findViewById(R.id.title);
        dialog_title_repeat.setText(getString(R.string.select_task_repeat));
        ListView dialog_list_repeat = (ListView) dialog_view_repeat.findViewById(R.id.dialog_list);
        dialog_list_repeat.setAdapter(repeat_adapter);
        task_repeat_dialog.setView(dialog_view_repeat);
        // The repeat choices come from the edit_repeat array resource, and the chosen text is
        // stored as-is in dtask_repeat and later in the Repeat column.
        final AlertDialog select_repeat_type = task_repeat_dialog.create();
        dialog_list_repeat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                //Extracting the repeat set from the list item clicked and updating accordingly
                dtask_repeat = repeat_adapter.getItem(position).toString();
                vtask_repeat.setText(dtask_repeat);
                select_repeat_type.dismiss();
            }
        });
        vtask_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_repeat_type.show();
            }
        });

        // Each star sets both the stored priority and the star images; tapping the third star, for
        // example, gives priority 3 and lights stars one to three.
        priority_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 1;
                set_priority(1, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 2;
                set_priority(2, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 3;
                set_priority(3, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 4;
                set_priority(4, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 5;
                set_priority(5, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });

        View fab_insert_task = findViewById(R.id.fab_create_task_insert);
        fab_insert_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Getting Task Title, Description and Label from the fields
                String stask_title = vtask_title.getText().toString();
                // Titles are checked below before saving, while descriptions and labels may be
                // left empty.
                String stask_descp = vtask_descp.getText().toString();
                String stask_label = vtask_label.getText().toString();
                // Lower-casing and then capitalizing each word normalizes the label, so "my WORK"
                // becomes "My Work".
                stask_label = WordUtils.capitalize(stask_label.toLowerCase());

                //Replace all ' with '' for storing into the database
                dtask_title = stask_title.replaceAll("'", "''");
                // Doubling single quotes is the stored form that onCreate reverses when loading; a
                // description "it's" is saved as "it''s".
                String dtask_descp = stask_descp.replaceAll("'", "''");
                // An empty label falls back to "Personal", and that fallback is not added to the
                // saved label set.
                if (stask_label.equals(""))
                    dtask_label = "Personal";
                else
                    dtask_label = stask_label.replaceAll("'", "''");

                /**
                 * Task Label Set Modification
                 * Creates the shared preference for storing the custom labels added by the user
                 */
                SharedPreferences task_label_sp = getSharedPreferences("Task Label Set", MODE_PRIVATE);
                // The label set is saved before the title and deadline checks, so a label entered
                // here is kept even when the save is then refused.
                SharedPreferences.Editor task_label_editor = task_label_sp.edit();
                Set<String> task_label_set = task_label_sp.getStringSet("Task Labels", new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
                // The set returned by getStringSet is not modified in place; a new set is filled
                // and written back under the same key.
                Set<String> task_label_modified = new TreeSet<>(task_label_set);
                // The stored label has its words capitalized but its quotes not doubled, so
                // suggestions show it the way the user typed it.
                if (!stask_label.equals(""))
                    task_label_modified.add(stask_label);
                task_label_editor.putStringSet("Task Labels", task_label_modified);
                // commit writes synchronously before the update runs, so the set is on disk before
                // this activity finishes.
                task_label_editor.commit();

                // An empty title is refused only for a task whose repeat is "No Repeat"; a
                // repeating task can be saved with an empty title.
                if (stask_title.matches("") && dtask_repeat.equals("No Repeat"))
                    Snackbar.make(view,"Task's title cannot be empty...!",Snackbar.LENGTH_LONG).show();
                else {
                    //Checking if the selected deadline is in the past or future
                    Calendar cal_current_time = Calendar.getInstance();
                    // The deadline is built from the alarm fields, whichever picker last set them,
                    // with the month turned back to 0-based form.
                    calendar.set(alarm_year, alarm_month - 1, alarm_day, alarm_hour, alarm_minutes);
                    calendar.set(Calendar.SECOND, 0);
                    // Seconds are cleared on both sides so the check works at the minute, give or
                    // take milliseconds; at 10:15:40 a deadline of 10:16 is accepted, while one of
                    // 10:14 is refused.
                    cal_current_time.set(Calendar.SECOND, 0);
                    // A deadline in the past stops the save, and nothing is written to the
                    // database or the alarms.
                    if (calendar.before(cal_current_time)) {
                        Snackbar.make(view, "Your task's deadline already passed...!", Snackbar.LENGTH_LONG).show();
                    } else {
                        //Updating the task in the database
                        update_task(dtask_id, alarm_id, dtask_title, dtask_descp, dtask_time, dtask_date, dtask_repeat, dtask_status, dtask_priority, dtask_label);
                        // The toast is shown as soon as update_task returns, while the row updates
                        // may still be running in the background.
                        Toast.makeText(getApplicationContext(), getString(R.string.string_task_add), Toast.LENGTH_SHORT).show();

                        //Finishing activity after the update
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            finishAfterTransition();
                        else
                            finish();
                    }
                }
            }
        });

    }

    /**
     * Lights the first task_priority stars and greys the rest; 0 and any value outside 1 to 5 grey
     * all five.
     */
    private void set_priority(int task_priority, ImageView priority_1, ImageView priority_2, ImageView priority_3, ImageView priority_4, ImageView priority_5) {
        switch (task_priority) {
            case 0:
                priority_1.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;
            case 1:
                priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;
            case 2:
                priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;
            case 3:
                priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;
            case 4:
                priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;
            case 5:
                priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                break;
            default:
                priority_1.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;
        }
    }

    private void notify_adapter(long dtask_id, long dtime_id, String dtask_title, int dtask_priority, String dtask_type, String dtask_time, String dtask_date, String dtask_status, String dtask_repeat) {
        int position;
        switch (dtask_status) {
            case "Pending":
                position = DashboardFragment.task_list.indexOf(new TaskInfo((int) dtask_id, "", 0, "", "", (int) dtime_id, "", "", "", ""));
                DashboardFragment.task_list.set(position, new TaskInfo((int) dtask_id, dtask_title, dtask_priority, dtask_type, dtask_status, (int) dtime_id, dtask_time, dtask_date, dtask_status, dtask_repeat));
                DashboardFragment.rv_adapter.notifyItemChanged(position);
                break;
            case "Forward":
                position = ForwardFragment.task_list.indexOf(new TaskInfo((int) dtask_id, "", 0, "", "", (int) dtime_id, "", "", "", ""));
                ForwardFragment.task_list.set(position, new TaskInfo((int) dtask_id, dtask_title, dtask_priority, dtask_type, dtask_status, (int) dtime_id, dtask_time, dtask_date, dtask_status, dtask_repeat));
                ForwardFragment.rv_adapter.notifyItemChanged(position);
                break;
            case "Dumped":
                position = DumpFragment.task_list.indexOf(new TaskInfo((int) dtask_id, "", 0, "", "", (int) dtime_id, "", "", "", ""));
                DumpFragment.task_list.set(position, new TaskInfo((int) dtask_id, dtask_title, dtask_priority, dtask_type, dtask_status, (int) dtime_id, dtask_time, dtask_date, dtask_status, dtask_repeat));
                DumpFragment.rv_adapter.notifyItemChanged(position);
                break;
            default:
                break;
        }
    }

    /**
     * Both updates and the activity insert run in the background, while the alarm set or cancel
     * below runs on the caller's thread straight away without waiting for them.
     */
    private void update_task(int dtask_id, int alarm_id, String dtask_title, String dtask_descp, String dtask_time, String dtask_date, String dtask_repeat, String dtask_status, int dtask_priority, String dtask_label) {
        //Creating Content values for task and alarm table
        ContentValues task_val = new ContentValues();
        // Title, description and label arrive with their quotes already doubled by the save
        // listener.
        task_val.put("Title", dtask_title);
        task_val.put("Description", dtask_descp);
        // The type is always written as "Time", since this screen edits only timed tasks.
        task_val.put("Type", "Time");
        task_val.put("Priority", dtask_priority);
        task_val.put("Label", dtask_label);

        ContentValues time_val = new ContentValues();
        // Time_Task_Id is written with the same task id it was loaded with, so the time row stays
        // attached to its task.
        time_val.put("Time_Task_Id", dtask_id);
        time_val.put("Time", dtask_time);
        time_val.put("Date", dtask_date);
        time_val.put("Repeat", dtask_repeat);
        // Alarm_Status is set to "Active" on every save, including saves where the alarm is
        // cancelled below because the date is not today.
        time_val.put("Alarm_Status", "Active");
        time_val.put("Status", dtask_status);

        // The Task values go first and the Task_Time values second, matching the order in which
        // EditTask reads its arguments.
        new EditTask().execute(task_val, time_val);

        //Insert Activity into the database
        new InsertActivity().execute();

        // dtask_date here is the method parameter, and it is compared with today in the same
        // "dd/MM/yy" form.
        SimpleDateFormat date_std = new SimpleDateFormat("dd/MM/yy");
        Calendar cal_current = Calendar.getInstance();
        String current_date = date_std.format(cal_current.getTime());
        // An alarm is scheduled only when the new date is today's date in dd/MM/yy form. For other
        // dates, the alarm armed for this row is cancelled.
        if (dtask_date.equals(current_date)) {
            set_alarm(alarm_id, alarm_minutes, alarm_hour, alarm_day, alarm_month, alarm_year);
            // The counter goes up only when a task that was not pending when loaded, for example
            // one moved from "Forward" to today, becomes today's task.
            if(!old_dtask_status.equals("Pending"))
                add_task_stats();
        } else
            new TaskManager(alarm_id, dtask_id, dtask_time, dtask_date, dtask_status, dtask_repeat, getApplicationContext()).alarm_cancel();
    }

    /**
     * Increases the task created today by one
     */
    private void add_task_stats() {
        // Opens its own writable database, separate from the helpers used by the background tasks.
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbw = db.getWritableDatabase();

        //Task_Today + 1 for today's date
        Calendar cal = Calendar.getInstance();
        int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
        // Only the row whose Month_Date equals the current day of the month changes; on the 17th
        // it adds one to the row with Month_Date 17.
        dbw.execSQL("UPDATE Task_Stats SET Task_Today = Task_Today + 1 WHERE Month_Date = " + day_of_month);
        dbw.close();
        db.close();
    }

    /**
     * The alarm time is built from the given fields, with the month 1-based, then moved earlier by
     * the remind preference and made repeating by the snooze preference.
     */
    private void set_alarm(int dtime_id, int alarm_minutes, int alarm_hour, int alarm_day, int alarm_month, int alarm_year) {
        //Creating the calendar task date and time
        Calendar alarm_time = Calendar.getInstance();
        alarm_time.set(Calendar.YEAR, alarm_year);
        alarm_time.set(Calendar.MONTH, alarm_month - 1);
        alarm_time.set(Calendar.DAY_OF_MONTH, alarm_day);
        alarm_time.set(Calendar.HOUR_OF_DAY, alarm_hour);
        alarm_time.set(Calendar.MINUTE, alarm_minutes);

        /**
         * Setting remind time if available
         */
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both preferences have defaults, so a fresh install rings at the deadline with no repeat.
        String remind_time = sharedPreferences.getString("remind_time", "On Time");
        String snooze_time = sharedPreferences.getString("snooze_time", "No Snooze");
        // Each offset moves the alarm earlier; a deadline of 18:00 with "30 minutes before" rings
        // at 17:30, and a value not listed leaves it at the deadline.
        switch (remind_time) {
            case "On Time":
                break;
            case "15 minutes before":
                alarm_time.add(Calendar.MINUTE, -15);
                break;
            case "30 minutes before":
                alarm_time.add(Calendar.MINUTE, -30);
                break;
            case "1 hour before":
                alarm_time.add(Calendar.HOUR_OF_DAY, -1);
                break;
        }

        //Creating an pending intent to be fired at the alarm time
        Intent alarm_intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        // The time id travels to the receiver as the "Alarm_Id" extra.
        alarm_intent.putExtra("Alarm_Id", dtime_id);
        // The time id is also the request code, so each time row has its own PendingIntent;
        // FLAG_UPDATE_CURRENT reuses a matching one and replaces its extras, so a save replaces
        // the alarm armed earlier for the same row.
        PendingIntent alarm_pending_intent = PendingIntent.getBroadcast(getApplicationContext(), dtime_id, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Setting the alarm in accordance with the snooze time provided
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        // The snooze choice becomes the repeat interval of the alarm: 15 minutes, half an hour or
        // an hour.
        switch (snooze_time) {
            case "No Snooze":
                set_compatible_alarm(alarmManager, alarm_time, alarm_pending_intent, 0);
                break;
            case "15 minutes":
                set_compatible_alarm(alarmManager, alarm_time, alarm_pending_intent, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
                break;
            case "30 minutes":
                set_compatible_alarm(alarmManager, alarm_time, alarm_pending_intent, AlarmManager.INTERVAL_HALF_HOUR);
                break;
            case "1 hour":
                set_compatible_alarm(alarmManager, alarm_time, alarm_pending_intent, AlarmManager.INTERVAL_HOUR);
                break;
            default:
                // An unrecognized snooze value is handled like "No Snooze", with an interval of 0.
                set_compatible_alarm(alarmManager, alarm_time, alarm_pending_intent, 0);
                break;
        }
        Log.d("DayMan:Alarm", "Edit Alarm : " + dtime_id + " at " + alarm_time.getTime());
    }

    /**
     * interval is the repeat period in milliseconds; RTC_WAKEUP reads the trigger as wall-clock
     * time and wakes the device for it.
     */
    private void set_compatible_alarm(AlarmManager alarmManager, Calendar alarm_time, PendingIntent alarm_pending_intent, long interval) {
        // From KitKat on the inexact form is used, and the system may shift delivery to batch it
        // with other alarms; older versions use the exact repeating form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(), interval, alarm_pending_intent);
        else
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(), interval, alarm_pending_intent);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the Lollipop path finishes through the
        // transition API; nothing from the form is saved on back.
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
        else
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home button closes the screen, by a plain finish without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // true is returned for every item, so the menu event goes no further than this activity.
        return true;
    }

    /**
     * Asynchronous task for inserting an edit activity record into db
     */
    private class InsertActivity extends AsyncTask<Void, Void, Long> {
        /**
         * Logs the edit as a Task_Activity row; it reads the dtask_title field, which by now holds
         * the quote-doubled title set by the save listener.
         */
        @Override
        protected Long doInBackground(Void... strings) {
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();
            Calendar cal = Calendar.getInstance();
            // The record carries only day and month, for example "07 Mar".
            SimpleDateFormat disp_fmt = new SimpleDateFormat("dd MMM");
            String ddate_today = disp_fmt.format(cal.getTime());

            ContentValues activity_val = new ContentValues();
            activity_val.put("Title", dtask_title);
            activity_val.put("Time", ddate_today);
            activity_val.put("Detail", getString(R.string.activity_task_edited));
            // insert returns the new row id, or -1 when the insert fails, and that value is only
            // logged.
            long resid = dbw.insert("Task_Activity", null, activity_val);
            dbw.close();
            db.close();
            return resid;
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d("DayMan:Database", "Activity Inserted " + result);
        }
    }

    /**
     * Asynchronous Task for updating tasks into db
     */
    private class EditTask extends AsyncTask<ContentValues, Void, long[]> {
        /**
         * Updates the task row, then its time row, and returns both counts of changed rows in that
         * order.
         */
        @Override
        protected long[] doInBackground(ContentValues... values) {
            long[] resid = new long[2];
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();
            // The key comes from the dtask_id field, which holds the same value that update_task
            // received.
            resid[0] = dbw.update("Task", values[0], "Task_Id = ? ", new String[]{dtask_id + ""});
            // The time row is chosen by the alarm_id field, read from the loaded row's Time_Id; a
            // count of 0 means no row matched.
            resid[1] = dbw.update("Task_Time", values[1], "Time_Id = ? ", new String[]{alarm_id + ""});
            dbw.close();
            db.close();
            return resid;
        }

        @Override
        protected void onPostExecute(long[] result) {
            // Each count is logged as-is; a 0 in either position means that table was not changed.
            for (long val : result)
                Log.d("DayMan:Database", "Task Edited " + val);
        }
    }
}

/*
 * Builds the create-task form for a time-based reminder and, when the floating button is pressed,
 * saves the task and schedules its alarm. onCreateView wires up the date, time, repeat, priority
 * and label controls. Their listeners only write the shared alarm_* and dtask_* fields, which the
 * button handler reads at save time. A save goes through insert_task for a single date or
 * insert_selected_weekly_task for a set of weekdays; each writes one Task row plus Task_Time rows,
 * and only a row dated today also gets an AlarmManager alarm, a dashboard list entry and a
 * Task_Stats increment. Labels the user types are kept in a shared-preferences set that also feeds
 * the label autocomplete, and each accepted save logs a Task_Activity row in the background.
 */
package com.elvara.kronosmanager.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;
import com.elvara.kronosmanager.data_model.TaskInfo;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.text.WordUtils;

/**
 * The fields below are written by the dialog and star listeners in onCreateView and read by the
 * button handler and by the insert and alarm methods, so together they hold the task being edited.
 */
public class TimebasedTaskFragment extends Fragment {

    /**
     * alarm_month is 1-based (Calendar.MONTH plus one), so every place that hands it back to
     * Calendar subtracts one; the other four hold plain clock and calendar values.
     */
    int alarm_hour,alarm_minutes, alarm_day, alarm_month, alarm_year;
    /**
     * dtask_time is kept as "HH:mm" and dtask_date as "dd/MM/yy"; dtask_status is "Pending" when
     * the chosen date is today and "Forward" when it is later, and the date comparisons at save
     * time rely on that same date pattern.
     */
    String dtask_time, dtask_date, dtask_repeat, dtask_status, dtask_title, dtask_label;
    /**
     * Ranges from 1 to 5 through the star listeners; set_priority draws that many filled stars.
     */
    int dtask_priority;
    /**
     * Positions checked in the weekday dialog (0-based indexes into R.array.weekdays);
     * insert_selected_weekly_task adds one to each to get a Calendar.DAY_OF_WEEK value.
     */
    ArrayList<Integer> weekdays;
    /**
     * The application's context, for the database and alarm work that can finish after the screen
     * has closed and this fragment is detached.
     */
    Context app_context;

    public TimebasedTaskFragment() {
        // Requires empty public constructor
    }

    /**
     * Builds every dialog once, up front, and keeps them in final locals so the click listeners
     * can reuse them; the title field and the save button are looked up in the host activity, so
     * that activity's layout must contain R.id.task_title and R.id.fab_create_task_insert.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View frag_view = inflater.inflate(R.layout.content_create_task, container, false);
        // Set before any listener can run, because the alarm, stats and background insert code
        // read app_context and may still be running after the activity has finished.
        app_context = getActivity().getApplicationContext();

        //Setup the class's views
        final EditText vtask_title = (EditText)getActivity().findViewById(R.id.task_title);
        final EditText vtask_descp = (EditText)frag_view.findViewById(R.id.task_description);
        final TextView vtask_date = (TextView)frag_view.findViewById(R.id.task_sched_date_pick);
        final TextView vtask_time = (TextView)frag_view.findViewById(R.id.task_sched_time_pick);
        final TextView vtask_repeat = (TextView)frag_view.findViewById(R.id.task_sched_repeat);

        //Fetch the ImagView of each reminder priority from the layout
        final ImageView priority_1 = (ImageView)frag_view.findViewById(R.id.img_priority_1);
        final ImageView priority_2 = (ImageView)frag_view.findViewById(R.id.img_priority_2);
        final ImageView priority_3 = (ImageView)frag_view.findViewById(R.id.img_priority_3);
        final ImageView priority_4 = (ImageView)frag_view.findViewById(R.id.img_priority_4);
        final ImageView priority_5 = (ImageView)frag_view.findViewById(R.id.img_priority_5);

        //Initialise a view for Auto Complete Text View to set task labels
        final AutoCompleteTextView vtask_label = (AutoCompleteTextView)frag_view.findViewById(R.id.task_label);

        //Get the current time, format , date and set the default reminder time, date and repeat option to the view
        final Calendar calendar = Calendar.getInstance();
        // Three formats: the 12-hour one for what the user sees, the 24-hour one for stored times,
        // and dd/MM/yy for stored dates and the today checks.
        final SimpleDateFormat time_12hr = new SimpleDateFormat("hh:mm a");
        final SimpleDateFormat time_24hr = new SimpleDateFormat("HH:mm");
        final SimpleDateFormat date_std = new SimpleDateFormat("dd/MM/yy");

        // The default reminder is one hour from now, e.g. 14:37 becomes 15:37; if the hour crosses
        // midnight, Calendar carries the change into the day, month and year read below.
        calendar.add(Calendar.HOUR_OF_DAY,1);

        alarm_minutes = calendar.get(Calendar.MINUTE);
        alarm_hour = calendar.get(Calendar.HOUR_OF_DAY);
        alarm_day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, so March (2) is stored as 3.
        alarm_month = calendar.get(Calendar.MONTH)+1;
        alarm_year = calendar.get(Calendar.YEAR);

        dtask_time = time_24hr.format(calendar.getTime());
        dtask_date = date_std.format(calendar.getTime());
        // Defaults match the dialogs' first choices: today, no repeat, three stars and the
        // "Personal" label.
        dtask_status = "Pending";
        dtask_repeat = "No Repeat";
        dtask_priority = 3;
        dtask_label = "Personal";

        String disp_task_time = time_12hr.format(calendar.getTime());

        //Get the task labels from the shared preferences and add it to the auto complete text view
        SharedPreferences task_label_sp = getActivity().getSharedPreferences("Task Label Set", Context.MODE_PRIVATE);

        // A fresh empty set is the fallback when no labels have been saved yet; the set that
        // getStringSet returns is only read here, never changed.
        Set<String> task_label_set = task_label_sp.getStringSet("Task Labels", new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
        Set<String> task_label_set_duplicate = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        // Copying into a case-insensitive TreeSet sorts the labels alphabetically regardless of
        // case, and treats labels that differ only in case as one entry.
        task_label_set_duplicate.addAll(task_label_set);

        ArrayAdapter<String> label_adapter = new ArrayAdapter<String>(getActivity(), R.layout.select_dialog_item, new ArrayList<>(task_label_set_duplicate));
        vtask_label.setAdapter(label_adapter);

        vtask_date.setText("Today");
        vtask_time.setText(disp_task_time);
        vtask_repeat.setText("No Repeat");
        // Draws the default three stars so the widgets match dtask_priority before any tap.
        set_priority(dtask_priority, priority_1, priority_2, priority_3, priority_4, priority_5);

        //View for dialog list showing date options from which user can choose
        final ArrayList<String> task_date_options = new ArrayList<>();
        // The option list is "Today", "Tomorrow", the three days after that shown as "d MMM,
        // EEEE", then "Select Date"; only the fixed entries are matched by name in the click
        // handler, and the dated ones fall through to its default branch.
        task_date_options.add("Today");
        task_date_options.add("Tomorrow");

        // calendar still holds now plus one hour, so it is reset to now before counting the days;
        // its contents are overwritten again at save time, so this reuse does not affect the
        // alarm.
        calendar.setTime(new Date());
        SimpleDateFormat date_weekday = new SimpleDateFormat("d MMM, EEEE");
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        task_date_options.add(date_weekday.format(calendar.getTime()));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        task_date_options.add(date_weekday.format(calendar.getTime()));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        task_date_options.add(date_weekday.format(calendar.getTime()));
        task_date_options.add("Select Date");

        // The same item layout as the label list is used for the date choices.
        final ArrayAdapter<String> task_dates_adapter = new ArrayAdapter<>(getActivity(), R.layout.select_dialog_item, task_date_options);

        //Setup the task date selector dialog!
        AlertDialog.Builder vtask_date_dialog = new AlertDialog.Builder(getActivity());
        LayoutInflater dialog_inflater = getActivity().getLayoutInflater();
        View dialog_view = dialog_inflater.inflate(R.layout.dialog_layout, null);
        TextView dialog_title = (TextView)dialog_view.findViewById(R.id.title);
        dialog_title.setText(getString(R.string.select_task_date));
        ListView dialog_list = (ListView)dialog_view.findViewById(R.id.dialog_list);
        dialog_list.setAdapter(task_dates_adapter);

        vtask_date_dialog.setView(dialog_view);

        // Created once and shown again on each tap of the date text; the item handler dismisses it
        // after every choice.
        final AlertDialog vselect_task_date = vtask_date_dialog.create();

        vtask_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vselect_task_date.show();
            }
        });

        // Handles a choice from the date list by the item's text; each branch updates alarm_day,
        // alarm_month, alarm_year, dtask_date and dtask_status together, leaving the chosen hour
        // and minute unchanged.
        dialog_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                //Get the item selected from the task date dialog and set the reminder date accordingly
                String sselected_date = task_dates_adapter.getItem(position);
                final SimpleDateFormat date_std = new SimpleDateFormat("dd/MM/yy");
                // Holds the current moment; the Today branch reads it as is, Tomorrow adds a day,
                // and the picker and default branches overwrite its date.
                final Calendar calender_date = Calendar.getInstance();

                switch (sselected_date){
                    case "Today": {
                        vtask_date.setText(sselected_date);

                        // Only the date fields move to today; alarm_hour and alarm_minutes keep
                        // whatever the time picker last set.
                        alarm_day = calender_date.get(Calendar.DAY_OF_MONTH);
                        alarm_month = calender_date.get(Calendar.MONTH)+1;
                        alarm_year = calender_date.get(Calendar.YEAR);

                        dtask_date = date_std.format(calender_date.getTime());
                        dtask_status = "Pending";
                        break;
                    }
                    case "Tomorrow": {
                        vtask_date.setText(sselected_date);

                        calender_date.add(Calendar.DAY_OF_MONTH, 1);
                        alarm_day = calender_date.get(Calendar.DAY_OF_MONTH);
                        alarm_month = calender_date.get(Calendar.MONTH)+1;
                        alarm_year = calender_date.get(Calendar.YEAR);

                        dtask_date = date_std.format(calender_date.getTime());
                        // Any date other than today is marked "Forward"; the later today checks
                        // skip alarm setup for such rows.
                        dtask_status = "Forward";
                        break;
                    }
                    case "Select Date": {
                        // The picker opens on the date currently held in the alarm fields,
                        // converted back to a 0-based month by the third argument below.
                        DatePickerDialog select_date_dailog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int picked_year, int picked_month, int picked_day) {
                                //Get the date selected by the user from the date picker dialog and set the reminder date accordingly
                                alarm_year = picked_year;
                                alarm_month = picked_month;
                                alarm_day = picked_day;
                                // picked_month arrives 0-based and is stored in alarm_month only
                                // briefly so it can go straight into Calendar.set; it is turned
                                // back into a 1-based month further down, after the Calendar has
                                // been set.
                                calender_date.set(alarm_year, alarm_month, alarm_day);

                                dtask_date = date_std.format(calender_date.getTime());

                                SimpleDateFormat date_weekday = new SimpleDateFormat("d MMM, EEEE");
                                vtask_date.setText(date_weekday.format(calender_date.getTime()));

                                // Restores the 1-based rule for alarm_month; doing this before the
                                // set call above would move the date one month forward.
                                alarm_month++;

                                Calendar cal_current = Calendar.getInstance();
                                String current_date = date_std.format(cal_current.getTime());

                                // Compares formatted day strings, so only the calendar day counts,
                                // not the time of day.
                                if (dtask_date.equals(current_date)) {
                                    dtask_status = "Pending";
                                }
                                else{
                                    dtask_status = "Forward";
                                }
                            }
                        }, alarm_year, alarm_month-1, alarm_day );
                        // A minimum of one second ago keeps today selectable while disabling every
                        // earlier day.
                        select_date_dailog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                        select_date_dailog.show();
                        break;
                    }
                    default: {

                        //If the selected item is one of the autogenerated upcoming days parse the selected date and set the reminder date
                        vtask_date.setText(sselected_date);
                        try {

                            SimpleDateFormat date_weekday = new SimpleDateFormat("d MMM, EEEE yyyy");

                            // The entry's text has no year, so a space and the current year are
                            // appended to match the "d MMM, EEEE yyyy" pattern, e.g. an entry such
                            // as "d MMM, EEEE" becomes "d MMM, EEEE yyyy".
                            Date selected_date = date_weekday.parse(sselected_date + " " + Calendar.getInstance().get(Calendar.YEAR));
                            Calendar selected_date_cal = Calendar.getInstance();
                            selected_date_cal.setTime(selected_date);

                            // The "d MMM, EEEE" entry carries no year, so it is read in the current
                            // one (in 1970 a 29 Feb would become 1 Mar). A day that then lies
                            // before today (a January day offered in late December) takes the
                            // next year, before dtask_date is formatted.
                            selected_date_cal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                            if (selected_date_cal.before(calender_date)) selected_date_cal.add(Calendar.YEAR, 1);

                            dtask_date = date_std.format(selected_date_cal.getTime());

                            // Copies the resolved date into calender_date so the three alarm
                            // fields come from a single Calendar, with the month converted to
                            // 1-based again.
                            calender_date.setTime(selected_date_cal.getTime());
                            alarm_day = calender_date.get(Calendar.DAY_OF_MONTH);
                            alarm_month = calender_date.get(Calendar.MONTH) + 1;
                            alarm_year = calender_date.get(Calendar.YEAR);
                            dtask_status = "Forward";
                        } catch (ParseException exp) {
                            // On a parse failure the label already shows the chosen text, but the
                            // alarm fields, dtask_date and dtask_status keep their previous
                            // values.
                            Log.d("DayMan:Exception", "Date Parsing exception - " + exp);
                        }
                        break;
                    }
                }
                // Runs for every branch; for "Select Date" the separate date picker stays open
                // after this list closes.
                vselect_task_date.dismiss();
            }
        });

        //Setup the time picker dialog to choose time for reminder!
        final TimePickerDialog select_time_dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int picked_hour, int picked_minute) {

                //Get the time selected from the picker dialog by user and set the reminder time accordingly
                alarm_hour = picked_hour;
                alarm_minutes = picked_minute;

                SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");

                // Built by concatenation without zero padding, e.g. 9 and 5 give "9:5"; that
                // string is what is stored as dtask_time, and the lenient "HH:mm" parse below
                // still reads it as 09:05 so the label can show "09:05 AM".
                dtask_time = picked_hour + ":" + picked_minute;
                try {
                    Date picked_time = std_time.parse(dtask_time);
                    vtask_time.setText(time_12hr.format(picked_time));
                }catch (ParseException exp){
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

        // The repeat choices come from R.array.repeat; the code here compares the chosen text
        // against "Selected weekdays" and "No Repeat".
        final ArrayAdapter repeat_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.repeat, R.layout.select_dialog_item);

        // Created empty here and refilled by the weekday dialog; when the repeat option is not
        // "Selected weekdays", save does not read it.
        weekdays = new ArrayList<>();

        //Setup the task repeat dailog from which user can choose a repeat option for reminder!
        AlertDialog.Builder task_repeat_dialog = new AlertDialog.Builder(getActivity());
        task_repeat_dialog.setCancelable(true);
        dialog_inflater = getActivity().getLayoutInflater();
        View dialog_view_repeat = dialog_inflater.inflate(R.layout.dialog_layout, null);
        TextView dialog_title_repeat = (TextView)dialog_view_repeat.findViewById(R.id.title);
        dialog_title_repeat.setText(getString(R.string.select_task_repeat));
        ListView dialog_list_repeat = (ListView)dialog_view_repeat.findViewById(R.id.dialog_list);
        dialog_list_repeat.setAdapter(repeat_adapter);

        task_repeat_dialog.setView(dialog_view_repeat);

        final AlertDialog select_repeat_type = task_repeat_dialog.create();

        vtask_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select_repeat_type.show();
            }
        });


        // Stores the chosen repeat text in dtask_repeat; for "Selected weekdays" it also opens a
        // second, multi-choice dialog to collect the days.
        dialog_list_repeat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                //Set the repeat option selected from the dialog by user
                dtask_repeat = repeat_adapter.getItem(position).toString();
                vtask_repeat.setText(dtask_repeat);

                //If the user selects "Selected weekdays" ask him to choose the days and set the repeat option accordingly
                if (dtask_repeat.equals("Selected weekdays")) {
                    // Cleared each time because the multi-choice dialog opens with nothing checked
                    // (a null checked array), so the list must start empty to match it.
                    weekdays.clear();
                    AlertDialog.Builder selected_weekdays_dialog = new AlertDialog.Builder(getActivity());
                    selected_weekdays_dialog.setTitle(getString(R.string.select_weekdays));
                    selected_weekdays_dialog.setMultiChoiceItems(R.array.weekdays, null, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int position, boolean ischecked) {
                            if (ischecked) {
                                // The position is stored boxed as an Integer.
                                weekdays.add(position);
                            } else if (weekdays.contains(position)) {
                                // Integer.valueOf makes this remove(Object), which removes the
                                // value; remove(int) would instead remove whatever element sits at
                                // that index.
                                weekdays.remove(Integer.valueOf(position));
                            }
                        }
                    });

                    selected_weekdays_dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int size = weekdays.size();
                            // Shows how many days were ticked; an empty selection is allowed, and
                            // on save it produces no Task_Time rows.
                            Snackbar.make(getView(), size + " Weekdays selected", Snackbar.LENGTH_LONG).show();
                        }
                    });

                    selected_weekdays_dialog.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel drops any ticked days and sets dtask_repeat back to "No
                            // Repeat", so a save then goes through insert_task and its
                            // past-deadline check.
                            weekdays.clear();
                            dtask_repeat = "No Repeat";
                        }
                    });

                    AlertDialog weekday = selected_weekdays_dialog.create();
                    weekday.show();
                }
                // The repeat list closes right away, and the weekday dialog, if opened, stays up
                // on its own.
                select_repeat_type.dismiss();
            }
        });

        //Set the priority of the task when user selects a certain priority value
        priority_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each star sets the priority equal to its position (1 to 5 here) and redraws all
                // five stars.
                dtask_priority = 1;
                set_priority(dtask_priority, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 2;
                set_priority(dtask_priority, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 3;
                set_priority(dtask_priority, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 4;
                set_priority(dtask_priority, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 5;
                set_priority(dtask_priority, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });

        // The save button belongs to the host activity's layout, like the title field, so this
        // fragment attaches its listener to a view it does not own.
        View fab_insert_task = getActivity().findViewById(R.id.fab_create_task_insert);

        //Initiate the task insert process and alarm setting only when user clicks on the FAB
        fab_insert_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Get the title, label and desctiption of the task
                String stask_title = vtask_title.getText().toString();
                String stask_descp = vtask_descp.getText().toString();
                String stask_label = vtask_label.getText().toString();
                // Lowercasing and then capitalizing each word keeps labels consistent, e.g. "wORK
                // stuff" becomes "Work Stuff".
                stask_label = WordUtils.capitalize(stask_label.toLowerCase());

                //Handling of text to store single apostrophe(') to database
                dtask_title = stask_title.replaceAll("'", "''");
                // Each single apostrophe is doubled before storage, e.g. "it's" becomes "it''s";
                // the dtask_title field set above is also what InsertActivity and CreateTask read
                // later.
                String dtask_descp = stask_descp.replaceAll("'", "''");
                // An empty label falls back to "Personal".
                if(stask_label.equals("")){
                    dtask_label = "Personal";
                }else {
                    dtask_label = stask_label.replaceAll("'", "''");
                }

                // The asterisk is escaped in the pattern because it is a regex quantifier; "a*b"
                // is stored as "a[]b".
                if(dtask_descp.contains("*")){
                    dtask_descp = dtask_descp.replaceAll("\\*","[]");
                }

                //Retrieve the existing task labels from the sharedpreference
                SharedPreferences task_label_sp = getActivity().getSharedPreferences("Task Label Set", Context.MODE_PRIVATE);
                final SharedPreferences.Editor task_label_editor = task_label_sp.edit();

                // The saved set is copied into a new TreeSet before the new label is added, so the
                // instance returned by getStringSet is never changed.
                Set<String> task_label_set = task_label_sp.getStringSet("Task Labels", new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
                Set<String> task_label_modified = new TreeSet<>(task_label_set);
                task_label_modified.add(stask_label);

                //Add the new task label to the sharedpreference
                task_label_editor.putStringSet("Task Labels", task_label_modified);
                // commit writes synchronously; this runs before the title and deadline checks, so
                // a label typed during a rejected save attempt is still kept.
                task_label_editor.commit();

                // Matching "" is true only for an empty string, so a title of only spaces passes.
                if (stask_title.matches("")) {
                    Snackbar.make(view, "Task's title cannot be empty...!", Snackbar.LENGTH_LONG).show();
                }else {

                    Calendar cal_current_time = Calendar.getInstance();

                    // Reuses calendar for the chosen moment, with the month turned back to
                    // 0-based; SECOND is cleared on the next line but MILLISECOND is left as is.
                    calendar.set(alarm_year, alarm_month-1 , alarm_day, alarm_hour, alarm_minutes);

                    //Nullify the seconds to compare the time correctly
                    calendar.set(Calendar.SECOND, 0);
                    cal_current_time.set(Calendar.SECOND, 0);

                    // Only "No Repeat" tasks are refused for a past time; any repeat option,
                    // including "Selected weekdays", is saved even if today's time has already
                    // passed.
                    if (calendar.before(cal_current_time) && dtask_repeat.equals("No Repeat")) {
                        Snackbar.make(view, "Your task's deadline already passed...!", Snackbar.LENGTH_LONG).show();
                    } else {

                        //Insert the new task according to their repeat option
                        if (dtask_repeat.equals("Selected weekdays")) {
                            // The weekday path uses the weekdays list in place of dtask_date; each
                            // selected day gets its own Task_Time row.
                            insert_selected_weekly_task(dtask_title, dtask_descp, dtask_time, weekdays, dtask_repeat, dtask_status, dtask_priority, dtask_label);
                            Toast.makeText(getActivity(), getString(R.string.string_task_add), Toast.LENGTH_SHORT).show();
                        } else {
                            insert_task(dtask_title, dtask_descp, dtask_time, dtask_date, dtask_repeat, dtask_status, dtask_priority, dtask_label);
                            Toast.makeText(getActivity(), getString(R.string.string_task_add), Toast.LENGTH_SHORT).show();
                        }

                        // On Lollipop and later the activity closes with its exit transition; the
                        // inserts and alarm work started above continue on app_context.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            getActivity().finishAfterTransition();
                        }else {
                            getActivity().finish();
                        }
                    }
                }
            }
        });

        return frag_view;
    }

    /**
     * Fills the first n stars and greys the rest, e.g. 3 gives stars 1 to 3 filled; 0 and any
     * value outside 1 to 5 leave all five grey.
     */
    private void set_priority(int dtask_priority, ImageView priority_1, ImageView priority_2, ImageView priority_3, ImageView priority_4, ImageView priority_5){

        //Set the image of the priority stars according to the priority value
        switch (dtask_priority){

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

    /**
     * Appends the new row to DashboardFragment's static list and notifies its adapter, but only if
     * that list exists; position is the size before the add, which is the new item's index. The
     * repeat value comes from the dtask_repeat field, not from a parameter.
     */
    private void notify_adapter(long dtask_id, long dtime_id, String dtask_title, int dtask_priority ,String dtask_type, String dtask_time, String dtask_date, String dtask_status){

        //If the recyclerview adapter is initialised notify the adapter of newly inserted item!
        if(DashboardFragment.task_list!=null) {
            int position = DashboardFragment.task_list.size();
            DashboardFragment.task_list.add(new TaskInfo((int) dtask_id, dtask_title, dtask_priority, dtask_type, dtask_status, (int) dtime_id, dtask_time, dtask_date, dtask_status, dtask_repeat));
            DashboardFragment.rv_adapter.notifyItemInserted(position);
        }
    }

    /**
     * Reads the largest Task_Id, which CreateTask treats as the id of the task just inserted; the
     * aggregate query yields one row, and the loop keeps the value from it.
     */
    private int get_task_id(){
        SQLiteHelper db = new  SQLiteHelper(app_context);
        SQLiteDatabase dbr = db.getReadableDatabase();

        Cursor cur = dbr.query("Task", new String[]{"MAX(Task_Id)"}, null, null, null, null, null);
        int task_id = 0;
        while (cur.moveToNext()){
            task_id = cur.getInt(0);
        }
        cur.close();
        dbr.close();
        db.close();
        return task_id;
    }

    /**
     * Inserts the Task row on the calling thread and closes that connection, then hands the
     * Task_Time row to CreateTask and logs the activity through InsertActivity; if the Task insert
     * fails, SQLiteDatabase.insert returns -1 and that value becomes Time_Task_Id.
     */
    private void insert_task(String dtask_title, String dtask_descp, String dtask_time, String dtask_date, String dtask_repeat, String dtask_status, int dtask_priority, String dtask_label){

        SQLiteHelper db = new SQLiteHelper(getActivity());
        SQLiteDatabase dbw = db.getWritableDatabase();

        ContentValues task_val = new ContentValues();
        task_val.put("Title", dtask_title);
        task_val.put("Description", dtask_descp);
        task_val.put("Type", "Time");
        task_val.put("Priority", dtask_priority);
        task_val.put("Label", dtask_label);

        long dtask_id = dbw.insert("Task", null, task_val);
        dbw.close();
        db.close();

        // The alarm is marked "Active" and the status is whatever the date dialogs last set,
        // "Pending" for today or "Forward".
        ContentValues time_val = new ContentValues();
        time_val.put("Time_Task_Id", (int)dtask_id);
        time_val.put("Time", dtask_time);
        time_val.put("Date", dtask_date);
        time_val.put("Repeat", dtask_repeat);
        time_val.put("Alarm_Status", "Active");
        time_val.put("Status", dtask_status);

        // CreateTask is started before InsertActivity; its onPostExecute, on the main thread, sets
        // the alarm and updates the dashboard if the date is today.
        new CreateTask().execute(time_val);
        new InsertActivity().execute();
    }

    /**
     * Writes one Task row, then one "Weekly" Task_Time row per selected weekday, all on one open
     * connection that is closed after the loop; only the row whose date is today gets an alarm, a
     * dashboard entry and a stats increment.
     */
    private void insert_selected_weekly_task(String dtask_title, String dtask_descp, String dtask_time, ArrayList<Integer> weekdays, String dtask_repeat, String dtask_status, int dtask_priority, String dtask_label){

        SQLiteHelper db = new SQLiteHelper(getActivity());
        SQLiteDatabase dbw = db.getWritableDatabase();

        ContentValues task_val = new ContentValues();
        task_val.put("Title", dtask_title);
        task_val.put("Description", dtask_descp);
        task_val.put("Type", "Time");
        task_val.put("Priority", dtask_priority);
        task_val.put("Label", dtask_label);

        long dtask_id = dbw.insert("Task", null, task_val);

        // One ContentValues is reused across the loop; Date and Status are overwritten on each
        // pass, and the other columns are shared by every row.
        ContentValues time_val = new ContentValues();
        time_val.put("Time_Task_Id", (int)dtask_id);
        time_val.put("Time", dtask_time);
        time_val.put("Repeat", "Weekly");
        time_val.put("Alarm_Status", "Active");

        Iterator it = weekdays.iterator();

        // With no weekdays selected, only the Task row and the activity entry are written.
        if(!weekdays.isEmpty()) {

            while (it.hasNext()) {

                // Adding one turns a 0-based position into a Calendar.DAY_OF_WEEK value, e.g.
                // position 0 becomes 1, which is Calendar.SUNDAY.
                int week_pos = Integer.parseInt(it.next().toString()) + 1;

                Calendar cal = Calendar.getInstance();
                // Setting DAY_OF_WEEK moves to that weekday within the current week, as the
                // locale's first day of the week defines it, so the date can lie before, on or
                // after today.
                cal.set(Calendar.DAY_OF_WEEK, week_pos);

                SimpleDateFormat date_std = new SimpleDateFormat("dd/MM/yy");
                String dtask_date = date_std.format(cal.getTime());
                time_val.put("Date", dtask_date);

                String current_date = date_std.format(Calendar.getInstance().getTime());

                String time_status;
                // The row is "Pending" when its weekday date is today, otherwise "Forward", the
                // same rule the date dialogs use.
                if (dtask_date.equals(current_date)) {
                    time_status = "Pending";
                } else {
                    time_status = "Forward";
                }
                time_val.put("Status", time_status);

                long dtime_task_id = dbw.insert("Task_Time", null, time_val);

                if (dtask_date.equals(current_date)) {
                    // The alarm takes its time from the alarm_* fields and its day from this weekday's date.
                    set_alarm(dtime_task_id, alarm_minutes, alarm_hour, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
                    Toast.makeText(getActivity(), "Alarm Setting", Toast.LENGTH_SHORT).show();
                    notify_adapter(dtask_id, dtime_task_id, dtask_title, dtask_priority, "Time", dtask_time, dtask_date, time_status);
                    // Counts the task in today's statistics only when its alarm was set for today.
                    add_task_stats();
                }

                Log.d("DayMan:Database", "Task Inserted " + dtime_task_id);
            }
        }
        dbw.close();
        db.close();
        new InsertActivity().execute();
    }

    /**
     * Adds one to Task_Today in the Task_Stats row whose Month_Date equals today's day of the
     * month (1 to 31), e.g. on the 14th it updates the row with Month_Date 14; if no such row
     * exists, nothing changes.
     */
    private void add_task_stats(){

        SQLiteHelper db = new SQLiteHelper(app_context);
        SQLiteDatabase dbw = db.getWritableDatabase();

        Calendar c = Calendar.getInstance();
        int day_of_month = c.get(Calendar.DAY_OF_MONTH);

        dbw.execSQL("UPDATE Task_Stats SET Task_Today = Task_Today + 1 WHERE Month_Date = " + day_of_month);

        dbw.close();
        db.close();
    }

    /**
     * Builds the trigger time from today's Calendar with its date, hour and minute replaced, so
     * SECOND and MILLISECOND keep the values of the moment this runs; the Task_Time id, cast to
     * int, serves as both the broadcast extra and the PendingIntent request code.
     */
    private void set_alarm(long dtime_task_id, int alarm_minutes, int alarm_hour, int alarm_day, int alarm_month, int alarm_year){

        int alarm_id = (int)dtime_task_id;
        Calendar alarm_time = Calendar.getInstance();
        alarm_time.set(Calendar.YEAR, alarm_year);
        alarm_time.set(Calendar.MONTH, alarm_month-1);
        alarm_time.set(Calendar.DAY_OF_MONTH, alarm_day);
        alarm_time.set(Calendar.HOUR_OF_DAY, alarm_hour);
        alarm_time.set(Calendar.MINUTE, alarm_minutes);

        // Both settings come from the default shared preferences, with "On Time" and "No Snooze"
        // used when they were never set.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app_context);

        String remind_time = sharedPreferences.getString("remind_time", "On Time");
        String snooze_time = sharedPreferences.getString("snooze_time", "No Snooze");

        //If the user has enabled the remind me earlier option adjust the alarm time accordingly
        switch (remind_time){

            case "15 minutes before":
                alarm_time.add(Calendar.MINUTE, -15);
                break;
            case "30 minutes before":
                alarm_time.add(Calendar.MINUTE, -30);
                break;
            case "1 hour before":
                alarm_time.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case "On Time":
                break;
        }

        Intent alarm_intent = new Intent(app_context, AlarmReceiver.class);
        alarm_intent.putExtra("Alarm_Id", alarm_id);

        //Set the alarm according to if snooze is enabled or disabled
        PendingIntent alarm_pending_intent = PendingIntent.getBroadcast(app_context, alarm_id, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)app_context.getSystemService(Context.ALARM_SERVICE);

        // Snooze is the repeat interval in milliseconds.
        long snooze_time_millisec;

        // The snooze choice becomes the repeat interval passed to the alarm; "No Snooze" and any
        // unrecognised value pass 0.
        switch (snooze_time){

            case "No Snooze":

                set_compatible_alarm(alarmManager, alarm_time, alarm_pending_intent, 0);
                break;
            case "15 minutes":

                snooze_time_millisec = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                set_compatible_alarm(alarmManager, alarm_time, alarm_pending_intent, snooze_time_millisec);
                break;
            case "30 minutes":

                snooze_time_millisec = AlarmManager.INTERVAL_HALF_HOUR;
                set_compatible_alarm(alarmManager, alarm_time, alarm_pending_intent, snooze_time_millisec);
                break;
            case "1 hour":

                snooze_time_millisec = AlarmManager.INTERVAL_HOUR;
                set_compatible_alarm(alarmManager, alarm_time, alarm_pending_intent, snooze_time_millisec);
                break;
            default:

                set_compatible_alarm(alarmManager, alarm_time, alarm_pending_intent, 0);
                break;
        }

        Log.d("DayMan:Alarm", "Set Alarm : " + alarm_id + " at " + alarm_time.getTime());
    }

    /**
     * Picks the repeating-alarm call by API level, KitKat and later using setInexactRepeating;
     * both use RTC_WAKEUP, so the trigger is wall-clock time and can wake the device.
     */
    private void set_compatible_alarm(AlarmManager alarmManager, Calendar alarm_time, PendingIntent alarm_pending_intent, long interval) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(), interval, alarm_pending_intent);
        }else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm_time.getTimeInMillis(), interval, alarm_pending_intent);
        }
    }

    /**
     * Logs the creation in Task_Activity off the main thread, using the dtask_title field and
     * app_context so it can finish after the activity has closed.
     */
    private class InsertActivity extends AsyncTask<Void, Void, Long>{

        @Override
        protected Long doInBackground(Void... strings) {

            SQLiteHelper db = new SQLiteHelper(app_context);
            SQLiteDatabase dbw = db.getWritableDatabase();

            Calendar cal = Calendar.getInstance();
            // The activity time is stored as day and short month only, without a year or time of
            // day.
            SimpleDateFormat disp_fmt = new SimpleDateFormat("dd MMM");
            String ddate_today = disp_fmt.format(cal.getTime());

            ContentValues activity_val = new ContentValues();
            activity_val.put("Title", dtask_title);
            activity_val.put("Time", ddate_today);
            activity_val.put("Detail", app_context.getString(R.string.activity_task_created));

            long resid = dbw.insert("Task_Activity", null, activity_val);
            dbw.close();
            db.close();

            // The inserted row id, or -1 if the insert failed, is passed to onPostExecute for
            // logging.
            return resid;
        }

        @Override
        protected void onPostExecute(Long result) {

            Log.d("DayMan:Database", "Activity Inserted " + result);
        }
    }

    /**
     * Inserts the prepared Task_Time row in the background; onPostExecute, back on the main
     * thread, sets the alarm and updates the dashboard and stats when the task is dated today.
     */
    private class CreateTask extends AsyncTask<ContentValues, Void, Long>{

        @Override
        protected Long doInBackground(ContentValues... values) {

            SQLiteHelper db = new SQLiteHelper(app_context);
            SQLiteDatabase dbw = db.getWritableDatabase();

            // Only the first ContentValues passed to execute is used.
            long resid = dbw.insert("Task_Time", null, values[0]);
            dbw.close();
            db.close();

            return resid;
        }

        @Override
        protected void onPostExecute(Long dtime_id) {

            Log.d("DayMan:Database", "Task Inserted " + dtime_id);

            // The Task id is not passed along with the row, so the newest one is read back from
            // the table as its largest Task_Id.
            int dtask_id = get_task_id();

            SimpleDateFormat date_std = new SimpleDateFormat("dd/MM/yy");

            Calendar cal_current = Calendar.getInstance();
            String current_date = date_std.format(cal_current.getTime());

            // Uses the shared fields as they are when this runs, with the date compared as a
            // dd/MM/yy string against today.
            if(dtask_date.equals(current_date)) {
                set_alarm(dtime_id, alarm_minutes, alarm_hour, alarm_day, alarm_month, alarm_year);
                // "Pending" is passed directly because this branch only runs for a task dated
                // today.
                notify_adapter(dtask_id, dtime_id, dtask_title, dtask_priority, "Time", dtask_time, dtask_date, "Pending");
                add_task_stats();
            }
        }
    }

}

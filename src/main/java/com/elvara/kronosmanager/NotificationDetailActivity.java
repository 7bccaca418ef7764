/*
 * Shows one scheduled time entry of a task and lets the user forward, complete, dump, share or
 * edit it. The intent supplies a time id, and get_and_set_data joins Task_Time with Task on it,
 * fills the shared fields and draws the header colour, description or checkbox list, due time and
 * priority stars, on create and again on every resume. Checkbox toggles change check_list_dem in
 * memory only; on back or up, get_descp writes the markers into tdescp and UpdateList saves it.
 * Forward, done and dump change the database in AsyncTasks that read aid and tid when they run,
 * cancel the alarm through TaskManager, drop the row from the dashboard's static list, record a
 * Task_Activity row and a Firebase event, and close the screen.
 */
package com.elvara.kronosmanager;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvara.kronosmanager.alarms.TaskManager;
import com.elvara.kronosmanager.data_model.TaskInfo;
import com.elvara.kronosmanager.fragments.DashboardFragment;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationDetailActivity extends AppCompatActivity {

    ImageView task_header;
    TextView vtask_title;
    TextView vtask_descp;
    TextView vtask_time;
    TextView vtask_status;
    TextView vtask_time_left;
    LinearLayout ltask_checklist;
    ImageView priority_1;
    ImageView priority_2;
    ImageView priority_3;
    ImageView priority_4;
    ImageView priority_5;
    /**
     * tid and aid start from the intent extras and are then replaced by the values read from the
     * row. The background tasks read these fields, not copies, when they run.
     */
    int tid;
    int aid;
    /**
     * Loaded fields from the joined row, shared by the redraw, the save, the alarm cancel and the
     * share text. ttitle, tdescp and tlabel hold the text after doubled apostrophes are collapsed.
     */
    String ttitle;
    String tdescp;
    String tlabel;
    String atime;
    String adate;
    String arepeat;
    String astatus;
    /**
     * Built afresh on each menu click with Title and the current day. InsertActivity adds Detail
     * and inserts it, so it must be filled before InsertActivity runs.
     */
    ContentValues activity_val;
    /**
     * Parallel lists: index i in both is the i-th checklist item. check_list holds its text and
     * check_list_dem holds its marker, "[]" or "[*]". They are rebuilt only when the description
     * contains a marker.
     */
    List<String> check_list;
    List<String> check_list_dem;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because setSupportActionBar was called just before.
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Get Intent Values
        Intent in = getIntent();
        // Missing extras give 0. Only aid drives the query; tid is overwritten from the row.
        tid = in.getIntExtra("Notify_Task_Id", 0);
        aid = in.getIntExtra("Notify_Time_Id", 0);

        vtask_title = findViewById(R.id.task_title);
        vtask_descp = findViewById(R.id.task_descp);
        vtask_time = findViewById(R.id.task_time);
        vtask_time_left = findViewById(R.id.task_time_left);
        vtask_status = findViewById(R.id.task_status);
        task_header = findViewById(R.id.task_header);
        ltask_checklist = findViewById(R.id.check_add_layout);

        priority_1 = findViewById(R.id.img_priority_1);
        priority_2 = findViewById(R.id.img_priority_2);
        priority_3 = findViewById(R.id.img_priority_3);
        priority_4 = findViewById(R.id.img_priority_4);
        priority_5 = findViewById(R.id.img_priority_5);

        // onResume follows onCreate, so on first display the data is loaded twice; both loads read
        // the same row.
        get_and_set_data();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-querying on each resume shows changes made in the edit screen after returning. It
        // also rebuilds the checklist from the stored description, so toggles not yet saved are
        // dropped.
        get_and_set_data();
    }

    /**
     * Reads the joined row for aid and redraws every view from it. If no row matches, the views
     * and fields keep what they had, which is null on the first load. If several match, each is
     * drawn in turn and the last one stays.
     */
    private void get_and_set_data() {
        int tpriority;
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The join brings the time columns (Time_Id, Time, Date, Status, Repeat) and the task
        // columns (Title, Description, Priority, Label) into one row. The column names are read
        // unqualified below.
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");

        // A null projection returns all columns. aid is bound as a string argument to the single
        // placeholder.
        Cursor cursor = queryBuilder.query(dbr,
                null,
                "Time_Id = ? ",
                new String[]{"" + aid},
                null,
                null,
                null);

        if (cursor != null) {
            while (cursor.moveToNext()) {

                tid = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                ttitle = cursor.getString(cursor.getColumnIndex("Title"));
                tdescp = cursor.getString(cursor.getColumnIndex("Description"));
                tpriority = cursor.getInt(cursor.getColumnIndex("Priority"));
                String ttype = cursor.getString(cursor.getColumnIndex("Type"));
                tlabel = cursor.getString(cursor.getColumnIndex("Label"));
                aid = cursor.getInt(cursor.getColumnIndex("Time_Id"));
                atime = cursor.getString(cursor.getColumnIndex("Time"));
                adate = cursor.getString(cursor.getColumnIndex("Date"));
                astatus = cursor.getString(cursor.getColumnIndex("Status"));
                arepeat = cursor.getString(cursor.getColumnIndex("Repeat"));

                // Setting Layout Background
                int time_left = get_timeleft_min(atime);
                // Bands of minutes left pick the header colour and a title colour that contrasts
                // with it. For example, due at 14:30 with the clock at 13:45 gives 45, which picks
                // dark_blue with white text. Exactly 0 falls in the first band, any negative value
                // picks grey_blue, and more than 420 picks nano_blue.
                if (time_left <= 30 && time_left >= 0) {
                    task_header.setBackgroundResource(R.color.harsh_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                } else if (time_left <= 60 && time_left > 30) {
                    task_header.setBackgroundResource(R.color.dark_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                } else if (time_left <= 120 && time_left > 60) {
                    task_header.setBackgroundResource(R.color.sky_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                } else if (time_left <= 180 && time_left > 120) {
                    task_header.setBackgroundResource(R.color.calm_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                } else if (time_left <= 300 && time_left > 180) {
                    task_header.setBackgroundResource(R.color.light_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                } else if (time_left <= 420 && time_left > 300) {
                    task_header.setBackgroundResource(R.color.tint_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                } else if (time_left < 0) {
                    task_header.setBackgroundResource(R.color.grey_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                } else {
                    task_header.setBackgroundResource(R.color.nano_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                }

                // Get Decoded Text
                ttitle = ttitle.replaceAll("''", "'");
                // Two apostrophes in a row become one, for example "Tom''s" becomes "Tom's". The
                // checklist parsing and the later save work on this collapsed text.
                tdescp = tdescp.replaceAll("''", "'");
                tlabel = tlabel.replaceAll("''", "'");

                // Set Decoded Text
                vtask_title.setText(ttitle);

                // Set Description or Checkbox List
                if (tdescp.contains("[]") || tdescp.contains("[*]")) {
                    // Remove Layout Items
                    ltask_checklist.removeAllViews();
                    // The layout was just emptied because this method runs on every resume;
                    // without that, the boxes would be added again each time. INVISIBLE keeps the
                    // description's space in the layout.
                    vtask_descp.setVisibility(View.INVISIBLE);
                    ltask_checklist.setVisibility(View.VISIBLE);

                    // Newlines are read as spaces so one item's text is not split by line
                    // breaks. tdescp itself keeps them for the save.
                    String item;
                    String item_dem;
                    // Pattern to Recognise Checklist Items
                    Pattern pat = Pattern.compile("(\\[\\]|\\[\\*\\])([^\\[\\]\\[\\*\\]]*)");
                    Matcher mat = pat.matcher(tdescp.replace("\n", " "));

                    // Store Checklist Items and Its Demarcator
                    check_list = new LinkedList<>();
                    check_list_dem = new LinkedList<>();

                    // Add Checkbox Items Dynamically
                    while (mat.find()) {
                        // Matches arrive in the order the markers appear in tdescp. get_descp
                        // relies on that order to put each marker back in its place.
                        item_dem = mat.group(1);
                        item = mat.group(2);
                        check_list_dem.add(item_dem);
                        check_list.add(item);

                        // Dynamically Add CheckBox Items
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText(item);

                        // Group 1 is exactly "[]" or "[*]", so this check picks the starred form.
                        if (item_dem.contains("[*]")) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                        checkBox.setTextSize(18);
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The item is found by the box's place in the layout, which is
                                // its index in both lists, so items with the same text stay apart.
                                int pos = ltask_checklist.indexOfChild(buttonView);
                                Log.d("DayMan:Checked ", " - " + pos + " > " + check_list_dem.get(pos));
                                if (isChecked) {
                                    // Only the marker string in memory changes. Nothing reaches
                                    // the database until back or up calls get_descp and
                                    // UpdateList.
                                    check_list_dem.set(pos, check_list_dem.get(pos).replace("[]", "[*]"));
                                } else {
                                    check_list_dem.set(pos, check_list_dem.get(pos).replace("[*]", "[]"));
                                }
                                Log.d("DayMan:Checked ", " - " + pos + " > " + check_list_dem.get(pos));
                            }
                        });
                        // Boxes are added in match order into a layout emptied above, so each
                        // box's child index equals its list index. The listener depends on that.
                        ltask_checklist.addView(checkBox);

                    }
                } else {

                    // A description without markers is shown as plain text. check_list and
                    // check_list_dem are left as they were.
                    ltask_checklist.setVisibility(View.INVISIBLE);
                    vtask_descp.setVisibility(View.VISIBLE);
                    vtask_descp.setText(tdescp);

                }
                vtask_status.setText(tlabel);

                // Date and Time
                SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
                // The stored time is 24-hour HH:mm and is shown in 12-hour form, for example 14:05
                // becomes 02:05 PM. If parsing fails, display_time stays empty and the label ends
                // after "Due By : ".
                SimpleDateFormat disp_12hr = new SimpleDateFormat("hh:mm a");
                String display_time = "";
                try {
                    Date task_time = std_time.parse(atime);
                    display_time = disp_12hr.format(task_time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                vtask_time.setText("Due By : " + display_time);
                String str_time_left = get_timeleft(atime);
                vtask_time_left.setText("Time : " + str_time_left);

                // Set Priority
                switch (tpriority) {
                    // Priority n fills the first n stars and greys the rest. 0 and any value
                    // outside 1 to 5 show all five grey.
                    case 5:
                        priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_3.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_4.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_5.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        break;
                    case 4:
                        priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_3.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_4.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                        break;
                    case 3:
                        priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_3.setImageResource(R.drawable.ic_priority_star_selected_24dp);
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
                    case 1:
                        priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                        priority_2.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                        priority_3.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                        priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                        priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                        break;
                    case 0:
                        priority_1.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                        priority_2.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                        priority_3.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                        priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                        priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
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
            cursor.close();
        }
        // Each load opens its own helper and closes it at the end. Every background task below
        // does the same.
        dbr.close();
        db.close();
    }

    /**
     * Puts the markers back into tdescp in order, so item text and the text around the items stay
     * as they were. Example: "Buy:\n[] milk [] eggs" with ["[*]","[]"] gives "Buy:\n[*] milk []
     * eggs".
     */
    private String get_descp(List<String> check_list_dem, List<String> check_list) {
        // Re-Create Description String from Demarcator and Checklist Items
        StringBuffer task_descp_str = new StringBuffer();
        // Only the marker list is consumed here. The item text is taken unchanged from tdescp
        // between the matched markers.
        Iterator<String> it_dem = check_list_dem.iterator();
        // The match runs on tdescp with its newlines intact. No marker can span a newline, so it
        // finds the same markers, in the same order, as the parse that built the list.
        Matcher mat = Pattern.compile("\\[\\]|\\[\\*\\]").matcher(tdescp);
        // The loop stops when either side runs out. Any markers left over are copied unchanged by
        // appendTail.
        while (it_dem.hasNext() && mat.find()) {
            // quoteReplacement makes the marker text literal, so any '$' or '\' would not be read
            // as a group reference.
            mat.appendReplacement(task_descp_str, Matcher.quoteReplacement(it_dem.next()));
        }
        mat.appendTail(task_descp_str);
        return task_descp_str.toString();
    }

    /**
     * Both values are parsed from HH:mm alone, so they land on the same epoch day and the task's
     * date plays no part. Due at 18:00 with the clock at 16:30 gives "01:30 hrs left". Due at
     * 09:15 with the clock at 11:40 gives a difference of -145 minutes. Java's % keeps the sign,
     * so minutes = -25 and hours = -2, which are negated to "02:25 hrs past". A parse failure
     * returns "00:00" with no suffix.
     */
    private String get_timeleft(String atime) {
        // Time left to Due Time
        String time_left = "00:00";
        SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
        try {
            Date task_time = std_time.parse(atime);
            // Formatting now and parsing it back drops the seconds and the date, so now can be
            // compared with task_time on the same day.
            String time_now = (std_time.format(new Date()));
            Date current_time = std_time.parse(time_now);
            long diff_time = task_time.getTime() - current_time.getTime();
            // Integer division truncates toward zero, and the difference is under a day, so the %
            // 24 on hours never changes the value.
            int minutes = (int) ((diff_time / (1000 * 60)) % 60);
            int hours = (int) ((diff_time / (1000 * 60 * 60)) % 24);
            // Time to Due
            if (current_time.after(task_time)) {
                minutes *= -1;
                hours *= -1;
                time_left = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + " hrs past";
            } else {
                time_left = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + " hrs left";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time_left;
    }

    /**
     * Same difference as get_timeleft, but in signed minutes. 18:00 against 16:30 gives 1*60+30 =
     * 90, and 09:15 against 11:40 gives -2*60-25 = -145. A parse failure returns 0, which the
     * header treats as the first band.
     */
    private int get_timeleft_min(String atime) {
        // Time left to Due Time in Minutes
        int time_left = 0;
        SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
        try {
            Date task_time = std_time.parse(atime);
            String time_now = (std_time.format(new Date()));
            Date current_time = std_time.parse(time_now);
            long diff_time = task_time.getTime() - current_time.getTime();
            int minutes = (int) ((diff_time / (1000 * 60)) % 60);
            int hours = (int) ((diff_time / (1000 * 60 * 60)) % 24);
            // Time to Due
            time_left = (hours * 60) + minutes;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time_left;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed starts finishing the activity, but the fields stay readable for the
        // save below.
        super.onBackPressed();
        // Save checklist on back pressed
        if (tdescp.contains("[]") || tdescp.contains("[*]")) {
            // Save checklist status to DB
            // Get String from List of items and demarcator
            tdescp = get_descp(check_list_dem, check_list);
            // UpdateList reads the tdescp field when it runs, which is after it was rebuilt on the
            // line above.
            new UpdateList().execute();
        }
        // From API 21, finishAfterTransition plays the return transition before closing; older
        // versions just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail_task, menu);
        // Returning true makes the inflated menu show in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String ddate_today;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat disp_fmt = new SimpleDateFormat("dd MMM");
        // Today's day as "dd MMM" is stored in the activity record's Time column, not a clock
        // time.
        ddate_today = disp_fmt.format(cal.getTime());
        activity_val = new ContentValues();
        activity_val.put("Title", ttitle);
        // activity_val is rebuilt for every item, including up, share and edit, though only
        // forward, done and dump pass it to InsertActivity.
        activity_val.put("Time", ddate_today);

        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Up saves the checklist exactly as back does, then closes with the return transition.
        if (id == android.R.id.home) {
            // Save checklist on navigating up
            if (tdescp.contains("[]") || tdescp.contains("[*]")) {
                // Save checklist status to DB
                // Get String from List of items and demarcator
                tdescp = get_descp(check_list_dem, check_list);
                new UpdateList().execute();
            }
            supportFinishAfterTransition();
        } else if (id == R.id.action_forward) {
            // action_forward closes the screen, but the activity record and the analytics event
            // below are still sent, because finishing does not stop this method.
            action_forward();
            new InsertActivity().execute(getString(R.string.activity_task_forwarded));
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_forwarded");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            return true;
        } else if (id == R.id.action_done) {
            // A one-off task is deleted on completion. A repeating one is moved to its next date
            // instead, and the activity record still says completed. Only the exact string "No
            // Repeat" counts as one-off.
            if (arepeat.equals("No Repeat")) {
                action_done();
            } else {
                action_forward();
            }
            new InsertActivity().execute(getString(R.string.activity_task_completed));
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_completed");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            return true;
        } else if (id == R.id.action_dump) {
            action_dump();
            new InsertActivity().execute(getString(R.string.activity_task_dumped));
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_dumped");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            return true;
        } else if (id == R.id.action_share) {
            // The share text is built from a fresh read of the row; the chooser opens from
            // onPostExecute.
            new TaskManagerShare().execute();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_shared");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            return true;
        } else if (id == R.id.action_edit) {
            // The edit screen receives the ids loaded from the row. onResume re-reads the row on
            // return.
            Intent in = new Intent(this, EditTimeTaskActivity.class);
            in.putExtra("Edit_Task_Id", tid);
            in.putExtra("Edit_Time_Id", aid);
            startActivity(in);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_shared");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            return true;
        }
        // Every item returns true, so no click is passed on to super.
        return true;
    }

    /**
     * Starts the update in the background and does not wait for it. The alarm is cancelled with
     * the loaded time, date, status and repeat, and the dashboard row is removed. The time entry
     * stays in the database, marked Dumped.
     */
    private void action_dump() {
        // Mark Task as Dumped in DB
        new TaskManagerDump().execute();
        Toast.makeText(getApplicationContext(), "Task Dumped", Toast.LENGTH_SHORT).show();
        // Remove Task from Notification Adapter
        new TaskManager(aid, tid, atime, adate, astatus, arepeat, getApplicationContext()).alarm_cancel();
        notify_adapter_remove(tid, aid);

        supportFinishAfterTransition();
    }

    /**
     * The repeat value is passed to the task; the deletes use the aid and tid fields.
     */
    private void action_done() {
        // Delete Task from DB
        new TaskManagerDoneDelete().execute(arepeat);
        Toast.makeText(getApplicationContext(), "Task Completed", Toast.LENGTH_SHORT).show();
        // Remove Task from Notification Adapter
        new TaskManager(aid, tid, atime, adate, astatus, arepeat, getApplicationContext()).alarm_cancel();
        notify_adapter_remove(tid, aid);

        supportFinishAfterTransition();
    }

    /**
     * Counts from the stored date in dd/MM/yy. If that fails to parse, the calendar keeps the
     * current moment, so the step counts from now. "No Repeat" and "Daily" add one day, "Weekly"
     * adds seven, and "Monthly" adds a month. Calendar.add clamps to the last day of a shorter
     * month. Any other value leaves the date as it is.
     */
    private void action_forward() {

        String task_forward_date;
        Calendar task_fwd_cal = Calendar.getInstance();
        SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
        try {
            Date task_date = std_date.parse(adate);
            task_fwd_cal.setTime(task_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        switch (arepeat) {
            case "No Repeat":
                task_fwd_cal.add(Calendar.DATE, 1);
                break;
            case "Daily":
                task_fwd_cal.add(Calendar.DATE, 1);
                break;
            case "Weekly":
                task_fwd_cal.add(Calendar.DATE, 7);
                break;
            case "Monthly":
                task_fwd_cal.add(Calendar.MONTH, 1);
                break;
        }

        // The result is written back in the same dd/MM/yy pattern, with a two-digit year.
        task_forward_date = std_date.format(task_fwd_cal.getTime());

        ContentValues forward_values = new ContentValues();
        forward_values.put("Date", task_forward_date);
        forward_values.put("Status", "Forward");
        // Active again, so the forwarded task rings on its new date.
        forward_values.put("Alarm_Status", "Active");

        new TaskManagerForward().execute(forward_values);
        Toast.makeText(getApplicationContext(), "Task Forwarded", Toast.LENGTH_SHORT).show();
        // Remove Task from Notification Adapter
        new TaskManager(aid, tid, atime, adate, astatus, arepeat, getApplicationContext()).alarm_cancel();
        notify_adapter_remove(tid, aid);

        supportFinishAfterTransition();
    }

    /**
     * Finds the dashboard row by indexOf with a probe TaskInfo that carries only tid and aid. The
     * match therefore depends on how TaskInfo defines equality. It edits the static list shared
     * with DashboardFragment and then notifies its adapter at the same position. The list is null
     * when the app was not open, and a row not listed is left alone.
     */
    private void notify_adapter_remove (int tid, int aid) {
        // Remove Task from Notification Adapter

        int position = DashboardFragment.task_list != null ? DashboardFragment.task_list.indexOf(new TaskInfo(tid, "", 0, "", "", aid, "", "", "", "")) : -1;
        if (position != -1) {
            // position is an int, so remove(int) removes by index and not by object.
            DashboardFragment.task_list.remove(position);
            DashboardFragment.rv_adapter.notifyItemRemoved(position);
        }
    }

    /**
     * Applies the new Date, Status and Alarm_Status to the time entry for aid. The result is the
     * number of rows updated.
     */
    private class TaskManagerForward extends AsyncTask<ContentValues, Void, long[]> {

        @Override
        protected long[] doInBackground(ContentValues... values) {
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();
            // update returns the number of rows changed, here widened to long. Only values[0] is
            // used.
            long resid = dbw.update("Task_Time",
                    values[0],
                    "Time_Id = ? ", new String[]{"" + aid});
            dbw.close();
            db.close();
            return new long[]{resid};
        }

        @Override
        protected void onPostExecute(long[] result) {
            for (long i : result) {
                Log.d("DayMan:Database", "Task Forwarded " + i);
            }
        }
    }

    /**
     * Removes the time entry first, then its task once no other time entry refers to it. The
     * results are the counts of deleted rows for each.
     */
    private class TaskManagerDoneDelete extends AsyncTask<String, Void, long[]> {

        @Override
        protected long[] doInBackground(String... arepeat) {
            long[] resid = new long[2];
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();
            resid[0] = dbw.delete("Task_Time",
                    "Time_Id = ? ", new String[]{"" + aid});
            // The subquery sees Task_Time after the first delete, so a task whose only entry was
            // this one is removed. If other entries remain, resid[1] is 0.
            resid[1] = dbw.delete("Task",
                    "Task_Id = ? AND Task_Id NOT IN (SELECT Time_Task_Id FROM Task_Time)", new String[]{"" + tid});
            dbw.close();
            db.close();
            return resid;
        }

        @Override
        protected void onPostExecute(long[] result) {
            for (long i : result) {
                Log.d("DayMan:Database", "Task Completed " + i);
            }
        }
    }

    /**
     * Keeps the time entry but marks it Dumped and Inactive. The result is the count of rows
     * updated, which is only logged.
     */
    private class TaskManagerDump extends AsyncTask<Void, Void, long[]> {

        @Override
        protected long[] doInBackground(Void... voids) {
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();
            ContentValues dump_values = new ContentValues();
            dump_values.put("Status", "Dumped");
            dump_values.put("Alarm_Status", "Inactive");
            long resid = dbw.update("Task_Time", dump_values,
                    "Time_Id = ? ", new String[]{"" + aid});
            dbw.close();
            db.close();
            return new long[]{resid};
        }


        @Override
        protected void onPostExecute(long[] result) {

            for (long i : result) {
                Log.d("DayMan:Database", "Task Completed " + i);
            }
        }
    }

    /**
     * Writes the current tdescp into Task.Description for tid. The description belongs to the task
     * row, so every time entry of that task sees the saved checklist.
     */
    private class UpdateList extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();
            ContentValues update_list = new ContentValues();
            update_list.put("Description", tdescp);
            dbw.update("Task",
                    update_list,
                    "Task_Id = ?",
                    new String[]{"" + tid});
            dbw.close();
            db.close();
            return null;
        }
    }

    /**
     * Inserts one Task_Activity row from activity_val. Detail is set only when the argument equals
     * one of the three activity strings. insert returns the new row id, or -1 when the insert
     * fails.
     */
    private class InsertActivity extends AsyncTask<String, Void, long[]> {

        @Override
        protected long[] doInBackground(String... strings) {
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();
            if (strings[0].equals(getString(R.string.activity_task_forwarded))) {
                activity_val.put("Detail", getString(R.string.activity_task_forwarded));
            } else if (strings[0].equals(getString(R.string.activity_task_completed))) {
                activity_val.put("Detail", getString(R.string.activity_task_completed));
            } else if (strings[0].equals(getString(R.string.activity_task_dumped))) {
                activity_val.put("Detail", getString(R.string.activity_task_dumped));
            }

            long resid = dbw.insert("Task_Activity", null, activity_val);
            dbw.close();
            db.close();
            return new long[]{resid};
        }

        @Override
        protected void onPostExecute(long[] longs) {

            for (long i : longs) {
                Log.d("DayMan:Database", "Activity Inserted " + i);
            }
        }
    }

    /**
     * Re-reads the task row for the share text. The local ttitle and tdescp shadow the fields, so
     * the loaded title and checklist text are not overwritten here; tid, atime and adate get the
     * values the screen loaded from the same row.
     */
    private class TaskManagerShare extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String message = "";
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbr = db.getReadableDatabase();
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");

            Cursor cursor = queryBuilder.query(dbr,
                    null,
                    "Time_Id = ? ",
                    new String[]{"" + aid},
                    null,
                    null,
                    null);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    // The fields tid, atime and adate are written from this background thread.
                    tid = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                    String ttitle = cursor.getString(cursor.getColumnIndex("Title")).replaceAll("''", "'");
                    String tdescp = cursor.getString(cursor.getColumnIndex("Description")).replaceAll("''", "'");
                    atime = cursor.getString(cursor.getColumnIndex("Time"));
                    adate = cursor.getString(cursor.getColumnIndex("Date"));

                    SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
                    SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
                    SimpleDateFormat disp_date = new SimpleDateFormat("dd MMM");
                    SimpleDateFormat disp_time = new SimpleDateFormat("hh:mm a");
                    String disp_time_str = "";
                    String disp_date_str = "";
                    // The date and time share one try, so a bad date leaves both display strings
                    // empty. A bad time still leaves the date filled.
                    try {
                        Date date = std_date.parse(adate);
                        Date time = std_time.parse(atime);
                        disp_date_str = disp_date.format(date);
                        disp_time_str = disp_time.format(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The tags in the message are turned into styled text by Html.fromHtml in
                    // onPostExecute. If several rows match, the last one's message is returned.
                    message = "Hi, I want to share this task, <b>" + ttitle + "</b> with you!" +
                            " <br> Description: " + tdescp + ". <br> Its scheduled for " + disp_date_str + " at " + disp_time_str + ".";

                }
                cursor.close();
            }
            dbr.close();
            db.close();
            return message;
        }


        @Override
        protected void onPostExecute(String message) {

            Intent share_task = new Intent(android.content.Intent.ACTION_SEND);
            share_task.setType("text/html");
            // The subject uses the ttitle field loaded by get_and_set_data, not the local copy
            // read in doInBackground.
            share_task.putExtra(android.content.Intent.EXTRA_SUBJECT, "DayMan : Task shared with you, \"" + ttitle + "\".");
            // An attribution anchor is added after the message before the whole text is converted
            // from HTML.
            share_task.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml( message + "<br> Via <a href=\"https://play.google.com/store/apps/details?id=com.alleviate.dayman\"> DayMan</a>."));
            // createChooser asks the user to pick the receiving app on every share.
            startActivity(Intent.createChooser(share_task, "Share Task:"));
        }
    }
}

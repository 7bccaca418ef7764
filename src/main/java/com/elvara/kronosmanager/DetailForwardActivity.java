/*
 * Shows one scheduled occurrence of a task, chosen by the "Time_Id" extra, by joining its
 * Task_Time row to its Task row and filling the title, description or checklist, label, due time,
 * date and priority stars. get_and_set_data does the load and runs from both onCreate and
 * onResume. Checkbox changes are kept only in memory until back or up is pressed; then get_descp
 * writes the markers into the description and UpdateList stores it. The menu hands the loaded
 * fields to TaskManager to reschedule or delete, opens the edit screen, or builds a share message
 * in TaskManagerShare.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvara.kronosmanager.alarms.TaskManager;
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

public class DetailForwardActivity extends AppCompatActivity {

    /**
     * Both start from the intent extras and are then overwritten from the loaded row; aid selects
     * the row, and tid names the Task row that checklist saves update.
     */
    int tid,aid;
    /**
     * Values as shown, with doubled single quotes turned back into one; tdescp is also the text
     * that checklist saves rewrite and store.
     */
    String ttitle,tdescp,tlabel;
    /**
     * Raw Time ("HH:mm") and Date ("dd/MM/yy") strings from the row, formatted for display but
     * passed unchanged to TaskManager and set_alarm.
     */
    String atime,adate;
    /**
     * Read from the row only to hand to TaskManager.
     */
    String astatus,arepeat;

    /**
     * Parallel lists with one entry per checkbox, in layout order: check_list_dem holds each
     * marker ("[]" or "[*]") and check_list the item text. Each load of a checklist description
     * rebuilds both.
     */
    List<String> check_list_dem,check_list;

    TextView vtask_title,vtask_descp;
    TextView vtask_time_left,vtask_time;
    TextView vtask_label;
    /**
     * Rebuilt on every menu selection with the title and today's date, and passed to
     * TaskManager.add_activity.
     */
    ContentValues activity_val;

    ImageView task_header;
    LinearLayout ltask_checklist;
    /**
     * Five stars; for priority N from 1 to 5 the first N are drawn as selected.
     */
    ImageView priority_1, priority_2, priority_3, priority_4, priority_5;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_forward);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        // Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Ads
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_unit_id));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Receive data
        Intent in = getIntent();
        // When an extra is absent 0 is used; if no row has the given Time_Id, the load loop never
        // runs and the views keep their layout contents.
        tid = in.getIntExtra("Task_Id",0);
        aid = in.getIntExtra("Time_Id",0);

        vtask_title = (TextView)findViewById(R.id.task_title);
        vtask_descp = (TextView)findViewById(R.id.task_descp);
        vtask_time = (TextView)findViewById(R.id.task_time);
        vtask_time_left = (TextView)findViewById(R.id.task_date);
        vtask_label = (TextView)findViewById(R.id.task_status);
        task_header = (ImageView)findViewById(R.id.task_header);
        ltask_checklist = (LinearLayout)findViewById(R.id.check_add_layout);

        // Priority
        priority_1 = (ImageView)findViewById(R.id.img_priority_1);
        priority_2 = (ImageView)findViewById(R.id.img_priority_2);
        priority_3 = (ImageView)findViewById(R.id.img_priority_3);
        priority_4 = (ImageView)findViewById(R.id.img_priority_4);
        priority_5 = (ImageView)findViewById(R.id.img_priority_5);

        // onResume runs the same load right after this, so on first start the row is read twice;
        // each load clears the checklist layout first, so boxes are not doubled.
        get_and_set_data();

    }

    /**
     * Reads the joined row for aid and fills every field and view from it. If more than one row
     * matched, the last row's values would remain. A new helper is opened and closed on each call,
     * and the cursor is closed after the loop.
     */
    private void get_and_set_data() {

        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Each Task_Time row points at its Task through Time_Task_Id, so one query returns the
        // occurrence's time, date, status and repeat together with the task's title, description,
        // priority and label.
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");
        // A null projection returns every column of both tables; aid is bound as a string
        // selection argument.
        Cursor cursor = queryBuilder.query(dbr, null, "Time_Id = ? ", new String[]{aid + ""}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                tid = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                ttitle = cursor.getString(cursor.getColumnIndex("Title"));
                tdescp = cursor.getString(cursor.getColumnIndex("Description"));
                int tpriority = cursor.getInt(cursor.getColumnIndex("Priority"));
                cursor.getString(cursor.getColumnIndex("Type"));
                tlabel = cursor.getString(cursor.getColumnIndex("Label"));

                aid = cursor.getInt(cursor.getColumnIndex("Time_Id"));
                atime = cursor.getString(cursor.getColumnIndex("Time"));
                adate = cursor.getString(cursor.getColumnIndex("Date"));
                astatus = cursor.getString(cursor.getColumnIndex("Status"));
                arepeat = cursor.getString(cursor.getColumnIndex("Repeat"));

                // Toolbar
                task_header.setBackgroundResource(R.color.sky_blue);
                vtask_title.setTextColor(getResources().getColor(R.color.white));

                // Stored text has each single quote doubled; this turns "it''s" into "it's" before
                // display and before the checklist is parsed.
                ttitle = ttitle.replaceAll("''","\'");
                tdescp = tdescp.replaceAll("''","\'");
                tlabel = tlabel.replaceAll("''","\'");

                // Main Section
                vtask_title.setText(ttitle);

                // Decode CheckList
                if (tdescp.contains("[]") || tdescp.contains("[*]")) {
                    // Drops the boxes from an earlier load, so layout child i matches entry i of
                    // the fresh lists.
                    ltask_checklist.removeAllViews();
                    vtask_descp.setVisibility(View.INVISIBLE);
                    ltask_checklist.setVisibility(View.VISIBLE);
                    // Checklist syntax: "[]" marks an unchecked item and "[*]" a checked one.
                    // Group 1 is the marker and group 2 is the text up to the next '[', ']' or
                    // '*'. For example, "[]milk [*]eggs" gives ("[]", "milk ") and ("[*]",
                    // "eggs"). Text before the first marker is not shown. Newlines are read as
                    // spaces, so an item's text can run on; tdescp itself keeps them.
                    String regex = "(\\[\\]|\\[\\*\\])([^\\[\\]\\[\\*\\]]*)";
                    Pattern pat = Pattern.compile(regex);
                    Matcher mat = pat.matcher(tdescp.replace("\n", " "));
                    check_list = new LinkedList<String>();
                    check_list_dem = new LinkedList<String>();
                    while (mat.find()) {
                        String item_dem = mat.group(1);
                        String item = mat.group(2);

                        // Both lists and the layout get one entry per match in the same order,
                        // which the listener's indexOfChild lookup relies on.
                        check_list_dem.add(item_dem);
                        check_list.add(item);
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText(item);
                        if (item_dem.contains("[*]")) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                        checkBox.setTextSize(18);

                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Update Listener
                                // The row is found by the box's place in the layout, which is
                                // its index in both lists, so items with identical text stay apart.
                                int pos = ltask_checklist.indexOfChild(buttonView);
                                Log.d("DayMan:Checked ", " - " + pos + " > " + check_list_dem.get(pos));
                                if (isChecked) {
                                    // Only the marker list changes here. The stored description gets
                                    // these markers when the screen is left.
                                    check_list_dem.set(pos, (check_list_dem.get(pos)).replace("[]", "[*]"));
                                } else {
                                    check_list_dem.set(pos, (check_list_dem.get(pos)).replace("[*]", "[]"));
                                }

                                Log.d("DayMan:Checked ", " - " + pos + " > " + check_list_dem.get(pos));
                            }
                        });
                        ltask_checklist.addView(checkBox);
                    }
                } else {
                    ltask_checklist.setVisibility(View.INVISIBLE);
                    vtask_descp.setVisibility(View.VISIBLE);
                    vtask_descp.setText(tdescp);
                }

                vtask_label.setText(tlabel);

                // The parse patterns match the stored strings and the display patterns reformat
                // them: "14:30" becomes "02:30 PM" (12-hour clock with an AM/PM marker), and the
                // date becomes day plus short month name.
                SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
                SimpleDateFormat disp_12hr = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
                SimpleDateFormat disp_date = new SimpleDateFormat("dd MMM");

                String display_time = "";
                String display_date = "";

                // Time is parsed first: if it fails, both display strings stay empty; if only the
                // date fails, the time shows and "Dated : " is left blank.
                try {
                    Date task_time = std_time.parse(atime);
                    display_time = disp_12hr.format(task_time);

                    Date task_date = std_date.parse(adate);
                    display_date = disp_date.format(task_date);

                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                vtask_time.setText("Due : " + display_time);
                vtask_time_left.setText("Dated : " + display_date);

                // Algorithm to set priority
                switch (tpriority) {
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
            cursor.close();

        }
        // The database is closed on every load, including when the cursor was null.
        dbr.close();
        db.close();

    }

    /**
     * Puts the markers back into tdescp in order, so the item text and everything around it stay
     * as they were. For example, "Buy:\n[]milk [*]eggs" with ["[*]","[*]"] gives "Buy:\n[*]milk
     * [*]eggs".
     */
    private String get_descp(List<String> check_list_dem,List<String> check_list) {
        StringBuffer task_descp_str = new StringBuffer();
        Iterator<String> it_dem = check_list_dem.iterator();
        // Markers are matched in the raw tdescp, newlines included, left to right as in the
        // display parse, so the i-th marker gets the i-th list entry. If the list runs out first,
        // later markers stay as stored, and appendTail copies the text after the last replaced
        // marker. quoteReplacement keeps each entry literal.
        Matcher mat = Pattern.compile("\\[\\]|\\[\\*\\]").matcher(tdescp);

        while (it_dem.hasNext() && mat.find()) {
            mat.appendReplacement(task_descp_str, Matcher.quoteReplacement(it_dem.next()));
        }
        mat.appendTail(task_descp_str);

        return task_descp_str.toString();
    }

    /**
     * Reloading here shows changes made in the edit screen. It also rebuilds the checklist from
     * the stored description, replacing any toggles that were not yet saved.
     */
    @Override
    public void onResume() {
        super.onResume();
        get_and_set_data();
    }

    /**
     * The checklist is saved only when the description has markers: tdescp is rewritten with the
     * current check states, then UpdateList stores it on a background thread through its own
     * helper on the application context.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Save the checklist state before leaving
        if (tdescp.contains("[]") || tdescp.contains("[*]")) {
            tdescp = get_descp(check_list_dem,check_list);

            Log.d("DayMan:CheckList","Updating CheckList..."+tdescp);
            new UpdateList().execute();
        }
        // From API 21, finishAfterTransition plays the exit transition before closing; earlier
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
        getMenuInflater().inflate(R.menu.menu_detail_forward, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Today's date in "dd MMM" form, stored as the "Time" of the activity log entry.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat disp_fmt = new SimpleDateFormat("dd MMM");
        String ddate_today = disp_fmt.format(cal.getTime());

        // Log activity
        activity_val = new ContentValues();
        activity_val.put("Title", ttitle);
        activity_val.put("Time", ddate_today);

        // Built on every selection, before the item is known, from the currently loaded occurrence
        // and task fields.
        TaskManager taskManager = new TaskManager(aid,tid,atime,adate,astatus,arepeat,getApplicationContext());
        int id = item.getItemId();

        // The up arrow saves the checklist the same way back does, then finishes with the
        // transition.
        if (id == android.R.id.home) {
            if (tdescp.contains("[]") || tdescp.contains("[*]")) {
                tdescp = get_descp(check_list_dem, check_list);
                new UpdateList().execute();
            }
            supportFinishAfterTransition();
        } else if (id == R.id.action_edit) {
            // Both ids are passed so the edit screen can find the task and the occurrence; on
            // return, onResume reloads this screen.
            Intent in = new Intent(this, EditTimeTaskActivity.class);
            in.putExtra("Edit_Task_Id", tid);
            in.putExtra("Edit_Time_Id", aid);
            startActivity(in);

            // Firebase Analytics
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_edited");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } else if (id == R.id.action_now) {
            // The occurrence is rescheduled first, then set_alarm gets the same aid, time and date
            // this screen loaded.
            taskManager.action_schedule_now();
            taskManager.set_alarm(aid,atime,adate);

            Toast.makeText(getApplicationContext(), getString(R.string.string_schedule), Toast.LENGTH_SHORT).show();
            // The screen starts finishing before the log entry is added; add_activity still gets
            // activity_val with the title and today's date.
            supportFinishAfterTransition();
            taskManager.add_activity(getString(R.string.activity_task_now),activity_val);

            // Firebase Analytics
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_rescheduled");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } else if (id == R.id.action_delete) {
            taskManager.action_delete();

            Toast.makeText(getApplicationContext(), getString(R.string.string_task_delete), Toast.LENGTH_SHORT).show();
            supportFinishAfterTransition();
            taskManager.add_activity(getString(R.string.activity_task_deleted),activity_val);

            // Firebase Analytics
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_deleted");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } else if (id == R.id.action_share) {
            // The row is read again on a background thread, and the chooser opens in
            // onPostExecute.
            new TaskManagerShare().execute();

            // Firebase Analytics
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_shared");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

        // Returns true for every item, including ids not matched above.
        return true;
    }

    // Share
    private class TaskManagerShare extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void... params) {
            String message = "";

            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbr = db.getReadableDatabase();

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");
            Cursor cursor = queryBuilder.query(dbr, null, "Time_Id = ? ", new String[]{aid + ""}, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // tid, atime and adate get the values the screen loaded from this row. The
                    // title and description are locals, their doubled quotes turned back, so the
                    // ttitle field that onPostExecute and the activity log use stays as loaded.
                    tid = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                    String ttitle = cursor.getString(cursor.getColumnIndex("Title")).replaceAll("''","\'");
                    String tdescp = cursor.getString(cursor.getColumnIndex("Description")).replaceAll("''","\'");

                    atime = cursor.getString(cursor.getColumnIndex("Time"));
                    adate = cursor.getString(cursor.getColumnIndex("Date"));

                    SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
                    SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
                    SimpleDateFormat disp_date = new SimpleDateFormat("dd MMM");
                    SimpleDateFormat disp_time = new SimpleDateFormat("hh:mm a");

                    String disp_time_str = "";
                    String disp_date_str = "";
                    try {
                        Date date = std_date.parse(adate);
                        Date time = std_time.parse(atime);
                        disp_date_str = disp_date.format(date);
                        disp_time_str = disp_time.format(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The <b> and <br> tags become styled text when onPostExecute passes the
                    // message through Html.fromHtml.
                    message = "Hi, I want to share this task, <b>" + ttitle + "</b> with you!"
                            + " <br> Description: " + tdescp + "." +
                            " <br> Its scheduled for " + disp_date_str + " at " + disp_time_str + ".";
                }
                cursor.close();
            }

            dbr.close();
            db.close();

            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            // Intent to Share
            Intent share_task = new Intent(Intent.ACTION_SEND);
            // The subject quotes the ttitle field as loaded by get_and_set_data.
            share_task.setType("text/html");
            share_task.putExtra(Intent.EXTRA_SUBJECT, "DayMan : "
                    + "Task shared with you, "+ "\""+ttitle+"\"" + ".");
            // A closing attribution line with a store link is appended before the whole message is
            // converted to styled text.
            share_task.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message
                    + "<br>" + " Via <a href=\"https://play.google.com/store/apps/details?id=com.alleviate.dayman\"> DayMan</a>."));
            startActivity(Intent.createChooser(share_task, "Share Task:"));
        }
    }

    /**
     * Writes tdescp into the Description column of the Task row whose Task_Id is tid. Both fields
     * are read when the task runs, after the caller has set tdescp.
     */
    private class UpdateList extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();
            ContentValues update_list = new ContentValues();
            update_list.put("Description", tdescp);
            // The update matches on Task_Id, so every Task_Time row joined to this task shows the
            // new checklist state.
            dbw.update("Task", update_list, "Task_Id = ?", new String[]{tid + ""});

            dbw.close();
            db.close();
            return null;
        }
    }

}

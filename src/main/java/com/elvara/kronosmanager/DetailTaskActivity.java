/*
 * Shows one scheduled occurrence of a task, picked by the time-row id passed in the intent, and
 * lets the user act on it. get_and_set_data joins the time and task tables for that id. It colours
 * the header by minutes left, then fills the title, label, due time, time left and priority stars.
 * A description holding bracket markers becomes a set of checkboxes whose ticks edit a parallel
 * marker list in memory. On leaving by back or the up button, get_descp writes those markers into
 * the loaded description and UpdateList saves it off the main thread. Menu actions hand the row's
 * fields to TaskManager and log an activity entry and an analytics event, while sharing builds an
 * HTML message in a background task.
 */
package com.elvara.kronosmanager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailTaskActivity extends AppCompatActivity {

    TextView vtask_title,vtask_descp,vtask_time,vtask_time_left,vtask_status;
    ImageView task_header;
    LinearLayout ltask_checklist;
    /**
     * Both lists are created only when the loaded description holds a marker, so they stay null
     * for a plain description. get_descp reads check_list_dem when the screen is left.
     */
    List<String> check_list,check_list_dem;

    ImageView priority_1,priority_2,priority_3,priority_4,priority_5;
    /**
     * aid selects the row to load and is rewritten with the same value from that row; tid starts
     * from the intent and is then replaced by the task id of the joined row.
     */
    int tid,aid;
    /**
     * These fields stay null until a matching row has been read. The menu handlers, the back
     * handler and the share task read them afterwards.
     */
    String ttitle,tdescp,tlabel,atime,adate,astatus,arepeat;
    /**
     * Rebuilt on every menu selection with the task title and today's date, then handed to
     * TaskManager.add_activity.
     */
    ContentValues activity_val;
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_task);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        //Initiate Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_unit_id));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Intent in=getIntent();
        // Both ids default to 0 when the extra is missing, and the query then matches only a row
        // whose Time_Id is 0.
        tid=in.getIntExtra("Task_Id",0);
        aid=in.getIntExtra("Time_Id",0);

        vtask_title=(TextView)findViewById(R.id.task_title);
        vtask_descp=(TextView)findViewById(R.id.task_descp);
        vtask_time=(TextView)findViewById(R.id.task_time);
        vtask_time_left=(TextView)findViewById(R.id.task_time_left);
        vtask_status=(TextView)findViewById(R.id.task_status);

        task_header=(ImageView)findViewById(R.id.task_header);
        ltask_checklist=(LinearLayout)findViewById(R.id.check_add_layout);

        priority_1=(ImageView)findViewById(R.id.img_priority_1);
        priority_2=(ImageView)findViewById(R.id.img_priority_2);
        priority_3=(ImageView)findViewById(R.id.img_priority_3);
        priority_4=(ImageView)findViewById(R.id.img_priority_4);
        priority_5=(ImageView)findViewById(R.id.img_priority_5);

        // The row is loaded here and again in onResume, which always follows onCreate, so the
        // first open queries twice. The onResume load also brings back changes written to the
        // database while another screen was in front.
        get_and_set_data();
        // Runs on every create, so the rating check happens each time this screen opens.
        app_rate_dialog();
    }

    @Override
    public void onResume(){
        super.onResume();
        get_and_set_data();
    }
    /**
     * The helper and database are opened per call and closed at the end, so nothing stays open
     * between loads. If several rows match, the views end up showing the last row, and the
     * checkbox lists are rebuilt for each row.
     */
    private void get_and_set_data() {
        SQLiteHelper db=new SQLiteHelper(getApplicationContext());
        final SQLiteDatabase dbr=db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder=new SQLiteQueryBuilder();
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");
        // Passing null as the column list returns every column of both joined tables. The id is
        // bound as a string argument instead of being pasted into the selection.
        Cursor cursor=queryBuilder.query(dbr,null,"Time_Id = ? ",new String[]{aid+""},null,null,null);
        if(cursor!=null){
            while (cursor.moveToNext()){
                tid=cursor.getInt(cursor.getColumnIndex("Task_Id"));
                ttitle=cursor.getString(cursor.getColumnIndex("Title"));
                tdescp=cursor.getString(cursor.getColumnIndex("Description"));
                int tpriority=cursor.getInt(cursor.getColumnIndex("Priority"));
                cursor.getString(cursor.getColumnIndex("Type"));
                tlabel=cursor.getString(cursor.getColumnIndex("Label"));
                aid=cursor.getInt(cursor.getColumnIndex("Time_Id"));
                atime=cursor.getString(cursor.getColumnIndex("Time"));
                adate=cursor.getString(cursor.getColumnIndex("Date"));
                astatus=cursor.getString(cursor.getColumnIndex("Status"));
                arepeat=cursor.getString(cursor.getColumnIndex("Repeat"));

                // Bands in minutes: 0 to 30, 31 to 60, 61 to 120, 121 to 180, 181 to 300, 301 to
                // 420, below 0, and above 420 for the final else. For example, a task due at 14:00
                // seen at 13:15 gives 45, which picks dark_blue with white title text.
                int time_left=get_timeleft_min(atime);
                if(time_left<=30&&time_left>=0){
                    task_header.setBackgroundResource(R.color.harsh_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(time_left<=60&&time_left>30){
                    task_header.setBackgroundResource(R.color.dark_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(time_left<=120&&time_left>60){
                    task_header.setBackgroundResource(R.color.sky_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(time_left<=180&&time_left>120){
                    task_header.setBackgroundResource(R.color.calm_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(time_left<=300&&time_left>180){
                    task_header.setBackgroundResource(R.color.light_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                }
                else if(time_left<=420&&time_left>300){
                    task_header.setBackgroundResource(R.color.tint_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                }
                else if(time_left<0){
                    task_header.setBackgroundResource(R.color.grey_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else{
                    task_header.setBackgroundResource(R.color.nano_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                }

                //Undo the DB escaping of single quotes
                ttitle=ttitle.replaceAll("''","'");
                tdescp=tdescp.replaceAll("''","'");
                tlabel=tlabel.replaceAll("''","'");

                vtask_title.setText(ttitle);
                // Either marker anywhere switches the screen to checklist mode, which hides the
                // plain description view. Any text before the first marker, such as a heading, is
                // then not shown.
                if(tdescp.contains("[]")||tdescp.contains("[*]")){
                    // Clearing is needed because onResume rebuilds the boxes. Without it, old
                    // boxes would stay, and their child indexes would no longer match the freshly
                    // built lists.
                    ltask_checklist.removeAllViews();
                    vtask_descp.setVisibility(View.INVISIBLE);
                    ltask_checklist.setVisibility(View.VISIBLE);
                    // Newlines are read as spaces for the boxes only. tdescp keeps them, and the
                    // text later saved back is built from it.
                    // Group 1 is the marker ("[]" unchecked, "[*]" checked). Group 2 is the item
                    // text up to the next '[', ']' or '*'. An item containing one of those
                    // characters is cut at it.
                    Pattern pat=Pattern.compile("(\\[\\]|\\[\\*\\])([^\\[\\]\\[\\*\\]]*)");
                    // For "Shop:\n[] milk [*] eggs" the matches are ("[]", " milk ") and ("[*]", "
                    // eggs"). Group 2 may be empty, so every marker in the text yields one entry,
                    // the same count get_descp later finds.
                    Matcher mat=pat.matcher(tdescp.replace("\n"," "));
                    check_list=new LinkedList<>();
                    // check_list_dem holds each item's marker at the same index as its text in
                    // check_list and its box in the layout. The listener depends on them staying
                    // aligned.
                    check_list_dem=new LinkedList<>();

                    while (mat.find()) {
                        final String item_dem = mat.group(1);
                        final String item = mat.group(2);
                        check_list_dem.add(item_dem);
                        check_list.add(item);
                        // Boxes are added in match order and the layout was emptied first, so
                        // child index n is the box for entry n of both lists.
                        CheckBox checkBox=new CheckBox(this);
                        checkBox.setText(item);
                        // Group 1 is always exactly one of the two markers, so a box starts
                        // checked only for "[*]".
                        if(item_dem.contains("[*]")){
                            checkBox.setChecked(true);
                        }
                        else{
                            checkBox.setChecked(false);
                        }
                        checkBox.setTextSize(18);
                        // The listener changes only the in-memory marker list. Nothing reaches the
                        // database until get_descp and UpdateList run on back or up.
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The item is looked up by the box's place in the layout, which is
                                // its index in both lists, so items with identical text stay apart.
                                final int pos = ltask_checklist.indexOfChild(buttonView);
                                Log.d("DayMan:Checked ", " - " + pos+" > "+check_list_dem.get(pos));
                                if(isChecked){
                                    // Each entry is a single marker, so this turns "[]" into
                                    // "[*]". Applying it to an entry that is already "[*]" leaves
                                    // it unchanged.
                                    check_list_dem.set(pos,check_list_dem.get(pos).replace("[]","[*]"));
                                }
                                else{
                                    check_list_dem.set(pos,check_list_dem.get(pos).replace("[*]","[]"));
                                }
                                Log.d("DayMan:Checked ", " - " + pos+" > "+check_list_dem.get(pos));
                            }
                        });
                        ltask_checklist.addView(checkBox);
                    }
                }
                else{
                    // INVISIBLE hides the checklist but still keeps its space in the layout.
                    ltask_checklist.setVisibility(View.INVISIBLE);
                    vtask_descp.setVisibility(View.VISIBLE);
                    vtask_descp.setText(tdescp);
                }
                vtask_status.setText(tlabel);

                //Show the due time and the time left
                SimpleDateFormat std_time =  new SimpleDateFormat("HH:mm");
                SimpleDateFormat disp_12hr =  new SimpleDateFormat("hh:mm a");
                Date task_time;

                String str_time_left,display_time="";
                try {
                    // If the stored time does not parse, display_time stays empty and the view
                    // reads "Due : " with nothing after it.
                    task_time=std_time.parse(atime);
                    display_time=disp_12hr.format(task_time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                vtask_time.setText("Due : "+display_time);
                str_time_left=get_timeleft(atime);
                vtask_time_left.setText("Time : "+str_time_left);

                // Priority n lights the first n of the five stars, for n from 0 to 5. Any other
                // value greys all five, the same as 0.
                switch (tpriority){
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
                }
            }
            // The cursor is closed before the database and helper are closed on the next line.
            cursor.close();
        }
        dbr.close(); db.close();
    }

    /**
     * Puts the markers back into tdescp in order, so item text and the text outside the items stay
     * as they were. For example, "Shop:\n[] milk [*] eggs" with markers ["[*]","[]"] gives
     * "Shop:\n[*] milk [] eggs".
     */
    private String get_descp(List<String> check_list_dem, List<String> check_list) {
        // The markers are matched in the unmodified tdescp, so newlines and all other text between
        // them are copied back as they were.
        StringBuffer task_descp_str=new StringBuffer();
        Iterator<String> it_dem=check_list_dem.iterator();
        Matcher mat=Pattern.compile("\\[\\]|\\[\\*\\]").matcher(tdescp);

        // The loop stops at whichever runs out first. Markers left unmatched are copied unchanged
        // by appendTail, and surplus entries in the list are ignored.
        while (it_dem.hasNext() && mat.find()){
            // quoteReplacement makes appendReplacement insert the marker text literally, rather
            // than reading a $ or backslash as a group reference.
            mat.appendReplacement(task_descp_str,Matcher.quoteReplacement(it_dem.next()));
        }
        mat.appendTail(task_descp_str);
        return task_descp_str.toString();
    }
    /**
     * Both times are parsed as bare "HH:mm", so both fall on the same day and the stored date is
     * ignored. A task due at 16:05 seen at 14:30 gives a 95 minute difference, which becomes
     * "01:35 hrs left".
     */
    private String get_timeleft(String atime) {
        SimpleDateFormat std_time =  new SimpleDateFormat("HH:mm");
        Date task_time,current_time;
        String time_now,time_left="00:00";
        try {
            // On a parse failure the method returns "00:00" with no "left" or "past" suffix.
            task_time=std_time.parse(atime);
            //To get time now
            time_now = std_time.format(new Date());
            current_time=std_time.parse(time_now);

            long diff_time = task_time.getTime() - current_time.getTime();
            // Integer division truncates toward zero, so a negative difference gives negative
            // hours and minutes. Both are flipped to positive in the past branch below.
            long diffMinutes = diff_time / (60 * 1000) % 60;
            long diffHours = diff_time / (60 * 60 * 1000) % 24;
            int minutes = (int) diffMinutes;
            int hours = (int) diffHours;

            // A task due at 09:30 seen at 14:45 gives hours -5 and minutes -15, shown as "05:15
            // hrs past". Equal times give "00:00 hrs left".
            if (current_time.after(task_time)){
                minutes=minutes*-1;
                hours=hours*-1;
                time_left=String.format("%02d",hours)+":"+String.format("%02d",minutes)+" hrs past";
            }
            else{
                time_left=String.format("%02d",hours)+":"+String.format("%02d",minutes)+" hrs left";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time_left;
    }
    /**
     * Uses the same same-day arithmetic as get_timeleft but keeps the sign. The result lies
     * between -1439 and 1439, for example -315 for a task due at 09:30 seen at 14:45.
     */
    private int get_timeleft_min(String atime) {
        SimpleDateFormat std_time =  new SimpleDateFormat("HH:mm");
        Date task_time,current_time;
        String time_now;
        // It stays 0 when parsing fails, which places the task in the 0 to 30 minute colour band.
        int time_left_minutes=0;
        try {
            task_time=std_time.parse(atime);
            //To get time now
            time_now = std_time.format(new Date());
            current_time=std_time.parse(time_now);

            long diff_time = task_time.getTime() - current_time.getTime();
            long diffMinutes = diff_time / (60 * 1000) % 60;
            long diffHours = diff_time / (60 * 60 * 1000) % 24;
            int minutes = (int) diffMinutes;
            int hours = (int) diffHours;
            // hours and minutes carry the same sign from truncation, so the sum is the whole
            // signed number of minutes.
            time_left_minutes=hours*60+minutes;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time_left_minutes;
    }

    private void app_rate_dialog() {
        // "Rate_App" holds either the text of the never string, which turns the prompt off for
        // good, or the next prompt date as "dd/MM/yy".
        final SharedPreferences app_rate_prefer=getSharedPreferences("DayMan_Preferences",MODE_PRIVATE);
        AlertDialog.Builder rateapp=new AlertDialog.Builder(this);
        rateapp.setMessage(getString(R.string.rate_message));
        rateapp.setTitle(getString(R.string.app_name));
        rateapp.setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri =Uri.parse("market://details?id="+getApplicationContext().getPackageName());
                Intent in=new Intent(Intent.ACTION_VIEW,uri);
                try{
                    // The never value is written before the store page is opened. If no activity
                    // can handle the market URI, only the toast appears and the prompt still stays
                    // off.
                    SharedPreferences.Editor editor=app_rate_prefer.edit();
                    editor.putString("Rate_App",getString(R.string.never));
                    editor.commit();
                    startActivity(in);
                }
                catch (ActivityNotFoundException e){
                    Toast.makeText(getApplicationContext(),getString(R.string.playstore_error),Toast.LENGTH_LONG).show();
                }
            }
        });
        rateapp.setNegativeButton(getString(R.string.never), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences.Editor editor=app_rate_prefer.edit();
                editor.putString("Rate_App",getString(R.string.never));
                editor.commit();
                dialogInterface.dismiss();
            }
        });
        // Later just closes the dialog; the next date three days ahead was already stored when the
        // dialog was shown.
        rateapp.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        Calendar rate_cal=Calendar.getInstance();
        SimpleDateFormat std_date=new SimpleDateFormat("dd/MM/yy");
        String rate_date,curr_date;

        rate_cal.setTime(new Date());
        curr_date=std_date.format(rate_cal.getTime());

        // With no stored value, the fallback is today's date, so the first check shows the prompt.
        rate_date=app_rate_prefer.getString("Rate_App",curr_date);

        if(!rate_date.equals(getString(R.string.never))) {
            // The prompt shows once the stored date is today or past. Showing it on day D stores
            // D+3 as the next prompt date.
            Date rate_day=std_date.parse(rate_date,new ParsePosition(0));
            if(rate_day!=null&&!rate_day.after(rate_cal.getTime())){
                AlertDialog rate_app_dialogue = rateapp.create();
                rate_app_dialogue.show();
                rate_cal.add(Calendar.DAY_OF_MONTH,3);
                rate_date=std_date.format(rate_cal.getTime());
                SharedPreferences.Editor editor=app_rate_prefer.edit();
                editor.putString("Rate_App",rate_date);
                editor.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, and the save that follows still happens in this same
        // call.
        super.onBackPressed();
        Log.d("DayMan:CheckList",""+tdescp);
        // The fields read here were set by the last get_and_set_data.
        if(tdescp.contains("[]")||tdescp.contains("[*]")){
            // This condition checks the stored description, so it holds only when get_and_set_data
            // built the checklist lists.
            tdescp=get_descp(check_list_dem,check_list);
            Log.d("DayMan:CheckList","Updating CheckList..."+tdescp);
            // UpdateList reads the tdescp and tid fields when it runs, so it saves the text just
            // rebuilt here.
            new UpdateList().execute();
        }
        // finishAfterTransition exists only from API 21; older devices use finish.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        }else {
            finish();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        Calendar cal=Calendar.getInstance();
        // Today's date as a day number and short month name, stored as the activity's Time value.
        SimpleDateFormat disp_fmt=new SimpleDateFormat("dd MMM");
        String ddate_today=disp_fmt.format(cal.getTime());
        activity_val=new ContentValues();
        activity_val.put("Title",ttitle);
        activity_val.put("Time",ddate_today);

        // A TaskManager is built from the loaded row on every selection, even for home, share and
        // edit, which do not use it.
        TaskManager taskManager=new TaskManager(aid,tid,atime,adate,astatus,arepeat,getApplicationContext());

        int id = item.getItemId();
        if (id == android.R.id.home){
            // Same save as in onBackPressed, for the toolbar up button.
            if(tdescp.contains("[]")||tdescp.contains("[*]")){
                tdescp=get_descp(check_list_dem,check_list);
                Log.d("DayMan:CheckList","Updating CheckList..."+tdescp);
                new UpdateList().execute();
            }
            supportFinishAfterTransition();
        }
            else if (id == R.id.action_forward) {
            // The steps run in this order: TaskManager action, toast, close the screen, cancel the
            // alarm, record the activity, then log the analytics event.
            taskManager.action_forward();
            Toast.makeText(getApplicationContext(),getString(R.string.string_forward),Toast.LENGTH_SHORT).show();
            supportFinishAfterTransition();
            taskManager.alarm_cancel();
            taskManager.add_activity(getString(R.string.activity_task_forwarded), activity_val);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_forwarded");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        else if (id == R.id.action_done){
            // Only the exact value "No Repeat" goes to action_done. Any other repeat value is
            // forwarded and shows the forward toast, yet both paths record a completed activity
            // and event.
            if(arepeat.equals("No Repeat")){
                taskManager.action_done();
                Toast.makeText(getApplicationContext(),getString(R.string.string_done),Toast.LENGTH_SHORT).show();
                supportFinishAfterTransition();
            }
            else{
                taskManager.action_forward();
                Toast.makeText(getApplicationContext(),getString(R.string.string_forward),Toast.LENGTH_SHORT).show();
                supportFinishAfterTransition();
            }
            taskManager.alarm_cancel();
            taskManager.add_activity(getString(R.string.activity_task_completed), activity_val);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_completed");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        else if (id == R.id.action_dump) {
            // Dumping follows the same step order as forwarding, with its own activity string and
            // event name.
            taskManager.action_dump();
            Toast.makeText(getApplicationContext(),getString(R.string.string_dump),Toast.LENGTH_SHORT).show();
            supportFinishAfterTransition();
            taskManager.alarm_cancel();
            taskManager.add_activity(getString(R.string.activity_task_dumped), activity_val);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_dumped");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        else if (id == R.id.action_share) {
            // The query and message building run in the background, and the chooser opens in
            // onPostExecute.
            new TaskManagerShare().execute();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_shared");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        else if (id == R.id.action_edit) {
            // This screen stays open under the edit screen, and onResume reloads the row when the
            // user returns.
            Intent in=new Intent(this,EditTimeTaskActivity.class);
            in.putExtra("Edit_Task_Id",tid);
            in.putExtra("Edit_Time_Id",aid);
            startActivity(in);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_edited");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    /**
     * Re-reads the current row by aid off the main thread and returns an HTML message. If no row
     * matches, the message stays empty.
     */
    private class TaskManagerShare extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... voids) {
            String message="";
            SQLiteHelper db=new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbr=db.getReadableDatabase();
            SQLiteQueryBuilder queryBuilder=new SQLiteQueryBuilder();
            queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");
            Cursor cursor=queryBuilder.query(dbr,null,"Time_Id = ? ",new String[]{aid+""},null,null,null);
            if(cursor!=null){
                while (cursor.moveToNext()){
                    // tid, atime and adate are fields written from the background thread. They
                    // receive the same row's values that the screen already loaded.
                    tid=cursor.getInt(cursor.getColumnIndex("Task_Id"));
                    // These locals shadow the ttitle and tdescp fields, so sharing does not replace
                    // the loaded title or the checklist text that onBackPressed saves; their
                    // doubled quotes are turned back. tid, atime and adate get the values the
                    // screen loaded from the same row.
                    String ttitle=cursor.getString(cursor.getColumnIndex("Title")).replaceAll("''","'");
                    String tdescp=cursor.getString(cursor.getColumnIndex("Description")).replaceAll("''","'");
                    atime=cursor.getString(cursor.getColumnIndex("Time"));
                    adate=cursor.getString(cursor.getColumnIndex("Date"));

                    SimpleDateFormat std_date = new SimpleDateFormat ("dd/MM/yy");
                    SimpleDateFormat std_time =  new SimpleDateFormat("HH:mm");
                    SimpleDateFormat disp_date = new SimpleDateFormat ("dd MMM");
                    SimpleDateFormat disp_time =  new SimpleDateFormat("hh:mm a");

                    String disp_time_str="",disp_date_str="";
                    try {
                        // If either parse fails, the date and time parts stay empty in the
                        // message.
                        Date date=std_date.parse(adate);
                        Date time=std_time.parse(atime);
                        disp_date_str=disp_date.format(date);
                        disp_time_str=disp_time.format(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // User text is escaped before it is embedded in the HTML message
                    message="Hi, I want to share this task, <b>"+TextUtils.htmlEncode(String.valueOf(ttitle))+"</b>"+" with you! <br> Description: "+TextUtils.htmlEncode(String.valueOf(tdescp))+". <br> Its scheduled for "+disp_date_str+" at "+disp_time_str+".";
                }
                cursor.close();
            }
            dbr.close();db.close();
            return message;
        }

        @Override
        protected void onPostExecute(String message) {

            Intent share_task=new Intent(Intent.ACTION_SEND);
            share_task.setType("text/html");
            // The subject is plain text, so it uses the title field as is, without HTML encoding.
            share_task.putExtra(Intent.EXTRA_SUBJECT,"DayMan : Task shared with you, \""+ttitle+"\".");
            // Html.fromHtml turns the markup into styled text for the share body, with a closing
            // line that links to the app's store page.
            share_task.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(message+"<br> Via <a href=\"https://play.google.com/store/apps/details?id=com.alleviate.dayman\"> DayMan</a>."));
            startActivity(Intent.createChooser(share_task,"Share Task:"));
        }
    }

    /**
     * Saves the rebuilt checklist description for task tid. It runs only from the back and up
     * handlers, after tdescp has been rebuilt by get_descp.
     */
    private class UpdateList extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();
            ContentValues update_list = new ContentValues();
            update_list.put("Description", tdescp);
            // ContentValues binds the text as a value, so quotes in it need no escaping for this
            // update.
            dbw.update("Task", update_list, "Task_Id = ?", new String[]{tid + ""});
            dbw.close();
            db.close();
            return null;
        }
    }

}

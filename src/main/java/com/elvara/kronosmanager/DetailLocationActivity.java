/*
 * Shows one task tied to a place, loaded by the location id from the launching intent, and lets
 * the user tick its checklist, share it or delete it. get_and_set_data runs on create and on every
 * resume: it joins Task_Location with Task, fills the header, text or checklist, place, label and
 * priority stars, and leaves the task id and cleaned texts in fields. Ticking a box edits only
 * check_list_dem; leaving by back or up rebuilds tdescp through get_descp and saves it with
 * UpdateList. Deleting removes the geofence through the GoogleApiClient, which is connected
 * between onStart and onStop, then runs TaskManagerDelete and updates LocationFragment's shared
 * list.
 */
package com.elvara.kronosmanager;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvara.kronosmanager.data_model.LocationInfo;
import com.elvara.kronosmanager.fragments.LocationFragment;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.services.GeofenceService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailLocationActivity extends AppCompatActivity {

    /**
     * check_list holds the item texts and check_list_dem their markers, each at the same index as
     * its CheckBox in ltask_checklist; both stay null until a description with checklist markers
     * is loaded.
     */
    List<String> check_list;
    List<String> check_list_dem;
    TextView vtask_title, vtask_descp, vtask_place, vtask_address, vtask_status;
    ImageView priority_1, priority_2, priority_3, priority_4, priority_5, task_header;

    /**
     * These hold the texts of the last loaded row with doubled quotes collapsed; tdescp is also
     * the base text that get_descp rewrites before saving.
     */
    String ttitle, tdescp, tlabel;
    /**
     * tid starts as the intent extra but is replaced by the joined row's Task_Id; lid is the key
     * for every query here, and both default to 0 when the extra is absent.
     */
    int tid, lid;

    LinearLayout ltask_checklist;
    /**
     * Rebuilt on every menu selection with the title and today's date.
     */
    ContentValues activity_val;

    /**
     * Built in onCreate, connected in onStart and passed to removeGeofences in remove_geo_fence.
     */
    GoogleApiClient mGoogleApiClient;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_location);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_unit_id));
        // Load Ad Banner
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Only built here; onStart, which runs after onCreate, makes the connect call.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .build();

        // Fetching Incoming Intent
        Intent in = getIntent();

        // Only lid is used to load the row; tid is overwritten by get_and_set_data.
        tid = in.getIntExtra("Location_Task_Id", 0);
        lid = in.getIntExtra("Location_Place_Id", 0);

        vtask_title = (TextView) findViewById(R.id.task_title);
        vtask_descp = (TextView) findViewById(R.id.task_descp);
        vtask_place = (TextView) findViewById(R.id.task_place_name);
        vtask_address = (TextView) findViewById(R.id.task_place_add);
        vtask_status = (TextView) findViewById(R.id.task_status);
        task_header = (ImageView) findViewById(R.id.task_header);

        //For Checklist
        ltask_checklist = (LinearLayout) findViewById(R.id.check_add_layout);

        //For Priority
        priority_1 = (ImageView) findViewById(R.id.img_priority_1);
        priority_2 = (ImageView) findViewById(R.id.img_priority_2);
        priority_3 = (ImageView) findViewById(R.id.img_priority_3);
        priority_4 = (ImageView) findViewById(R.id.img_priority_4);
        priority_5 = (ImageView) findViewById(R.id.img_priority_5);

        // onResume runs right after onCreate, so on first start the data is loaded twice; the
        // second pass rebuilds the views.
        get_and_set_data();
    }

    @Override
    public void onResume(){

        super.onResume();
        get_and_set_data();
    }

    /**
     * Opens a new helper for each call and reads every row joined to lid; each row overwrites the
     * fields, views and listeners, so with several rows the last one is what stays on screen.
     * Cursor and database are closed before it returns.
     */
    private void get_and_set_data(){

        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Each Task_Location row is paired with the Task whose Task_Id equals its
        // Location_Task_Id.
        queryBuilder.setTables("Task_Location INNER JOIN Task ON Location_Task_Id = Task_Id");

        // A null projection returns the columns of both tables; lid is passed as a string
        // argument.
        final Cursor cursor = queryBuilder.query(dbr, null, "Location_Id = ? ", new String[]{lid+""}, null, null, null);

        if(cursor != null){
            while (cursor.moveToNext()){
                // Later updates and deletes use this tid, the task actually linked to the
                // location.
                tid = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                ttitle = cursor.getString(cursor.getColumnIndex("Title"));
                tdescp = cursor.getString(cursor.getColumnIndex("Description"));
                int tpriority = cursor.getInt(cursor.getColumnIndex("Priority"));

                String ttype = cursor.getString(cursor.getColumnIndex("Type"));
                tlabel = cursor.getString(cursor.getColumnIndex("Label"));
                lid = cursor.getInt(cursor.getColumnIndex("Location_Id"));
                String place_id = cursor.getString(cursor.getColumnIndex("Place_Id"));
                final String place_name = cursor.getString(cursor.getColumnIndex("Name"));
                final String place_address = cursor.getString(cursor.getColumnIndex("Address"));
                // Coordinates are read as text and parsed; a non-numeric value throws
                // NumberFormatException and a null one NullPointerException.
                final double place_latitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Latitude")));
                final double place_longitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Longitude")));

                // Priorities 5 to 2 get darker header shades with a white title; 1, 0 and any
                // other value get lighter shades with a black title. For example priority 3 gives
                // sky_blue with white text.
                if(tpriority == 5){

                    task_header.setBackgroundResource(R.color.harsh_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(tpriority == 4){

                    task_header.setBackgroundResource(R.color.dark_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(tpriority == 3){

                    task_header.setBackgroundResource(R.color.sky_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(tpriority == 2){

                    task_header.setBackgroundResource(R.color.calm_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(tpriority == 1){

                    task_header.setBackgroundResource(R.color.light_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                }
                else if(tpriority == 0){

                    task_header.setBackgroundResource(R.color.tint_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));

                }else{

                    task_header.setBackgroundResource(R.color.nano_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                }

                // Each pair of single quotes becomes one, so "Bob''s list" shows as "Bob's list".
                ttitle = ttitle.replaceAll("''","'");
                tdescp = tdescp.replaceAll("''","'");
                tlabel = tlabel.replaceAll("''","'");

                vtask_title.setText(ttitle);

                //Description:
                if(tdescp.contains("[]") || tdescp.contains("[*]")){

                    // Needed because this runs again on each resume; without it old boxes would
                    // remain and child indices would no longer match the list indices.
                    ltask_checklist.removeAllViews();
                    vtask_descp.setVisibility(View.INVISIBLE);
                    ltask_checklist.setVisibility(View.VISIBLE);

                    // Show saved checklist...

                    //RegEx For example :[] sweep [] floor [] clean plates
                    Pattern pat = Pattern.compile("(\\[\\]|\\[\\*\\])([^\\[\\]\\[\\*\\]]*)");
                    // Group 1 is the marker, [] (open) or [*] (ticked). Group 2 is the text after
                    // it, up to the next '[', ']' or '*'. For "[] sweep [*] floor" this yields
                    // ("[]", " sweep ") and ("[*]", " floor"), with spaces kept. Text before the
                    // first marker, and anything after a '*' inside an item, is not shown; tdescp
                    // keeps it. Newlines are read as spaces, so one item may span lines.
                    Matcher mat      = pat.matcher(tdescp.replace("\n"," "));
                    // New lists per load, so their indices restart at 0 in step with the freshly
                    // added boxes.
                    check_list      = new LinkedList<>();
                    check_list_dem  = new LinkedList<>();

                    String item, item_dem;

                    while (mat.find()) {

                        item_dem = mat.group(1);
                        item = mat.group(2);

                        check_list_dem.add(item_dem);
                        check_list.add(item);

                        // create a new CheckBox for a checklist item...
                        CheckBox checkBox = new CheckBox(this);

                        checkBox.setText(item);
                        // item_dem is exactly "[]" or "[*]", so this sets the box to ticked only
                        // for the latter.
                        if(item_dem.contains("[*]")){

                            checkBox.setChecked(true);
                        }
                        else{

                            checkBox.setChecked(false);
                        }

                        checkBox.setTextSize(18);

                        // The listener is attached after setChecked, so setting the initial state
                        // does not rewrite a marker.
                        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                // The item is found by the box's place in the layout, which is its
                                // index in both lists, so items with identical text stay apart.
                                int pos = ltask_checklist.indexOfChild(buttonView);
                                Log.d("DayMan:Checked ", " - "+pos+" > "+check_list_dem.get(pos));

                                if(isChecked){

                                    // Only the in-memory marker changes here. The database is
                                    // updated later from this marker list by get_descp.
                                    check_list_dem.set(pos, check_list_dem.get(pos).replace("[]", "[*]"));
                                }else{

                                    check_list_dem.set(pos, check_list_dem.get(pos).replace("[*]", "[]"));
                                }
                                Log.d("DayMan:Checked ", " - "+pos+" > "+check_list_dem.get(pos));
                            }
                        });

                        // add the CheckBox to the LinearLayout
                        ltask_checklist.addView(checkBox);
                    }
                }
                else {

                    // INVISIBLE keeps the layout's space; boxes from an earlier load stay in it,
                    // hidden.
                    ltask_checklist.setVisibility(View.INVISIBLE);
                    vtask_descp.setVisibility(View.VISIBLE);
                    vtask_descp.setText(tdescp);
                }

                // Place name and address are plain columns of the joined row.
                vtask_place.setText(place_name);
                vtask_address.setText(place_address);
                vtask_status.setText(tlabel);

                // The listener captures this row's final coordinates and replaces any listener set
                // by an earlier load.
                vtask_place.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        // With no active connection, getActiveNetworkInfo returns null and the tap
                        // does nothing.
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            // If network available, open the place in Google Maps

                            Uri gmmIntentUri = Uri.parse("geo:"+place_latitude+","+place_longitude);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // The intent is limited to that one maps package instead of any app
                            // that handles geo URIs.
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);

                        }
                    }
                });

                // Priority n marks the first n stars as selected and the rest grey; 0 and values
                // outside 0 to 5 leave all grey. Priority 3 gives three selected and two grey
                // stars.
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
                        break;
                }
            }
            // Closed only after all rows have been drawn.
            cursor.close();
        }
        dbr.close();
        db.close();
    }

    /** Get Checklist from the merged list ~check_list_dem & ~check_list **/
    private String get_descp(List<String> check_list_dem, List<String> check_list){

        // Puts the markers back into tdescp in order, so item text and any prose around the items
        // stay as they were. For "Home:\n[] sweep [] floor" and ["[*]","[]"] the result is
        // "Home:\n[*] sweep [] floor".
        StringBuffer task_descp_str = new StringBuffer();

        // The list's markers are consumed in order, one for each marker found in tdescp.
        Iterator<String> it_dem = check_list_dem.iterator();
        Matcher mat = Pattern.compile("\\[\\]|\\[\\*\\]").matcher(tdescp);
        // Stops when either runs out; unreplaced markers and trailing text are copied unchanged by
        // appendTail.
        while(it_dem.hasNext() && mat.find()) {

            // quoteReplacement makes the marker text go in literally, rather than being read for
            // group references.
            mat.appendReplacement(task_descp_str, Matcher.quoteReplacement(it_dem.next()));
        }
        mat.appendTail(task_descp_str);

        return task_descp_str.toString();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        // TODO: Check if updating then stop exit or vice versa if states changed....
        if(tdescp.contains("[]") || tdescp.contains("[*]")){

            // This guard also keeps get_descp from receiving the null lists left by a plain
            // description. tdescp holds the text as loaded here, with quotes collapsed.
            tdescp = get_descp(check_list_dem, check_list);

            Log.d("DayMan:CheckList", "Updating CheckList..." + tdescp);
            // UpdateList reads the fields tdescp and tid when it runs on its background thread.
            new UpdateList().execute();
        }

        // On API 21 and later this plays the return transition before closing; older versions
        // simply finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    /**
     * connect is asynchronous, so the client may not be connected yet when a menu item is tapped.
     */
    @Override
    public void onStart() {

        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        // Disconnects only a client that is connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail_location, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The date is formatted as day and short month in the default locale, for example "05
        // Mar".
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat disp_fmt = new SimpleDateFormat("dd MMM");

        String ddate_today = disp_fmt.format(cal.getTime());

        activity_val = new ContentValues();
        activity_val.put("Title", ttitle);
        activity_val.put("Time", ddate_today);

        int id = item.getItemId();
        // The up button saves the checklist the same way as back, then
        // supportFinishAfterTransition picks the transition by API level.
        if (id == android.R.id.home){

            // TODO: Check if updating then stop exit or vice versa if states changed....
            if(tdescp.contains("[]")  || tdescp.contains("[*]")){

                tdescp = get_descp(check_list_dem, check_list);

                new UpdateList().execute();
            }
            supportFinishAfterTransition();
        }
        else if (id == R.id.action_delete_location) {

            // remove_geo_fence also finishes the activity; the toast uses the application context,
            // so it still shows afterwards.
            remove_geo_fence(tid, lid);

            // Track Task Deleted Event
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_deleted");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Toast.makeText(getApplicationContext(), getString(R.string.string_task_delete), Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.action_share) {

            // The share message is built off the main thread and sent from onPostExecute.
            new TaskManagerShare().execute();

            // Track Action Share Sent Event
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_shared");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        // Every item, known or not, is reported as handled.
        return true;
    }

    /**
     * Writes the rebuilt description to the Task row of tid, off the main thread.
     */
    private class UpdateList extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {

            // Save the updated checklist to the task description
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            final SQLiteDatabase dbw = db.getWritableDatabase();

            ContentValues update_list = new ContentValues();
            update_list.put("Description", tdescp);

            // If no row has this Task_Id, nothing is changed.
            dbw.update(  "Task", update_list,
                    "Task_Id = ?",
                    new String[]{tid+""}
            );
            dbw.close();
            db.close();
            return null;
        }
    }

    /**
     * Queries the database again instead of using the fields; the message comes from the last
     * joined row, or stays empty when no row matches.
     */
    public class TaskManagerShare extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            String message = "";
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbr = db.getReadableDatabase();

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("Task_Location INNER JOIN Task ON Location_Task_Id = Task_Id");

            final Cursor cursor = queryBuilder.query(dbr, null, "Location_Id = ? ", new String[]{lid+""}, null, null, null);

            if(cursor != null){
                while (cursor.moveToNext()){

                    // These locals shadow the fields, so the screen's title and checklist text
                    // are untouched; their doubled quotes are turned back for the message.
                    String ttitle = cursor.getString(cursor.getColumnIndex("Title")).replaceAll("''","'");
                    String tdescp = cursor.getString(cursor.getColumnIndex("Description")).replaceAll("''","'");

                    String place_name = cursor.getString(cursor.getColumnIndex("Name"));
                    String place_address = cursor.getString(cursor.getColumnIndex("Address"));

                    // The message uses <b> and <br> because onPostExecute passes it through
                    // Html.fromHtml.
                    message = "Hi, I want to share this task, <b>" +ttitle+ "</b> with you!"
                            + " <br> Description: " +tdescp+ "."
                            + " <br> Its scheduled at " +place_name+", "+place_address+ ".";
                }
                cursor.close();
            }
            dbr.close();
            db.close();
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            // Runs on the main thread; the subject uses the field ttitle from the last load, not
            // the row read here.
            Intent share_task = new Intent(Intent.ACTION_SEND);
            share_task.setType("text/html");
            share_task.putExtra(Intent.EXTRA_SUBJECT, "DayMan : Task shared with you, \""+ttitle+"\".");
            share_task.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
                    message +
                            "<br> Via <a href=\"https://play.google.com/store/apps/details?id=com.alleviate.dayman\"> DayMan</a>."));
            // createChooser shows the app picker each time.
            startActivity(Intent.createChooser(share_task, "Share Task:"));
        }
    }

    /** Geofence and Service */
    private void remove_geo_fence(int tid, int lid){

        // Intent equality ignores extras, so the target service and request code tid are what make
        // this PendingIntent equal to an earlier one; removeGeofences drops every geofence tied to
        // an equal PendingIntent.
        Intent geo_intent = new Intent(getApplicationContext(), GeofenceService.class);
        geo_intent.putExtra("Geo_Task_Id", tid);
        geo_intent.putExtra("Geo_Location_Id", lid);

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with these.
        PendingIntent geo_pending_intent = PendingIntent.getService(getApplicationContext(), tid, geo_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        LocationServices.GeofencingApi
                .removeGeofences(
                        mGoogleApiClient,
                        geo_pending_intent
                );

        // The delete runs in the background; the list update below does not wait for it.
        new TaskManagerDelete().execute();

        // The entry is found by LocationInfo's equals; this object carries the ids, with empty and
        // zero values elsewhere.
        LocationInfo li = new LocationInfo(tid, "", 0, "", lid, "", "", "", 0.0, 0.0);

        final int position = LocationFragment.task_list.indexOf(li);

        // position is an int, so remove(int) deletes by index; notifyItemRemoved at that index
        // lets the adapter drop just that row.
        LocationFragment.task_list.remove(position);
        LocationFragment.rv_adapter.notifyItemRemoved(position);
        finish();
    }

    /**
     * Deletes every Task_Location row of the task, not only lid, then the Task row itself, both
     * keyed by tid.
     */
    public class TaskManagerDelete extends AsyncTask<Void, Void, int[]> {

        @Override
        protected int[] doInBackground(Void... params) {

            SQLiteHelper db = new SQLiteHelper(getApplicationContext());

            SQLiteDatabase dbw = db.getWritableDatabase();

            //Deleting Location
            dbw.delete(
                    "Task_Location",
                    "Location_Task_Id = ? ",
                    new String[]{tid+""}
            );

            // Deleting Task
            dbw.delete(
                    "Task",
                    "Task_Id = ? ",
                    new String[]{tid+""}
            );
            dbw.close();
            db.close();
            // The empty array is returned, and no onPostExecute is defined to use it.
            return new int[0];
        }
    }
}

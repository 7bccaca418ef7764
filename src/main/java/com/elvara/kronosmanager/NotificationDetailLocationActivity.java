/*
 * Shows one task tied to a place, found through the location id passed in the starting intent, and
 * lets the user tick checklist items or delete the task. get_and_set_data runs on create and on
 * every resume, reading the joined Task_Location and Task rows and rebuilding the header, stars,
 * place text and checklist. Checkbox changes edit the markers in check_list_dem; on back or Up,
 * get_descp writes them into tdescp and UpdateList saves it on a background thread. Delete drops
 * the geofence through the GoogleApiClient connected in onStart, removes the database rows in
 * TaskManagerDelete, removes the entry from LocationFragment's static list and adapter, and
 * finishes. The fields tid, lid and tdescp are shared between the UI thread and both background
 * tasks.
 */
package com.elvara.kronosmanager;

import android.app.PendingIntent;
import android.content.ContentValues;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class NotificationDetailLocationActivity extends AppCompatActivity {

    ImageView task_header;
    TextView vtask_title;
    TextView vtask_place;
    TextView vtask_address;
    TextView vtask_status;
    TextView vtask_descp;
    LinearLayout ltask_checklist;
    ContentValues activity_val;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; remove_geo_fence passes
     * it to the geofencing API.
     */
    GoogleApiClient mGoogleApiClient;
    ImageView priority_1, priority_2, priority_3, priority_4, priority_5;
    /**
     * Both ids start from intent extras and are then overwritten with the values of the loaded
     * row; tid is later the key for the update, the delete and the PendingIntent request code.
     */
    int tid;
    int lid;
    String ttitle;
    String tlabel;
    String tdescp;
    /**
     * Item texts in display order, parallel to check_list_dem and to the checkbox children of
     * ltask_checklist; get_descp reads only the marker list.
     */
    List<String> check_list;
    /**
     * One "[]" or "[*]" per item; the checkbox listener flips these entries in place.
     */
    List<String> check_list_dem;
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

        // location api
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .build();

        // retrieving task details
        Intent in = getIntent();
        // A missing extra gives 0, so the query would then look for location id 0.
        tid = in.getIntExtra("Notify_Geo_Task_Id", 0);
        lid = in.getIntExtra("Notify_Geo_Location_Id", 0);

        // connecting xml and java
        vtask_title = (TextView) findViewById(R.id.task_title);
        vtask_descp = (TextView) findViewById(R.id.task_descp);
        vtask_place = (TextView) findViewById(R.id.task_place_name);
        vtask_address = (TextView) findViewById(R.id.task_place_add);
        vtask_status = (TextView) findViewById(R.id.task_status);
        task_header = (ImageView) findViewById(R.id.task_header);
        ltask_checklist = (LinearLayout) findViewById(R.id.check_add_layout);
        priority_1 = (ImageView) findViewById(R.id.img_priority_1);
        priority_2 = (ImageView) findViewById(R.id.img_priority_2);
        priority_3 = (ImageView) findViewById(R.id.img_priority_3);
        priority_4 = (ImageView) findViewById(R.id.img_priority_4);
        priority_5 = (ImageView) findViewById(R.id.img_priority_5);

        get_and_set_data();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate as well, so the first start loads twice; any ticks not yet saved are
        // replaced by what the database holds.
        get_and_set_data();
    }

    private void get_and_set_data() {
        // database related variables
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Joins each location to its task so one row carries both the task fields and the place
        // fields.
        queryBuilder.setTables("Task_Location INNER JOIN Task ON Location_Task_Id = Task_Id");
        // Only rows of the location lid are fetched; the id is passed as a bound string argument.
        Cursor cursor = queryBuilder.query(dbr, null, "Location_Id = ? ", new String[]{lid + ""}, null, null, null);
        if(cursor != null) {
            // Every matching row rewrites the same views and fields, so with several rows the last
            // one wins.
            while (cursor.moveToNext()) {
                tid = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                ttitle = cursor.getString(cursor.getColumnIndex("Title"));
                tdescp = cursor.getString(cursor.getColumnIndex("Description"));
                int tpriority = cursor.getInt(cursor.getColumnIndex("Priority"));
                cursor.getString(cursor.getColumnIndex("Type"));
                tlabel = cursor.getString(cursor.getColumnIndex("Label"));
                lid = cursor.getInt(cursor.getColumnIndex("Location_Id"));
                cursor.getString(cursor.getColumnIndex("Place_Id"));
                final String place_name = cursor.getString(cursor.getColumnIndex("Name"));
                final String place_address = cursor.getString(cursor.getColumnIndex("Address"));
                // Coordinates are stored as text and parsed here; a value that is not a number
                // throws NumberFormatException.
                final double place_latitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Latitude")));
                final double place_longitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Longitude")));

                // setting theme color
                if(tpriority == 5) {
                    task_header.setBackgroundResource(R.color.harsh_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(tpriority == 4) {
                    task_header.setBackgroundResource(R.color.dark_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(tpriority == 3) {
                    task_header.setBackgroundResource(R.color.sky_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(tpriority == 2) {
                    task_header.setBackgroundResource(R.color.calm_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.white));
                }
                else if(tpriority == 1) {
                    task_header.setBackgroundResource(R.color.light_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                }
                else if(tpriority == 0) {
                    task_header.setBackgroundResource(R.color.tint_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                }
                else {
                    task_header.setBackgroundResource(R.color.nano_blue);
                    vtask_title.setTextColor(getResources().getColor(R.color.black));
                }

                // setting vital information
                ttitle = ttitle.replaceAll("''", "'");
                tdescp = tdescp.replaceAll("''", "'");
                tlabel = tlabel.replaceAll("''", "'");

                // setting data
                vtask_title.setText(ttitle);
                // check for checklist
                if(tdescp.contains("[]") || tdescp.contains("[*]")) {
                    // Clearing first keeps a reload on resume from appending a second set of boxes
                    // and keeps child indexes equal to list indexes.
                    ltask_checklist.removeAllViews();
                    vtask_descp.setVisibility(View.INVISIBLE);
                    ltask_checklist.setVisibility(View.VISIBLE);
                    // Line breaks are read as spaces, so items are single-line; tdescp itself keeps
                    // them for the save.
                    // Group 1 is the marker and group 2 is the text up to the next '[', ']' or
                    // '*'. For example, "[] milk [*] eggs" gives ("[]", " milk ") and ("[*]", "
                    // eggs"). Item text therefore cannot hold those characters.
                    Pattern pat = Pattern.compile("(\\[\\]|\\[\\*\\])([^\\[\\]\\[\\*\\]]*)");
                    Matcher mat = pat.matcher(tdescp.replace("\n", " "));
                    // Fresh lists each load, so their indexes start at zero together with the
                    // freshly added boxes.
                    check_list = new LinkedList<>();
                    check_list_dem = new LinkedList<>();
                    while(mat.find()) {
                        String item_dem = mat.group(1);
                        String item = mat.group(2);
                        check_list_dem.add(item_dem);
                        check_list.add(item);

                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText(item);

                        // The initial state is set before the listener is attached, so it does not
                        // change the marker list.
                        if(item_dem.contains("[*]")) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }

                        checkBox.setTextSize(18);
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                                // The position is the box's place in the layout, which is its
                                // index in both lists, so items with identical text stay apart.
                                int pos = ltask_checklist.indexOfChild(buttonView);
                                Log.d("DayMan:Checked ", " - " + pos + " > " + check_list_dem.get(pos));
                                if(isChecked) {
                                    // Replacing "[]" with "[*]" ticks the item; on an entry that
                                    // is already "[*]" the replace finds nothing and leaves it
                                    // unchanged.
                                    check_list_dem.set(pos, check_list_dem.get(pos).replace("[]","[*]"));
                                } else {
                                    check_list_dem.set(pos, check_list_dem.get(pos).replace("[*]","[]"));
                                }
                                Log.d("DayMan:Checked ", " - " + pos + " > " + check_list_dem.get(pos));
                            }
                        });

                        // Boxes are added in match order, which is what makes indexOfChild line up
                        // with the list positions.
                        ltask_checklist.addView(checkBox);
                    }
                } else {
                    // Plain descriptions hide the checklist; check_list and check_list_dem keep
                    // whatever an earlier load left in them.
                    ltask_checklist.setVisibility(View.INVISIBLE);
                    vtask_descp.setVisibility(View.VISIBLE);
                    vtask_descp.setText(tdescp);
                }
                vtask_place.setText(place_name);
                vtask_address.setText(place_address);
                vtask_status.setText(tlabel);

                // The listener captures this row's coordinates as final locals; without an active
                // connection the click does nothing.
                vtask_place.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        if(activeNetworkInfo!=null && activeNetworkInfo.isConnected()) {
                            // Latitude 12.5 and longitude 77.25 give the URI "geo:12.5,77.25".
                            Uri gmmIntentUri = Uri.parse("geo:"+place_latitude+","+place_longitude);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        }
                    }
                });

                // setting priority
                switch (tpriority) {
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
        dbr.close();
        db.close();
    }

    /**
     * Puts the markers back into tdescp in order, so item text and the text around the items stay
     * as they were. "Buy:\n[] milk [*] eggs" with ["[*]","[*]"] gives "Buy:\n[*] milk [*] eggs".
     */
    private String get_descp(List<String> check_list_dem, List<String> check_list) {
        // appendReplacement copies the text before each marker and then the next saved marker;
        // quoteReplacement makes the marker a literal so brackets or a "$" are not read as group
        // references.
        StringBuffer task_descp_str = new StringBuffer();
        Iterator<String> it_dem = check_list_dem.iterator();
        Matcher mat = Pattern.compile("\\[\\]|\\[\\*\\]").matcher(tdescp);
        // Stops when either the markers or the list run out, so with ["[*]"] and "[] a [] b" the
        // result is "[*] a [] b", the tail kept by appendTail. The markers are found in the same
        // order as the item pattern in get_and_set_data found them.
        while(it_dem.hasNext() && mat.find()) {
            mat.appendReplacement(task_descp_str, Matcher.quoteReplacement(it_dem.next()));
        }
        mat.appendTail(task_descp_str);
        return task_descp_str.toString();
    }

    @Override
    public void onBackPressed() {
        // The save below still works after super.onBackPressed because it reads only fields this
        // instance holds.
        super.onBackPressed();
        if(tdescp.contains("[]") || tdescp.contains("[*]")) {
            // tdescp is rebuilt before the task starts because UpdateList reads the field when it
            // runs.
            tdescp = get_descp(check_list_dem, check_list);
            new UpdateList().execute();
        }
        // finishAfterTransition exists only from Lollipop on; older devices use finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Connection is asynchronous; the client must be connected before remove_geo_fence can use
        // it.
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
        mGoogleApiClient.disconnect();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Built on every selection, Up included; the date is formatted as a two-digit day followed
        // by the short month name.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat disp_fmt = new SimpleDateFormat("dd MMM");
        String ddate_today = disp_fmt.format(cal.getTime());
        activity_val = new ContentValues();
        activity_val.put("Title", ttitle);
        activity_val.put("Time", ddate_today);

        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Same save as onBackPressed; supportFinishAfterTransition does its own version check.
            if(tdescp.contains("[]") || tdescp.contains("[*]")) {
                tdescp = get_descp(check_list_dem, check_list);
                new UpdateList().execute();
            }
            supportFinishAfterTransition();
        } else if (id == R.id.action_delete_location) {
            // remove_geo_fence already calls finish, so the analytics event is logged while the
            // activity is finishing.
            remove_geo_fence(tid, lid);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "task_deleted");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "task_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        // Returns true for every item, so items not matched above are consumed as well.
        return true;
    }

    private void remove_geo_fence(int tid, int lid) {
        Intent geo_intent = new Intent(getApplicationContext(), GeofenceService.class);
        geo_intent.putExtra("Geo_Task_Id", tid);
        geo_intent.putExtra("Geo_Location_Id", lid);
        // removeGeofences drops fences registered with an equal PendingIntent; PendingIntent
        // equality ignores extras, so the service target and the request code tid are what
        // identify it, and FLAG_UPDATE_CURRENT only refreshes the extras.
        final PendingIntent geo_pending_intent = PendingIntent.getService(getApplicationContext(), tid, geo_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, geo_pending_intent);

        // The delete runs in the background and is not awaited; finish below is called straight
        // after it starts.
        new TaskManagerDelete().execute();

        // Only tid and lid carry real values, so the entry is found only if LocationInfo equality
        // rests on those ids. The list is null when the app was not open, and a row not listed is
        // left alone, because remove(-1) throws.
        int position = LocationFragment.task_list != null ? LocationFragment.task_list.indexOf(new LocationInfo(tid, "", 0, "", lid, "", "", "", 0.0, 0.0)) : -1;
        if (position != -1) {
            LocationFragment.task_list.remove(position);
            LocationFragment.rv_adapter.notifyItemRemoved(position);
        }

        finish();
    }

    /**
     * Deletes the task tid together with its location rows; the returned empty array is not read.
     */
    public class TaskManagerDelete extends AsyncTask<Void, Void, int []> {
        @Override
        protected int [] doInBackground(Void... voids) {

            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();

            // Removes every location row of the task, not only lid, before the task row itself.
            dbw.delete("Task_Location", "Location_Task_Id = ? ", new String[] {tid + ""});
            dbw.delete("Task", "Task_Id = ? ", new String[] {tid + ""});

            dbw.close();
            db.close();

            return new int[0];
        }
    }

    /**
     * Saves the rebuilt checklist text of task tid on a background thread.
     */
    private class UpdateList extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // database related variables
            SQLiteHelper db = new SQLiteHelper(getApplicationContext());
            SQLiteDatabase dbw = db.getWritableDatabase();
            ContentValues update_list = new ContentValues();
            // Read when the task runs, not when it was created; ContentValues binds the value, so
            // quotes need no doubling here.
            update_list.put("Description", tdescp);

            // Matches one row by Task_Id; if the task was deleted meanwhile, nothing is updated.
            dbw.update("Task", update_list, "Task_Id = ?", new String[] {""+tid});

            dbw.close();
            db.close();

            return null;
        }
    }
}

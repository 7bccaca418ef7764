/*
 * Hosts the main screen: a navigation drawer, an options menu and one fragment container that
 * shows one task view at a time. Before each switch, the code counts the matching rows in the
 * local database. A count of zero shows the empty-state ZeroFragment; otherwise the list fragment
 * for that view is shown. The static selected_tab remembers the current view so onResume can
 * rebuild it, for example after returning from task creation. A banner ad loads in the background,
 * and once it has loaded the floating add button is raised above it.
 */
package com.elvara.kronosmanager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvara.kronosmanager.fragments.ActivityFragment;
import com.elvara.kronosmanager.fragments.DashboardFragment;
import com.elvara.kronosmanager.fragments.DumpFragment;
import com.elvara.kronosmanager.fragments.ForwardFragment;
import com.elvara.kronosmanager.fragments.LocationFragment;
import com.elvara.kronosmanager.fragments.OrganizerFragment;
import com.elvara.kronosmanager.fragments.ZeroFragment;
import com.elvara.kronosmanager.helper.SQLiteHelper;

public class DashboardActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so it outlives any one instance of this activity. It holds a navigation item id that
     * set_fragments accepts, such as nav_dashboard or nav_location, and is written by every view
     * switch.
     */
    static int selected_tab;
    /**
     * A pair of options-menu actions that swap between the time-based and location-based views;
     * the code shows one and hides the other. They are assigned in onCreateOptionsMenu, so they
     * stay null until the menu has been built.
     */
    private MenuItem remind_places, remind_time;
    private MenuItem debug_item;
    FloatingActionButton fab;
    AdView mAdView;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_unit_id));

        // Gets the ad view defined in layout/activity_dashboard.xml.
        mAdView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);

        // The listener captures this same params object and changes it in place, which is why it
        // is final and read before the ad can load.
        final ViewGroup.MarginLayoutParams fab_margin = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();

        // Lift the FAB above the 50dp banner once an ad is shown.
        Resources r = getApplicationContext().getResources();
        int bannar_ad_height = 50;
        // Converts 50dp to pixels for the current screen density. For example, at density 2.0 this
        // gives 100px, and with an existing bottom margin of 32px, bottom_px becomes 132.
        final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannar_ad_height, r.getDisplayMetrics());
        final int bottom_px = px + fab_margin.bottomMargin;

        // Set an AdListener.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Code to be executed when an ad finishes loading.
                fab_margin.setMargins(fab_margin.leftMargin, fab_margin.topMargin, fab_margin.rightMargin, bottom_px);
                // bottom_px is computed once in onCreate, so if onAdLoaded fires again, the margin
                // is set to the same value rather than growing with each load.
                fab.setLayoutParams(fab_margin);
            }
        });

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPref.getString("input_type", "Text Input");

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent create_task = new Intent(DashboardActivity.this, CreateTaskActivity.class);
                startActivity(create_task);
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Marks the dashboard entry as checked to match the fragment that reload_dashboard shows
        // next.
        navigationView.setCheckedItem(R.id.nav_dashboard);

        reload_dashboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the last chosen view each time the activity returns to the foreground, so the
        // counts and the choice of empty state reflect tasks changed elsewhere. On first start,
        // this repeats the query that reload_dashboard just ran.
        set_fragments(selected_tab);
        mAdView.resume();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Leaving through back resets the shared static view to the dashboard.
            selected_tab = R.id.nav_dashboard;
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        remind_places = menu.findItem(R.id.action_task_location);
        remind_time = menu.findItem(R.id.action_task_time);
        // The screen starts in the time-based dashboard view, so the action that switches to it is
        // hidden; the debug action is hidden as well.
        remind_time.setVisible(false);
        debug_item = menu.findItem(R.id.action_debug);
        debug_item.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // A named preference file, separate from the default preferences read in onCreate. The
        // sort choices below use commit(), which writes synchronously, so the new value is stored
        // before reload_dashboard rebuilds the list.
        SharedPreferences sharedPreferences = getSharedPreferences("DayMan_Preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The database is opened for every menu item, whichever branch runs, and is closed after
        // the branch chain.
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Intent in;


        if (id == R.id.action_settings) {

            in = new Intent(this, SettingsActivity.class);
            startActivity(in);

        } else if (id == R.id.action_debug) {

            Intent debug_in = new Intent(this, DebugActivity.class);
            startActivity(debug_in);
            Toast.makeText(getApplicationContext(), "Remember for Developer access only, You are using a testing version...May the Force be with you! (y)", Toast.LENGTH_LONG).show();

        } else if (id == R.id.sort_time_left) {

            editor.putString("Task_Sort", "Task_Sort_Time_Left");
            editor.commit();
            reload_dashboard();
            mFirebaseAnalytics.setUserProperty("task_sort", "Task_Sort_Time_Left");

        } else if (id == R.id.sort_priority) {

            editor.putString("Task_Sort", "Task_Sort_Priority");
            editor.commit();
            reload_dashboard();
            mFirebaseAnalytics.setUserProperty("task_sort", "Task_Sort_Priority");

        } else if (id == R.id.action_about) {

            in = new Intent(this, AboutActivity.class);
            startActivity(in);

        } else if (id == R.id.action_task_location) {

            // Counts every location row joined to its task, with no status filter; zero rows
            // selects the empty-state fragment.
            queryBuilder.setTables("Task_Location INNER JOIN Task ON Location_Task_Id = Task_Id");

            Cursor cursor = queryBuilder.query(dbr, null, null, null, null, null, null);
            int task_count = cursor.getCount();
            cursor.close();

            Fragment fragment;
            if (task_count == 0) fragment = new ZeroFragment();
            else fragment = new LocationFragment();

            if (fragment != null) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, fragment);
                ft.commit();
            }

            // Swaps the pair so the menu now offers the way back to the time-based view, and
            // records the location view for onResume.
            remind_places.setVisible(false);
            remind_time.setVisible(true);
            selected_tab = R.id.nav_location;

        } else if (id == R.id.action_task_time) {

            queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");

            // This is the same pending-task count as the dashboard view, so this branch picks the
            // same fragment that reload_dashboard would.
            Cursor cursor = queryBuilder.query(dbr, null, "Status = ? ", new String[]{"Pending"}, null, null, null);
            int task_count = cursor.getCount();
            cursor.close();

            Fragment fragment;
            if (task_count == 0) fragment = new ZeroFragment();
            else fragment = new DashboardFragment();

            if (fragment != null) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, fragment);
                ft.commit();
            }

            remind_time.setVisible(false);
            remind_places.setVisible(true);
            selected_tab = R.id.nav_dashboard;

        } else if (id == R.id.action_rate) {

            Uri uri = Uri.parse("market://details?id=" + getPackageName());

            in = new Intent(Intent.ACTION_VIEW, uri);
            // Same store redirect as the rating bar on the about screen: a missing store app gives
            // a toast instead of a crash, and the event is logged either way.
            try {
                startActivity(in);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "Google Play Store not found.", Toast.LENGTH_LONG).show();
            }
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "app_rated");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "admin_event");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } else if (id == R.id.action_help) {

            Intent help_in = new Intent(this, HelpActivity.class);
            startActivity(help_in);
        }

        // Each branch has already closed its cursor; the database handle and the helper are closed
        // here for every item.
        dbr.close();
        db.close();

        // Returns the superclass result for every item, handled above or not.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the dashboard view by counting tasks with Status "Pending" that have a Task_Time row.
     * Zero gives ZeroFragment and any other count gives DashboardFragment. It also sets the
     * toolbar title and stores nav_dashboard in selected_tab.
     */
    private void reload_dashboard() {
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");

        Cursor cursor = queryBuilder.query(dbr, null, "Status = ? ", new String[]{"Pending"}, null, null, null);
        int task_count = cursor.getCount();
        cursor.close();
        // The count has already been copied into an int, so the database can be closed before the
        // fragment work starts.
        dbr.close();
        db.close();

        Fragment fragment;
        if (task_count == 0) fragment = new ZeroFragment();
        else fragment = new DashboardFragment();

        selected_tab = R.id.nav_dashboard;

        if (fragment != null) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.dashboard));
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every drawer choice resets the menu pair to offer the location view and shows the add
        // button; set_fragments hides the button again for the activity log.
        remind_places.setVisible(true);
        remind_time.setVisible(false);
        fab.setVisibility(View.VISIBLE);

        // set_fragments both swaps the fragment and returns the title, so the toolbar text follows
        // the view that was chosen.
        String title = set_fragments(id);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Maps a navigation item id to a fragment and a title. Each branch counts the rows for its
     * view, uses ZeroFragment at zero, and stores the id in selected_tab. An id with no branch
     * leaves fragment null, so the container keeps its current fragment and the dashboard title is
     * returned.
     */
    private String set_fragments(int id) {
        Fragment fragment = null;
        int task_count = 0;
        String title = getString(R.string.dashboard);

        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        if (id == R.id.nav_dashboard) {

            queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");

            Cursor cursor = queryBuilder.query(dbr, null, "Status = ? ", new String[]{"Pending"}, null, null, null);
            task_count = cursor.getCount();
            cursor.close();

            if (task_count == 0) fragment = new ZeroFragment();
            else fragment = new DashboardFragment();
            title = getString(R.string.dashboard);
            selected_tab = R.id.nav_dashboard;

        } else if (id == R.id.nav_coming_up) {

            queryBuilder.setTables("Task_Time INNER JOIN Task ON Task_Time.Time_Task_Id = Task.Task_Id");

            // Coming-up view: the same join as the dashboard, but it counts tasks whose status is
            // "Forward".
            Cursor cursor = queryBuilder.query(dbr, null, "Status = ? ", new String[]{"Forward"}, null, null, null);
            task_count = cursor.getCount();
            cursor.close();

            if (task_count == 0) fragment = new ZeroFragment();
            else fragment = new ForwardFragment();
            title = getString(R.string.coming_up);
            selected_tab = R.id.nav_coming_up;

        } else if (id == R.id.nav_dump_bin) {

            queryBuilder.setTables("Task_Time INNER JOIN Task ON Task_Time.Time_Task_Id = Task.Task_Id");

            // Dump bin view: counts tasks with status "Dumped" that have a time row.
            Cursor cursor = queryBuilder.query(dbr, null, "Status = ? ", new String[]{"Dumped"}, null, null, null);
            task_count = cursor.getCount();
            cursor.close();

            if (task_count == 0) fragment = new ZeroFragment();
            else fragment = new DumpFragment();
            title = getString(R.string.dump_bin);
            selected_tab = R.id.nav_dump_bin;
        } else if (id == R.id.nav_label) {

            queryBuilder.setTables("Task_Time INNER JOIN Task ON Task_Time.Time_Task_Id = Task.Task_Id");

            // Labels view: counts every task whose status is anything other than "Dumped", for
            // example both "Pending" and "Forward" tasks.
            Cursor cursor = queryBuilder.query(dbr, null, "Status <> ? ", new String[]{"Dumped"}, null, null, null);
            task_count = cursor.getCount();
            cursor.close();

            if (task_count == 0) fragment = new ZeroFragment();
            else fragment = new OrganizerFragment();
            title = getString(R.string.labels);
            selected_tab = R.id.nav_label;

        } else if (id == R.id.nav_activity) {

            // The activity log has no join and counts Task_Activity rows directly; the descending
            // order does not change the count.
            Cursor cursor = dbr.query("Task_Activity", null, null, null, null, null, "Activity_Id DESC");
            task_count = cursor.getCount();
            cursor.close();
            if (task_count == 0) fragment = new ZeroFragment();
            else fragment = new ActivityFragment();
            title = getString(R.string.activity);
            selected_tab = R.id.nav_activity;
            // Only this view hides the add button, and the next drawer choice makes it visible
            // again.
            fab.setVisibility(View.INVISIBLE);

        } else if (id == R.id.nav_location) {

            queryBuilder.setTables("Task_Location INNER JOIN Task ON Location_Task_Id = Task_Id");

            Cursor cursor = queryBuilder.query(dbr, null, null, null, null, null, null);
            task_count = cursor.getCount();
            cursor.close();
            if (task_count == 0) fragment = new ZeroFragment();
            else fragment = new LocationFragment();
            // The location view reuses the dashboard title rather than a title of its own.
            title = getString(R.string.dashboard);
            selected_tab = R.id.nav_location;

        }


        // fragment is null only for an id that no branch matched, and then the current fragment
        // stays.
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        }
        dbr.close();
        db.close();
        return title;
    }

}

package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvara.kronosmanager.fragments.ZeroFragment;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard's other lists: Coming up, the dump bin, the labels and the location tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<DashboardActivity> controller;

    @Before
    public void setUp() {
        // TaskManager writes on AsyncTasks: run them in place, their onPostExecute on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void comingUpListsForwardedTasksByDate() {
        add_task("Next year", "Home", "10:00", date(400), "Forward");
        int[] soon = add_task("Soon", "Home", "10:00", date(2), "Forward");
        add_task("Next month", "Home", "10:00", date(35), "Forward");
        add_task("Today", "Home", "10:00", date(0), "Pending");
        DashboardActivity activity = start();

        RecyclerView rv = open(activity, R.id.nav_coming_up, R.id.forward_task_view);
        assertEquals("Coming Up", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Soon", "Next month", "Next year"), titles(rv));

        row(rv, 0).findViewById(R.id.task_info).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailForwardActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(soon[0], opened.getIntExtra("Task_Id", -1));
        assertEquals(soon[1], opened.getIntExtra("Time_Id", -1));
    }

    @Test
    public void dumpBinBringsATaskBackForToday() {
        add_task("Kept", "Home", "10:00", date(-1), "Dumped");
        int[] back = add_task("Back", "Home", "23:59", date(-2), "Dumped");
        add_stats(0);
        DashboardActivity activity = start();

        RecyclerView rv = open(activity, R.id.nav_dump_bin, R.id.forward_task_view);
        assertEquals(Arrays.asList("Kept", "Back"), titles(rv));
        row_action(rv, 1, R.id.img_schedule_now);

        assertEquals(Arrays.asList(date(0), "Pending", "Active"), time_row(back[1]));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(back[1], shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()
                .getIntExtra("Alarm_Id", -1));
        assertEquals(1, today_stats());
        assertEquals(Arrays.asList("Back|Task scheduled for today"), activities());
        assertEquals(Arrays.asList("Kept"), titles(rv));
    }

    @Test
    public void deletingTheLastTaskOfAListShowsZeroFragmentOnReturn() {
        int[] task = add_task("Gone", "Home", "10:00", date(-1), "Dumped");
        DashboardActivity activity = start();

        RecyclerView rv = open(activity, R.id.nav_dump_bin, R.id.forward_task_view);
        row_action(rv, 0, R.id.img_delete);

        assertEquals(0, count("Task", "Task_Id = ?", task[0]));
        assertEquals(0, count("Task_Time", "Time_Task_Id = ?", task[0]));
        assertEquals(Arrays.asList("Gone|Task deleted"), activities());
        assertEquals(0, rv.getAdapter().getItemCount());

        // Another screen comes and goes: the dump bin is rebuilt from the database.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ZeroFragment);
    }

    @Test
    public void labelsShowATabPerLabelInUseAndListItsTasks() {
        context.getSharedPreferences("Task Label Set", Context.MODE_PRIVATE).edit()
                .putStringSet("Task Labels", new HashSet<>(Arrays.asList("Work", "Home", "Old"))).commit();
        add_task("Report", "Work", "10:00", date(0), "Pending");
        add_task("Review", "Work", "11:00", date(3), "Forward");
        add_task("Thrown", "Work", "12:00", date(-1), "Dumped");
        add_task("Dishes", "Home", "18:00", date(0), "Pending");
        add_task("Ancient", "Old", "18:00", date(-9), "Dumped");
        DashboardActivity activity = start();

        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_label));
        idle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) labels.add(tabs.getTabAt(i).getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("Work", "Home")), new HashSet<>(labels));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        pager.setCurrentItem(labels.indexOf("Work"));
        idle();
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        RecyclerView rv = (RecyclerView) page.getView().findViewById(R.id.label_task_view);
        assertEquals(new HashSet<>(Arrays.asList("Report", "Review")), new HashSet<>(titles(rv)));
    }

    @Test
    public void locationTasksListFromTheToolbar() {
        int[] shop = add_location_task("Buy milk", "Corner shop");
        add_location_task("Post parcel", "Post office");
        DashboardActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_task_location);
        idle();
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.location_task_view);
        assertEquals(Arrays.asList("Buy milk", "Post parcel"), titles(rv));
        assertEquals("Corner shop", ((TextView) row(rv, 0).findViewById(R.id.task_place)).getText().toString());

        row(rv, 0).findViewById(R.id.task_info).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailLocationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(shop[0], opened.getIntExtra("Location_Task_Id", -1));
        assertEquals(shop[1], opened.getIntExtra("Location_Place_Id", -1));
    }

    // ---------------------------------------------------------------- helpers

    private static String date(int days_from_today) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days_from_today);
        return new SimpleDateFormat("dd/MM/yy").format(cal.getTime());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DashboardActivity start() {
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Picks a drawer item and returns the list it shows. */
    private RecyclerView open(DashboardActivity activity, int nav_item, int list) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(nav_item));
        idle();
        return (RecyclerView) activity.findViewById(list);
    }

    /** Writes a Task and its Task_Time row as the time task form does; returns {Task_Id, Time_Id}. */
    private int[] add_task(String title, String label, String time, String date, String status) {
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();
        ContentValues task_val = new ContentValues();
        task_val.put("Title", title);
        task_val.put("Description", "");
        task_val.put("Type", "Time");
        task_val.put("Priority", 1);
        task_val.put("Label", label);
        long tid = dbw.insert("Task", null, task_val);
        ContentValues time_val = new ContentValues();
        time_val.put("Time_Task_Id", (int) tid);
        time_val.put("Time", time);
        time_val.put("Date", date);
        time_val.put("Repeat", "No Repeat");
        time_val.put("Alarm_Status", status.equals("Dumped") ? "Inactive" : "Active");
        time_val.put("Status", status);
        long aid = dbw.insert("Task_Time", null, time_val);
        db.close();
        return new int[]{(int) tid, (int) aid};
    }

    /** Writes a Task and its Task_Location row as the location task form does; returns {Task_Id, Location_Id}. */
    private int[] add_location_task(String title, String place) {
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();
        ContentValues task_val = new ContentValues();
        task_val.put("Title", title);
        task_val.put("Description", "");
        task_val.put("Type", "Location");
        task_val.put("Priority", 2);
        task_val.put("Label", "Personal");
        long tid = dbw.insert("Task", null, task_val);
        ContentValues place_val = new ContentValues();
        place_val.put("Location_Task_Id", tid);
        place_val.put("Place_Id", "place-" + tid);
        place_val.put("Name", place);
        place_val.put("Address", place + ", High Street");
        place_val.put("Latitude", "51.5" + tid);
        place_val.put("Longitude", "-0.12" + tid);
        place_val.put("Geo_Status", "Active");
        long lid = dbw.insert("Task_Location", null, place_val);
        db.close();
        return new int[]{(int) tid, (int) lid};
    }

    /** Today's Task_Stats row, as the daily alarm writes it. */
    private void add_stats(int task_today) {
        SQLiteHelper db = new SQLiteHelper(context);
        ContentValues stats_val = new ContentValues();
        stats_val.put("Month_Date", Calendar.getInstance().get(Calendar.DATE));
        stats_val.put("Task_Today", task_today);
        stats_val.put("Task_Done_Today", 0);
        db.getWritableDatabase().insert("Task_Stats", null, stats_val);
        db.close();
    }

    private View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(rv, i).findViewById(R.id.task_title)).getText().toString());
        return titles;
    }

    /** Long-presses a row to show its actions, then taps one. */
    private void row_action(RecyclerView rv, int position, int action) {
        View row = row(rv, position);
        row.findViewById(R.id.task_info).performLongClick();
        row.findViewById(action).performClick();
        idle();
    }

    private int count(String table, String where, int id) {
        SQLiteHelper db = new SQLiteHelper(context);
        Cursor cur = db.getReadableDatabase().query(table, null, where, new String[]{id + ""}, null, null, null);
        int n = cur.getCount();
        cur.close();
        db.close();
        return n;
    }

    private List<String> time_row(int aid) {
        SQLiteHelper db = new SQLiteHelper(context);
        Cursor cur = db.getReadableDatabase().query("Task_Time", new String[]{"Date", "Status", "Alarm_Status"},
                "Time_Id = ?", new String[]{aid + ""}, null, null, null);
        cur.moveToFirst();
        List<String> row = Arrays.asList(cur.getString(0), cur.getString(1), cur.getString(2));
        cur.close();
        db.close();
        return row;
    }

    private int today_stats() {
        SQLiteHelper db = new SQLiteHelper(context);
        Cursor cur = db.getReadableDatabase().query("Task_Stats", new String[]{"Task_Today"},
                "Month_Date = ?", new String[]{Calendar.getInstance().get(Calendar.DATE) + ""}, null, null, null);
        cur.moveToFirst();
        int n = cur.getInt(0);
        cur.close();
        db.close();
        return n;
    }

    private List<String> activities() {
        SQLiteHelper db = new SQLiteHelper(context);
        Cursor cur = db.getReadableDatabase().query("Task_Activity", new String[]{"Title", "Detail"},
                null, null, null, null, "Activity_Id");
        List<String> rows = new ArrayList<>();
        while (cur.moveToNext()) rows.add(cur.getString(0) + "|" + cur.getString(1));
        cur.close();
        db.close();
        return rows;
    }
}

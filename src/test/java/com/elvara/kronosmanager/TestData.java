/*
 * Gives the app's Robolectric tests shared helpers for dates, the main looper, the database, the
 * device's location and the dashboard screen. Each database helper opens its own SQLiteHelper on
 * the test application, writes or reads, and closes it before returning, so rows are stored before
 * the app's own code reads them. The device helpers set location state through Robolectric
 * shadows. The screen helpers drive DashboardActivity and idle the main looper after each step, so
 * work the app posts has run before a test checks the result.
 */
package com.elvara.kronosmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvara.kronosmanager.alarms.TaskManager;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.google.android.gms.location.LocationServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: dates, the main looper, rows written and read as the app writes them, the
 * device's place, and the dashboard's lists.
 */
class TestData {

    /**
     * Coordinates in decimal degrees, the form Location.setLatitude and setLongitude take.
     */
    static final double LATITUDE = 12.9716, LONGITUDE = 77.5946;

    /**
     * Calendar.add rolls over months and years, so day(-1) on the first of a month gives the last
     * day of the month before; the time of day stays at now.
     */
    static Calendar day(int days_from_today) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days_from_today);
        return cal;
    }

    /**
     * Two-digit day, month and year separated by slashes, the form the Date column of Task_Time is
     * written in here; a new formatter is made each call in the default time zone.
     */
    static String date(int days_from_today) {
        return new SimpleDateFormat("dd/MM/yy").format(day(days_from_today).getTime());
    }

    /**
     * Runs the tasks queued on the main looper that are due now, so work the app posts finishes
     * before the caller goes on.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------ rows written

    private static long task_row(SQLiteDatabase dbw, String title, String descp, String type, int priority, String label) {
        // Callers set Type to "Time" or "Location"; insert gives the new row id, or -1 if the
        // insert fails.
        ContentValues task_val = new ContentValues();
        task_val.put("Title", title);
        task_val.put("Description", descp);
        task_val.put("Type", type);
        task_val.put("Priority", priority);
        task_val.put("Label", label);
        return dbw.insert("Task", null, task_val);
    }

    /** Writes a Task and its Task_Time row as the time task form does; returns {Task_Id, Time_Id}. */
    static int[] time_task(String title, String descp, int priority, String label, String time, String date,
                           String repeat, String status, String alarm_status) {
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase dbw = db.getWritableDatabase();
        long tid = task_row(dbw, title, descp, "Time", priority, label);
        ContentValues time_val = new ContentValues();
        // The row id is narrowed to int, as are both ids returned below.
        time_val.put("Time_Task_Id", (int) tid);
        time_val.put("Time", time);
        time_val.put("Date", date);
        time_val.put("Repeat", repeat);
        time_val.put("Alarm_Status", alarm_status);
        time_val.put("Status", status);
        // A failed insert puts -1 in that slot of the returned pair.
        long aid = dbw.insert("Task_Time", null, time_val);
        db.close();
        return new int[]{(int) tid, (int) aid};
    }

    /** Adds another Weekly time row to a task, as the weekday form writes them; returns its Time_Id. */
    static int add_time(int tid, String date) {
        ContentValues time_val = new ContentValues();
        time_val.put("Time_Task_Id", tid);
        // Only the date varies: each added row is at 15:00, Forward and Active.
        time_val.put("Time", "15:00");
        time_val.put("Date", date);
        time_val.put("Repeat", "Weekly");
        time_val.put("Status", "Forward");
        time_val.put("Alarm_Status", "Active");
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        int aid = (int) db.getWritableDatabase().insert("Task_Time", null, time_val);
        db.close();
        return aid;
    }

    /** Writes a Task and its Task_Location row as the location task form does; returns {Task_Id, Location_Id}. */
    static int[] location_task(String title, String descp, int priority, String label, String name, String address,
                               double latitude, double longitude) {
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase dbw = db.getWritableDatabase();
        long tid = task_row(dbw, title, descp, "Location", priority, label);
        ContentValues place_val = new ContentValues();
        // Stored as a long here, unlike the int cast in time_task.
        place_val.put("Location_Task_Id", tid);
        // A place id unique per task, e.g. task id 7 gives "place-7".
        place_val.put("Place_Id", "place-" + tid);
        place_val.put("Name", name);
        place_val.put("Address", address);
        // Coordinates are stored as text, e.g. 12.9716 becomes "12.9716".
        place_val.put("Latitude", "" + latitude);
        place_val.put("Longitude", "" + longitude);
        place_val.put("Geo_Status", "Active");
        long lid = dbw.insert("Task_Location", null, place_val);
        db.close();
        return new int[]{(int) tid, (int) lid};
    }

    /** Arms a task's alarm as the app does for a task pending today. */
    static void arm(int aid, int tid, String time, String repeat) {
        // The same aid, time and today's date go to both the constructor and set_alarm.
        new TaskManager(aid, tid, time, date(0), "Pending", repeat, RuntimeEnvironment.getApplication())
                .set_alarm(aid, time, date(0));
    }

    /** Today's Task_Stats row, as the midnight alarm writes it. */
    static void add_stats(int task_today) {
        // The day of the month is used as Month_Date, with no tasks done yet.
        add_stats(Calendar.getInstance().get(Calendar.DATE), task_today, 0);
    }

    static void add_stats(int month_date, int task_today, int task_done) {
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        ContentValues stats_val = new ContentValues();
        stats_val.put("Month_Date", month_date);
        stats_val.put("Task_Today", task_today);
        stats_val.put("Task_Done_Today", task_done);
        db.getWritableDatabase().insert("Task_Stats", null, stats_val);
        db.close();
    }

    static void add_activity(String title, String detail, String time) {
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        values.put("Title", title);
        values.put("Detail", detail);
        values.put("Time", time);
        db.getWritableDatabase().insert("Task_Activity", null, values);
        db.close();
    }

    // ------------------------------------------------------------ rows read

    static int count(String table) {
        // A null selection and null arguments count every row of the table.
        return count(table, null, (String[]) null);
    }

    static int count(String table, String where, int id) {
        // The id becomes the single bound argument, so where must hold exactly one "?".
        return count(table, where, new String[]{id + ""});
    }

    private static int count(String table, String where, String[] args) {
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        // The row count comes from the cursor over all columns of the matching rows.
        Cursor cur = db.getReadableDatabase().query(table, null, where, args, null, null, null);
        int n = cur.getCount();
        cur.close();
        db.close();
        return n;
    }

    /** Date, Status and Alarm_Status of a Task_Time row, or null when it is gone. */
    static List<String> time_row(int aid) {
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        Cursor cur = db.getReadableDatabase().query("Task_Time", new String[]{"Date", "Status", "Alarm_Status"},
                "Time_Id = ?", new String[]{aid + ""}, null, null, null);
        // Only the first matching row is read; null when no row has that id, e.g. after the app
        // deleted it.
        List<String> row = cur.moveToFirst() ? Arrays.asList(cur.getString(0), cur.getString(1), cur.getString(2)) : null;
        cur.close();
        db.close();
        return row;
    }

    /** Today's {Task_Today, Task_Done_Today}. */
    static List<Integer> today_stats() {
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        Cursor cur = db.getReadableDatabase().query("Task_Stats", new String[]{"Task_Today", "Task_Done_Today"},
                "Month_Date = ?", new String[]{Calendar.getInstance().get(Calendar.DATE) + ""}, null, null, null);
        // A row for today's day of the month must exist; with none, the cursor stays before the
        // first row and reading it fails. With several, the first is read.
        cur.moveToFirst();
        List<Integer> row = Arrays.asList(cur.getInt(0), cur.getInt(1));
        cur.close();
        db.close();
        return row;
    }

    /** "Title|Detail" of every Task_Activity row, oldest first. */
    static List<String> activities() {
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        Cursor cur = db.getReadableDatabase().query("Task_Activity", new String[]{"Title", "Detail"},
                null, null, null, null, "Activity_Id");
        List<String> rows = new ArrayList<>();
        while (cur.moveToNext()) rows.add(cur.getString(0) + "|" + cur.getString(1));
        cur.close();
        db.close();
        return rows;
    }

    // ------------------------------------------------------------ the device

    /** The location permission granted and location on. */
    static void location_on() {
        Application context = RuntimeEnvironment.getApplication();
        // Only the fine location permission is granted.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the GPS provider is turned on; other providers are left as they were.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Location on, and the device's last fix. */
    static void give_location(double latitude, double longitude) {
        location_on();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix becomes the last known GPS location; no update is delivered to listeners.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The geofences the Play services stand-in holds (its only record of them), by request id. */
    static Map<String, ?> fences() {
        // Reads a private field named "fences" from the GeofencingApi object by reflection and
        // casts it without a check.
        return ReflectionHelpers.getField(LocationServices.GeofencingApi, "fences");
    }

    /** The screen a tap on the notification opens: the last intent of its back stack. */
    static Intent tapped(Notification notification) {
        // The intents the PendingIntent was built from; the last one is the top of the back stack,
        // the screen shown. An empty array would fail at index -1.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    // ------------------------------------------------------------ screens

    static String text(Activity screen, int id) {
        // The view must exist and be a TextView, else this throws.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static ActivityController<DashboardActivity> start_dashboard() {
        // setup takes the activity through create, start, resume and visible; idling then runs
        // what those steps posted, such as loading lists.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        idle();
        return controller;
    }

    /** Picks a drawer item and returns the list it shows. */
    static RecyclerView open(DashboardActivity activity, int nav_item, int list) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Calls the activity's listener directly with the menu item instead of tapping the drawer.
        activity.onNavigationItemSelected(nav.getMenu().findItem(nav_item));
        idle();
        // Looked up after idling, so the list that the selection shows is the one found.
        return (RecyclerView) activity.findViewById(list);
    }

    static View row(RecyclerView rv, int position) {
        // A holder exists only for positions laid out on screen; for others this gives null and
        // throws.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        // Every adapter position must be laid out, since each row's task_title is read.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(rv, i).findViewById(R.id.task_title)).getText().toString());
        return titles;
    }

    /** Long-presses a row to show its actions, then taps one. */
    static void row_action(RecyclerView rv, int position, int action) {
        View row = row(rv, position);
        // The long press on task_info shows the row's actions; the action must then be a view
        // inside that row.
        row.findViewById(R.id.task_info).performLongClick();
        row.findViewById(action).performClick();
        idle();
    }
}

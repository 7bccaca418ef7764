/*
 * Drives CreateTaskActivity under Robolectric through its views, dialogs and save FAB, then checks
 * the results: rows read back through SQLiteHelper, alarms and started services recorded by
 * shadows, today's stats, the activity log and the saved label set. Background writes run inline
 * through the AsyncTask executor installed in setUp, except in save_and_close, which holds them
 * until the screen is torn down. Helpers at the bottom open the form, pick dialog rows, save, and
 * read single values from queries.
 */
package com.elvara.kronosmanager;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.services.GeofenceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.elvara.kronosmanager.TestData.activities;
import static com.elvara.kronosmanager.TestData.add_stats;
import static com.elvara.kronosmanager.TestData.date;
import static com.elvara.kronosmanager.TestData.give_location;
import static com.elvara.kronosmanager.TestData.idle;
import static com.elvara.kronosmanager.TestData.location_on;
import static com.elvara.kronosmanager.TestData.start_dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating a task from the dashboard's FAB: the time form, the location form, and the mistakes
 * the forms turn away.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskTest {

    /**
     * Every query helper and system service lookup goes through this application context, so rows
     * and alarms the activity wrote are seen by the checks.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Compared below with dates formatted as dd/MM/yy, so it is in the form the Date column
     * stores.
     */
    private final String today = date(0);

    @Before
    public void setUp() {
        // The forms write on AsyncTasks: run them in place, their onPostExecute on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void timeTaskFromTheDashboardFab() {
        // Seeds the stats that the save updates; the check further down expects Task_Today to read
        // 1 for today's day of the month.
        add_stats(0);
        ActivityController<DashboardActivity> dashboard = start_dashboard();
        dashboard.get().findViewById(R.id.fab).performClick();
        // The FAB's recorded Intent is reused to build the form, so the form is opened with the
        // same Intent the dashboard sends.
        Intent create = shadowOf(dashboard.get()).getNextStartedActivity();
        // The dashboard is paused and stopped as it would be behind the new screen, so restarting
        // it later replays its return path.
        dashboard.pause().stop();
        CreateTaskActivity activity = Robolectric.buildActivity(CreateTaskActivity.class, create).setup().get();
        idle();

        ((EditText) activity.findViewById(R.id.task_title)).setText("Water plants");
        ((EditText) activity.findViewById(R.id.task_description)).setText("Balcony");
        activity.findViewById(R.id.task_sched_date_pick).performClick();
        pick_from_list_dialog(0); // Today
        activity.findViewById(R.id.task_sched_time_pick).performClick();
        TimePickerDialog time_dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 8:30 is stored as "8:30", without a leading zero on the hour, which the Task_Time query
        // below depends on.
        time_dialog.updateTime(8, 30);
        time_dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.task_sched_repeat).performClick();
        pick_from_list_dialog(1); // Daily
        activity.findViewById(R.id.img_priority_5).performClick();
        ((TextView) activity.findViewById(R.id.task_label)).setText("home");
        save(activity);

        assertTrue(activity.isFinishing());
        // The label typed as "home" must be stored as "Home"; if not, the query finds no row and
        // single_int fails its one-row check.
        int tid = single_int("SELECT Task_Id FROM Task WHERE Title = ? AND Description = ? AND Type = ? AND Priority = ? AND Label = ?",
                "Water plants", "Balcony", "Time", "5", "Home");
        // tid + "" turns the id into the string argument that rawQuery takes.
        int aid = single_int("SELECT Time_Id FROM Task_Time WHERE Time_Task_Id = ? AND Time = ? AND Date = ? AND Repeat = ? AND Status = ? AND Alarm_Status = ?",
                tid + "", "8:30", today, "Daily", "Pending", "Active");

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The alarm's PendingIntent uses the Task_Time id as its request code, which ties each
        // alarm to one time row.
        assertEquals(aid, shadowOf(alarm.operation).getRequestCode());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(aid, fired.getIntExtra("Alarm_Id", -1));

        // Month_Date is matched with the day of the month, for example "17" on the 17th.
        assertEquals(1, single_int("SELECT Task_Today FROM Task_Stats WHERE Month_Date = ?", Calendar.getInstance().get(Calendar.DATE) + ""));
        assertEquals(Collections.singletonList("Water plants|Task created"), activities());
        assertTrue(labels().contains("Home"));

        // Back on the dashboard, the new task is listed.
        dashboard.restart().resume();
        // restart().resume() replays onRestart, onStart and onResume; idle lets any reload posted
        // there finish before the list is read.
        idle();
        RecyclerView list = (RecyclerView) dashboard.get().findViewById(R.id.dashboard_task_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Water plants", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.task_title)).getText().toString());
    }

    @Test
    public void selectedWeekdaysWriteOneWeeklyRowPerDayAndOnlyTodayIsArmed() {
        add_stats(0);
        CreateTaskActivity activity = start();
        int today_index = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Adding 3 and wrapping at 7 always gives a different weekday, for example index 5
        // (Friday) gives 1 (Monday).
        int other_index = (today_index + 3) % 7;

        ((EditText) activity.findViewById(R.id.task_title)).setText("Gym");
        activity.findViewById(R.id.task_sched_date_pick).performClick();
        pick_from_list_dialog(1); // Tomorrow: each weekly row keeps its own day
        activity.findViewById(R.id.task_sched_repeat).performClick();
        // Row 4 of the repeat list opens the weekday chooser used just below.
        pick_from_list_dialog(4); // Selected weekdays
        AlertDialog weekdays = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick ticks the rows for today and for the other day in the multi-choice
        // list.
        weekdays.getListView().performItemClick(null, today_index, today_index);
        weekdays.getListView().performItemClick(null, other_index, other_index);
        weekdays.getButton(Dialog.BUTTON_POSITIVE).performClick();
        save(activity);

        int tid = single_int("SELECT Task_Id FROM Task WHERE Title = ?", "Gym");
        Calendar other_day = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves the date within the current week, so other_date can lie before
        // today; its row is still expected with that date and the status Forward.
        other_day.set(Calendar.DAY_OF_WEEK, other_index + 1);
        String other_date = new SimpleDateFormat("dd/MM/yy").format(other_day.getTime());
        // ORDER BY Status DESC puts "Pending" before "Forward", which fixes the order the two rows
        // are compared in.
        assertEquals(Arrays.asList(today + "|Weekly|Pending", other_date + "|Weekly|Forward"),
                strings("SELECT Date || '|' || Repeat || '|' || Status FROM Task_Time WHERE Time_Task_Id = ? ORDER BY Status DESC", tid + ""));
        // Only one row carries today's date, because other_index always differs from today_index.
        int today_aid = single_int("SELECT Time_Id FROM Task_Time WHERE Date = ?", today);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        // Only today's row is armed; the other weekday's Forward row gets no alarm.
        assertEquals(1, alarms.size());
        assertEquals(today_aid, shadowOf(alarms.get(0).operation).getRequestCode());
        assertEquals(today, new SimpleDateFormat("dd/MM/yy").format(alarms.get(0).triggerAtTime));
        assertEquals(1, single_int("SELECT Task_Today FROM Task_Stats WHERE Month_Date = ?", Calendar.getInstance().get(Calendar.DATE) + ""));
        assertEquals(Collections.singletonList("Gym|Task created"), activities());
    }

    @Test
    public void locationTaskTakesTheDetectedPlaceAndSetsItsGeofence() {
        // Sets a fix at these coordinates; the form later offers it as the detected place.
        give_location(48.8584, 2.2945);
        CreateTaskActivity activity = start();

        // The menu item switches the form to a location task; idle lets the location work posted
        // by the switch fill the place list.
        shadowOf(activity).clickMenuItem(R.id.action_task_location);
        idle();
        ((EditText) activity.findViewById(R.id.task_title)).setText("Buy bread");
        ((TextView) activity.findViewById(R.id.task_label)).setText("ERRANDS");
        activity.findViewById(R.id.task_sched_place_pick).performClick();
        pick_from_list_dialog(0); // the detected place; the picker entry follows it
        save(activity);

        assertTrue(activity.isFinishing());
        int tid = single_int("SELECT Task_Id FROM Task WHERE Title = ? AND Type = ? AND Label = ?", "Buy bread", "Location", "Errands");
        // Name holds the coordinates joined by ", ", while Latitude and Longitude are separate
        // values matched as strings.
        int lid = single_int("SELECT Location_Id FROM Task_Location WHERE Location_Task_Id = ? AND Name = ? AND Latitude = ? AND Longitude = ? AND Geo_Status = ?",
                tid + "", "48.8584, 2.2945", "48.8584", "2.2945", "Active");

        // The device stands inside the new fence, so it reports the entry to GeofenceService at once.
        Intent entered = shadowOf(context).getNextStartedService();
        assertEquals(GeofenceService.class.getName(), entered.getComponent().getClassName());
        // The service Intent carries the task id and the location id as separate extras.
        assertEquals(tid, entered.getIntExtra("Geo_Task_Id", -1));
        assertEquals(lid, entered.getIntExtra("Geo_Location_Id", -1));
        assertEquals(Collections.singletonList("Buy bread|Task created"), activities());
    }

    @Test
    public void tasksSavedAsTheScreenClosesStillGetTheirAlarmAndFence() {
        // A controller rather than start() is used because save_and_close needs it to destroy the
        // activity.
        ActivityController<CreateTaskActivity> time_form = controller();
        ((EditText) time_form.get().findViewById(R.id.task_title)).setText("Call mum");
        time_form.get().findViewById(R.id.task_sched_date_pick).performClick();
        pick_from_list_dialog(0); // Today
        time_form.get().findViewById(R.id.task_sched_repeat).performClick();
        pick_from_list_dialog(1); // Daily
        save_and_close(time_form);
        int aid = single_int("SELECT Time_Id FROM Task_Time WHERE Date = ?", today);
        // The alarm's request code still matches the time row, even though the writes ran after
        // the activity was destroyed.
        assertEquals(aid, shadowOf(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getRequestCode());

        give_location(48.8584, 2.2945);
        ActivityController<CreateTaskActivity> place_form = controller();
        shadowOf(place_form.get()).clickMenuItem(R.id.action_task_location);
        idle();
        ((EditText) place_form.get().findViewById(R.id.task_title)).setText("Post letter");
        save_and_close(place_form);
        assertTrue(place_form.get().isFinishing());
        int tid = single_int("SELECT Task_Id FROM Task WHERE Title = ?", "Post letter");
        // The geofence entry reaching GeofenceService shows that the fence was set after the form
        // had closed.
        assertEquals(tid, shadowOf(context).getNextStartedService().getIntExtra("Geo_Task_Id", -1));
        // The log keeps the order of the two saves.
        assertEquals(Arrays.asList("Call mum|Task created", "Post letter|Task created"), activities());
    }

    @Test
    public void placeListStartsOverOnEachConnectAndKeepsTheChosenPlace() {
        give_location(48.8584, 2.2945);
        ActivityController<CreateTaskActivity> form = controller();
        CreateTaskActivity activity = form.get();
        shadowOf(activity).clickMenuItem(R.id.action_task_location);
        idle();
        activity.findViewById(R.id.task_sched_place_pick).performClick();
        pick_from_list_dialog(0);
        // The dialog's list is kept so its count can be read again after each reconnect.
        ListView places = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);

        // Back from the settings with no fix, then elsewhere: each time the client connects again.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Playing pause, stop, restart and resume makes the screen connect again, as after a
        // return from the settings.
        form.pause().stop().restart().resume();
        idle();
        // The list is rebuilt on each connect rather than added to: 1 entry with no fix, then 2
        // with the new fix.
        assertEquals(1, places.getCount()); // the picker entry alone
        give_location(51.5007, -0.1246);
        form.pause().stop().restart().resume();
        idle();
        assertEquals(2, places.getCount());

        ((EditText) activity.findViewById(R.id.task_title)).setText("Tower");
        save(activity);
        // Called for its one-row assertion: the saved place is the one picked before the
        // reconnects, not the later fix.
        single_int("SELECT Location_Id FROM Task_Location WHERE Latitude = ?", "48.8584");
    }

    @Test
    public void locationFormAsksForThePermissionAndGetsTheAnswerThroughTheScreen() {
        CreateTaskActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_task_location);
        idle();
        // The form asks with request code 20; the same code is passed back to the result handler
        // below.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granted, the form closes the screen (it builds its client only when created).
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The handler is called directly, as the system would call it once the permission dialog
        // is answered.
        activity.onRequestPermissionsResult(20, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formsTurnAwayAnEmptyTitleAPastOneOffTimeAndAMissingPlace() throws InterruptedException {
        // No time of today is past during its first minute: wait it out.
        Calendar now = Calendar.getInstance();
        // At 00:00 a time of 0:00 today is not yet past, so the test sleeps into the next minute;
        // at 00:00:20 it sleeps 61000 − 20000 = 41000 ms, until 00:01:01.
        if (now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) == 0)
            Thread.sleep(61000 - now.get(Calendar.SECOND) * 1000);

        CreateTaskActivity activity = start();
        // Saving an empty form meets the title check first.
        save(activity);
        assertEquals("Task's title cannot be empty...!", snackbar_text(activity));

        ((EditText) activity.findViewById(R.id.task_title)).setText("Too late");
        activity.findViewById(R.id.task_sched_date_pick).performClick();
        pick_from_list_dialog(0); // Today
        activity.findViewById(R.id.task_sched_time_pick).performClick();
        TimePickerDialog time_dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Once the first minute of the day is over, 0:00 today is in the past.
        time_dialog.updateTime(0, 0);
        time_dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        save(activity);
        assertEquals("Your task's deadline already passed...!", snackbar_text(activity));

        // Location is on but the device has no fix yet: no place is detected.
        location_on();
        shadowOf(activity).clickMenuItem(R.id.action_task_location);
        idle();
        ((EditText) activity.findViewById(R.id.task_title)).setText("Somewhere");
        save(activity);
        assertEquals("Task's location not selected...!", snackbar_text(activity));

        // None of the three rejected saves closed the screen, wrote a task or log entry, or set an
        // alarm.
        assertFalse(activity.isFinishing());
        // COUNT(*) always returns one row, which single_int needs.
        assertEquals(0, single_int("SELECT COUNT(*) FROM Task"));
        assertTrue(activities().isEmpty());
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the screen with the dashboard FAB's Intent. */
    private CreateTaskActivity start() {
        return controller().get();
    }

    private ActivityController<CreateTaskActivity> controller() {
        // setup() runs the activity through create, start, post-create, resume and visible; idle
        // then runs what those steps posted to the main looper.
        ActivityController<CreateTaskActivity> controller = Robolectric.buildActivity(CreateTaskActivity.class,
                new Intent(context, CreateTaskActivity.class)).setup();
        idle();
        return controller;
    }

    private void save(CreateTaskActivity activity) {
        // idle runs the onPostExecute steps and other posted work, so the database and finishing
        // state are settled when the caller checks.
        activity.findViewById(R.id.fab_create_task_insert).performClick();
        idle();
    }

    /** Saves with the background writes held back: a screen that closes at once is gone before they run. */
    private static void save_and_close(ActivityController<CreateTaskActivity> form) {
        List<Runnable> held = new ArrayList<>();
        // Background work is collected instead of run, so the click only queues it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        form.get().findViewById(R.id.fab_create_task_insert).performClick();
        // Only a save that closes the form is torn down; a rejected save leaves the activity
        // alive.
        if (form.get().isFinishing())
            form.pause().stop().destroy();
        // Tasks run one at a time with the looper drained after each, because an onPostExecute may
        // queue more work into held; the loop ends when nothing is left.
        while (!held.isEmpty()) {
            held.remove(0).run();
            idle();
        }
        // Puts back the inline executor from setUp for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Taps a row of the list dialog (dialog_layout) shown last. */
    private static void pick_from_list_dialog(int position) {
        // Reads the dialog shown last, so it must be called right after the click that opened that
        // dialog.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // The position is passed both as position and as id to the list's item click listener.
        list.performItemClick(null, position, position);
        idle();
    }

    private static String snackbar_text(CreateTaskActivity activity) {
        // The message view is found by the design library's id; if no snackbar is showing, the
        // lookup gives null and getText throws a NullPointerException.
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    private List<String> strings(String sql, String... args) {
        // A new helper per query reads the same database the activity wrote and is closed after
        // the read.
        SQLiteHelper db = new SQLiteHelper(context);
        Cursor cur = db.getReadableDatabase().rawQuery(sql, args);
        List<String> rows = new ArrayList<>();
        while (cur.moveToNext()) rows.add(cur.getString(0));
        cur.close();
        db.close();
        return rows;
    }

    /** The one value the query answers. */
    private int single_int(String sql, String... args) {
        List<String> rows = strings(sql, args);
        // Fails when the query matches no row or several, so each lookup above also checks that
        // the row exists and is unique.
        assertEquals(1, rows.size());
        // parseInt works because each query used here selects an integer id or count.
        return Integer.parseInt(rows.get(0));
    }

    private List<String> labels() {
        // The empty-set default keeps contains() working when no label was ever saved; the set is
        // copied into a list.
        return new ArrayList<>(context.getSharedPreferences("Task Label Set", Context.MODE_PRIVATE)
                .getStringSet("Task Labels", Collections.<String>emptySet()));
    }
}

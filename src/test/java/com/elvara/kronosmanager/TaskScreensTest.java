/*
 * Exercises the four task screens. Each test seeds Task, Task_Time and Task_Location rows through
 * TestData, then starts a screen with the extras its list row sends and clicks menu items or
 * views. It then reads back the database, the shadow AlarmManager's scheduled alarms, today's
 * stats, the activity log and a dashboard list opened beforehand. setUp runs AsyncTasks inline and
 * shifts the default time zone so local time is near noon, which keeps fixed times like 15:00
 * after now and 09:00 before it; tearDown restores the zone. Helpers at the end build intents,
 * pick dialog entries and read single columns back.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;
import com.elvara.kronosmanager.broadcast_receiver.BootReceiver;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import static com.elvara.kronosmanager.TestData.add_time;
import static com.elvara.kronosmanager.TestData.activities;
import static com.elvara.kronosmanager.TestData.add_stats;
import static com.elvara.kronosmanager.TestData.arm;
import static com.elvara.kronosmanager.TestData.count;
import static com.elvara.kronosmanager.TestData.date;
import static com.elvara.kronosmanager.TestData.day;
import static com.elvara.kronosmanager.TestData.fences;
import static com.elvara.kronosmanager.TestData.idle;
import static com.elvara.kronosmanager.TestData.location_on;
import static com.elvara.kronosmanager.TestData.location_task;
import static com.elvara.kronosmanager.TestData.open;
import static com.elvara.kronosmanager.TestData.start_dashboard;
import static com.elvara.kronosmanager.TestData.text;
import static com.elvara.kronosmanager.TestData.time_task;
import static com.elvara.kronosmanager.TestData.today_stats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task screens: DetailTaskActivity, EditTimeTaskActivity, DetailForwardActivity and
 * DetailLocationActivity, reached from the dashboard's lists.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {

    /**
     * Backs SQLiteHelper, the system services and the intents, so every helper sees the same
     * database and AlarmManager as the screens.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * TimeZone.setDefault is JVM-wide, so the zone found before setUp is kept here for tearDown to
     * put back; otherwise the shifted zone would carry into later test classes.
     */
    private TimeZone saved_zone;

    @Before
    public void setUp() {
        // The screens write on AsyncTasks: run them in place, their onPostExecute on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Local time is put near noon (whole-hour zone), so 15:00 is later today and 09:00 earlier,
        // whenever the tests run.
        saved_zone = TimeZone.getDefault();
        // Worked example: at 20:00 UTC the offset is 12 - 20 = -8, giving "GMT-08:00" and a local
        // hour of 12; at 00:00 UTC it is "GMT+12:00". The offset falls between -11 and +12, and
        // %+03d writes a sign and two digits. Minutes stay as in UTC, so local time is 12:00 to
        // 12:59.
        int utc_hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utc_hour)));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved_zone);
    }

    // ------------------------------------------------------------ DetailTaskActivity

    @Test
    public void doneDeletesAOneOffTaskAndMovesARepeatingOneToItsNextDate() {
        // Two tasks pending today, one one-off and one daily. Each gets an armed alarm first, so
        // the test can see Done cancel it.
        int[] once = add_task("Call bank", "", "No Repeat", "15:00", date(0), "Pending");
        int[] daily = add_task("Stretch", "", "Daily", "16:00", date(0), "Pending");
        arm(once[1], once[0], "15:00", "No Repeat");
        arm(daily[1], daily[0], "16:00", "No Repeat");
        add_stats(2);
        // The dashboard list is taken before the screens act, so the final count checks that the
        // open list refreshes.
        RecyclerView list = dashboard(R.id.nav_dashboard, R.id.dashboard_task_view);

        DetailTaskActivity detail = detail(DetailTaskActivity.class, once);
        shadowOf(detail).clickMenuItem(R.id.action_done);
        idle();
        // Done on a one-off task closes the screen and deletes both its Task row and its Task_Time
        // row.
        assertTrue(detail.isFinishing());
        assertEquals(0, count("Task", "Task_Id = ?", once[0]));
        assertEquals(0, count("Task_Time", "Time_Id = ?", once[1]));

        shadowOf(detail(DetailTaskActivity.class, daily)).clickMenuItem(R.id.action_done);
        idle();
        // For the daily task the Task row stays, and its time row moves to tomorrow as Forward,
        // still Active.
        assertEquals(1, count("Task", "Task_Id = ?", daily[0]));
        assertEquals(Arrays.asList(date(1), "16:00", "Forward", "Active"), time_row(daily[1]));

        // Both armed alarms are gone, today's stats pair reads (2, 2), and the activity log holds
        // one entry per task in the order they were done.
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(Arrays.asList(2, 2), today_stats());
        assertEquals(Arrays.asList("Call bank|Task completed", "Stretch|Task completed"), activities());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void doneOnOneTimeOfATaskKeepsTheTaskForItsOtherTimes() {
        int[] task = add_task("Yoga", "", "No Repeat", "15:00", date(0), "Pending");
        // add_time gives the task a second Task_Time row two days ahead. Done on today's row
        // deletes only that row and keeps the Task.
        add_time(task[0], date(2));
        dashboard(R.id.nav_dashboard, R.id.dashboard_task_view);

        shadowOf(detail(DetailTaskActivity.class, task)).clickMenuItem(R.id.action_done);
        idle();
        assertEquals(0, count("Task_Time", "Time_Id = ?", task[1]));
        assertEquals(1, count("Task", "Task_Id = ?", task[0]));
    }

    @Test
    public void forwardAndDumpFromTheDetailScreen() {
        int[] weekly = add_task("Water plants", "", "Weekly", "15:00", date(0), "Pending");
        int[] errand = add_task("Post letter", "", "No Repeat", "14:00", date(0), "Pending");
        arm(weekly[1], weekly[0], "15:00", "No Repeat");
        arm(errand[1], errand[0], "14:00", "No Repeat");
        add_stats(2);
        RecyclerView list = dashboard(R.id.nav_dashboard, R.id.dashboard_task_view);

        // Forward on a weekly task moves it seven days on. Dump keeps the date but marks the time
        // Dumped and Inactive.
        shadowOf(detail(DetailTaskActivity.class, weekly)).clickMenuItem(R.id.action_forward);
        idle();
        shadowOf(detail(DetailTaskActivity.class, errand)).clickMenuItem(R.id.action_dump);
        idle();

        assertEquals(Arrays.asList(date(7), "15:00", "Forward", "Active"), time_row(weekly[1]));
        assertEquals(Arrays.asList(date(0), "14:00", "Dumped", "Inactive"), time_row(errand[1]));
        assertEquals(0, alarms().getScheduledAlarms().size());
        // Neither action changes today's stats from (0, 0), and both alarms are cancelled.
        assertEquals(Arrays.asList(0, 0), today_stats());
        assertEquals(Arrays.asList("Water plants|Task forwarded", "Post letter|Task dumped"), activities());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void detailShowsATaskAndSavesTickedChecklistItemsOnLeaving() {
        // Checklist form: "[]" marks an open item and "[*]" a ticked one. That gives three items:
        // milk open, eggs ticked, 2*bread open.
        int[] task = add_task("Groceries", "Shop:\n[] milk [*] eggs [] 2*bread", "No Repeat", "15:00", date(0), "Pending");
        DetailTaskActivity detail = detail(DetailTaskActivity.class, task);

        assertEquals("Groceries", text(detail, R.id.task_title));
        assertEquals("Home", text(detail, R.id.task_status));
        // "15:00" is shown in 12-hour form. With local time near noon about three hours remain, so
        // the time-left text ends in "hrs left".
        assertEquals("Due : 03:00 PM", text(detail, R.id.task_time));
        assertTrue(text(detail, R.id.task_time_left).endsWith("hrs left"));
        // Priority 4 lights the stars up to the fourth, and the fifth stays grey.
        assertEquals(R.drawable.ic_priority_star_selected_24dp, star(detail, R.id.img_priority_4));
        assertEquals(R.drawable.ic_priority_star_grey_24dp, star(detail, R.id.img_priority_5));
        LinearLayout checklist = (LinearLayout) detail.findViewById(R.id.check_add_layout);
        assertEquals(3, checklist.getChildCount());
        // With a checklist present, the plain description view is hidden and one check box is
        // built per item.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.task_descp).getVisibility());

        ((CheckBox) checklist.getChildAt(0)).setChecked(true);
        ((CheckBox) checklist.getChildAt(1)).setChecked(false);
        // Ticking the boxes writes nothing yet; the description changes only when the screen is
        // left.
        assertEquals("Shop:\n[] milk [*] eggs [] 2*bread", description(task[0]));
        detail.onBackPressed();
        idle();

        assertTrue(detail.isFinishing());
        // After back, milk is ticked and eggs unticked, and the text around the items ("Shop:\n"
        // and "2*bread") is unchanged.
        assertEquals("Shop:\n[*] milk [] eggs [] 2*bread", description(task[0]));
    }

    @Test
    public void detailSharesTheTaskAsTextAndOpensTheEditor() {
        int[] task = add_task("Groceries", "milk and eggs", "No Repeat", "15:00", date(0), "Pending");
        DetailTaskActivity detail = detail(DetailTaskActivity.class, task);

        // Share starts a chooser. Its ACTION_SEND subject quotes the title, and its text holds the
        // title, the description and the 12-hour time.
        shadowOf(detail).clickMenuItem(R.id.action_share);
        idle();
        Intent sent = shared(detail);
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).contains("\"Groceries\""));
        String message = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(message, message.contains("Groceries") && message.contains("milk and eggs")
                && message.contains("03:00 PM"));

        // Edit starts EditTimeTaskActivity with the same two ids.
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        assert_opens_editor(detail, task);
    }

    // ------------------------------------------------------------ EditTimeTaskActivity

    @Test
    public void editChangesEveryFieldAndReArmsTheAlarmForToday() {
        int[] task = add_task("Gym", "legs", "No Repeat", "15:00", date(0), "Pending");
        add_stats(1);
        EditTimeTaskActivity edit = edit(task);
        assertEquals("Gym", ((EditText) edit.findViewById(R.id.task_title)).getText().toString());

        ((EditText) edit.findViewById(R.id.task_title)).setText("Gym's class");
        ((EditText) edit.findViewById(R.id.task_description)).setText("legs and back");
        ((EditText) edit.findViewById(R.id.task_label)).setText("health CLUB");
        // Today, 16:30 (after local noon), Daily repeat and priority 5 are picked through the same
        // dialogs the form uses.
        pick_date(edit, "Today");
        pick_time(edit, 16, 30);
        edit.findViewById(R.id.task_sched_repeat).performClick();
        pick_from_list("Daily");
        edit.findViewById(R.id.img_priority_5).performClick();
        edit.findViewById(R.id.fab_create_task_insert).performClick();
        idle();

        assertTrue(edit.isFinishing());
        // The stored title has its apostrophe doubled, and the label is stored with each word
        // capitalised: "health CLUB" becomes "Health Club".
        assertEquals(Arrays.asList("Gym''s class", "legs and back", "Health Club", "5"), task_row(task[0]));
        assertEquals(Arrays.asList(date(0), "16:30", "Pending", "Active"), time_row(task[1]));
        assertEquals("Daily", column("Task_Time", "Repeat", "Time_Id", task[1]));
        // Exactly one alarm is scheduled, today at 16:30, carrying the time row's id.
        assert_alarm(task[1], 16, 30);
        assertEquals(Arrays.asList(1, 0), today_stats());
        assertEquals(Arrays.asList("Gym''s class|Task edited"), activities());
    }

    @Test
    public void theNewDateDecidesStatusAlarmAndTodaysCount() {
        // One task forwarded three days ahead, and one pending today.
        int[] later = add_task("Dentist", "", "No Repeat", "15:00", date(3), "Forward");
        int[] today = add_task("Plan trip", "", "No Repeat", "17:00", date(0), "Pending");
        add_stats(1);

        EditTimeTaskActivity edit = edit(later);
        // Moving the forwarded task to today makes it Pending, arms its 15:00 alarm and raises the
        // first value of today's stats pair from 1 to 2.
        pick_date(edit, "Today");
        edit.findViewById(R.id.fab_create_task_insert).performClick();
        idle();
        assertEquals(Arrays.asList(date(0), "15:00", "Pending", "Active"), time_row(later[1]));
        assert_alarm(later[1], 15, 0);
        assertEquals(Arrays.asList(2, 0), today_stats());

        // The today task is armed first, so its alarm can be seen to go when the task moves.
        arm(today[1], today[0], "17:00", "No Repeat");
        edit = edit(today);
        pick_date(edit, "Tomorrow");
        edit.findViewById(R.id.fab_create_task_insert).performClick();
        idle();
        // Moved to tomorrow it becomes Forward. The stats stay (2, 0), and only the other task's
        // alarm remains, since assert_alarm demands exactly one.
        assertEquals(Arrays.asList(date(1), "17:00", "Forward", "Active"), time_row(today[1]));
        // Today's alarm for the moved task is gone; the other task's stays
        assert_alarm(later[1], 15, 0);
        assertEquals(Arrays.asList(2, 0), today_stats());

        // A task of an earlier year moved to a listed day is saved on that day
        int[] old = add_task("Renew card", "", "No Repeat", "15:00", date(-366), "Forward");
        // date(-366) lies in an earlier year. The date list names days after tomorrow in the "d
        // MMM, EEEE" pattern, so the label for two days ahead is built the same way.
        edit = edit(old);
        pick_date(edit, new SimpleDateFormat("d MMM, EEEE").format(day(2).getTime()));
        edit.findViewById(R.id.fab_create_task_insert).performClick();
        idle();
        assertEquals(Arrays.asList(date(2), "15:00", "Forward", "Active"), time_row(old[1]));
    }

    @Test
    public void editRefusesAnEmptyTitleAndAPassedDeadline() {
        int[] task = add_task("Gym", "", "No Repeat", "15:00", date(0), "Pending");

        EditTimeTaskActivity edit = edit(task);
        ((EditText) edit.findViewById(R.id.task_title)).setText("");
        edit.findViewById(R.id.fab_create_task_insert).performClick();
        idle();
        // An empty title is refused, and the screen stays open.
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.task_title)).setText("Gym");
        // With local time near noon, 09:00 today has passed, so this deadline is refused too.
        pick_time(edit, 9, 0);
        edit.findViewById(R.id.fab_create_task_insert).performClick();
        idle();
        assertFalse(edit.isFinishing());

        // Neither refusal touched the rows, the alarms or the activity log.
        assertEquals(Arrays.asList(date(0), "15:00", "Pending", "Active"), time_row(task[1]));
        assertEquals("Gym", task_row(task[0]).get(0));
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(Collections.emptyList(), activities());
    }

    // ------------------------------------------------------------ DetailForwardActivity

    @Test
    public void nowMovesAForwardedTaskToTodayWithItsAlarm() {
        // A task forwarded two days ahead, which the Coming Up list shows as its only row.
        int[] task = add_task("Book flights", "", "No Repeat", "15:00", date(2), "Forward");
        add_stats(0);
        RecyclerView list = dashboard(R.id.nav_coming_up, R.id.forward_task_view);
        assertEquals(1, list.getAdapter().getItemCount());

        DetailForwardActivity detail = detail(DetailForwardActivity.class, task);
        assertEquals("Book flights", text(detail, R.id.task_title));
        // The date line uses the "dd MMM" pattern of the task's date.
        assertEquals("Dated : " + new SimpleDateFormat("dd MMM").format(day(2).getTime()), text(detail, R.id.task_date));
        shadowOf(detail).clickMenuItem(R.id.action_now);
        idle();

        // Now moves the task to today as Pending and Active, arms its 15:00 alarm, counts it in
        // today's stats and logs one activity. The Coming Up list then empties.
        assertTrue(detail.isFinishing());
        assertEquals(Arrays.asList(date(0), "15:00", "Pending", "Active"), time_row(task[1]));
        assert_alarm(task[1], 15, 0);
        assertEquals(Arrays.asList(1, 0), today_stats());
        assertEquals(Arrays.asList("Book flights|Task scheduled for today"), activities());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void nowGivesAPassedTimeAnHourFromNowWithItsAlarm() {
        // Forwarded to tomorrow at 09:00, a time that has already passed once the task is moved to
        // today.
        int[] task = add_task("Call back", "", "No Repeat", "09:00", date(1), "Forward");
        dashboard(R.id.nav_coming_up, R.id.forward_task_view);

        shadowOf(detail(DetailForwardActivity.class, task)).clickMenuItem(R.id.action_now);
        idle();
        // Local time is near noon, so 09:00 has passed
        String[] time = time_row(task[1]).get(1).split(":");
        // The local hour is 12, so an hour from now is 13. The minute depends on when the test
        // runs, so it is read from the row, and the alarm must match both.
        assertEquals("13", time[0]);
        assert_alarm(task[1], 13, Integer.parseInt(time[1]));
    }

    @Test
    public void forwardedTaskIsDeletedEditedAndShared() {
        int[] gone = add_task("Old trip", "", "Weekly", "15:00", date(4), "Forward");
        // Deleting from the task's second weekday deletes the whole task
        int[] gone_too = {gone[0], add_time(gone[0], date(6))};
        int[] kept = add_task("Visit aunt", "bring cake", "No Repeat", "10:00", date(5), "Forward");
        RecyclerView list = dashboard(R.id.nav_coming_up, R.id.forward_task_view);

        DetailForwardActivity detail = detail(DetailForwardActivity.class, gone_too);
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        idle();
        assertTrue(detail.isFinishing());
        assertEquals(0, count("Task", "Task_Id = ?", gone[0]));
        assertEquals(0, count("Task_Time", "Time_Task_Id = ?", gone[0]));
        assertEquals(Arrays.asList("Old trip|Task deleted"), activities());
        // Only the kept task remains in the Coming Up list.
        assertEquals(1, list.getAdapter().getItemCount());

        detail = detail(DetailForwardActivity.class, kept);
        shadowOf(detail).clickMenuItem(R.id.action_share);
        idle();
        String message = shared(detail).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // This screen's share text also uses 12-hour time, so 10:00 appears as "10:00 AM".
        assertTrue(message, message.contains("Visit aunt") && message.contains("bring cake")
                && message.contains("10:00 AM"));
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        assert_opens_editor(detail, kept);
    }

    @Test
    public void forwardedTaskKeepsTheTextAroundItsChecklistOnLeaving() {
        int[] task = add_task("Party", "Buy:\n[] cups [] 6* plates", "No Repeat", "15:00", date(2), "Forward");
        tick_and_leave(detail(DetailForwardActivity.class, task), 0);
        // Ticking the first item turns "[] cups" into "[*] cups" and leaves "Buy:\n" and "[] 6*
        // plates" as they were.
        assertEquals("Buy:\n[*] cups [] 6* plates", description(task[0]));
    }

    // ------------------------------------------------------------ DetailLocationActivity

    @Test
    public void locationScreenKeepsTheTextAroundItsChecklistOnLeaving() {
        int[] task = add_location_task("Buy milk", "Shop:\n[] 2* milk [] bread", "Corner shop");
        tick_and_leave(location_detail(task), 1);
        // Here the second item, bread, is ticked, while "2* milk" and the leading "Shop:\n" are
        // kept.
        assertEquals("Shop:\n[] 2* milk [*] bread", description(task[0]));
    }

    @Test
    public void locationScreenShowsSharesAndOpensThePlaceInMaps() {
        int[] task = add_location_task("Buy milk", "semi-skimmed", "Corner shop");
        DetailLocationActivity detail = location_detail(task);

        assertEquals("Buy milk", text(detail, R.id.task_title));
        assertEquals("semi-skimmed", text(detail, R.id.task_descp));
        assertEquals("Corner shop", text(detail, R.id.task_place_name));
        assertEquals("Corner shop, High Street", text(detail, R.id.task_place_add));
        assertEquals("Home", text(detail, R.id.task_status));

        detail.findViewById(R.id.task_place_name).performClick();
        Intent maps = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The place opens as a geo: URI built from the latitude and longitude add_location_task
        // stored, aimed at the Google Maps package.
        assertEquals("geo:51.5,-0.12", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        // Offline, the place opens nothing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the same tap starts nothing.
        detail.findViewById(R.id.task_place_name).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());

        shadowOf(detail).clickMenuItem(R.id.action_share);
        idle();
        String message = shared(detail).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The shared text gives the place name, then its address, joined by ", ".
        assertTrue(message, message.contains("Buy milk") && message.contains("Corner shop, Corner shop, High Street"));
    }

    @Test
    public void locationScreenDeletesTheTaskWithItsGeofence() {
        int[] task = add_location_task("Buy milk", "", "Corner shop");
        int[] other = add_location_task("Post parcel", "", "Post office");
        // Boot registers every location task's geofence.
        location_on();
        // After location_on, the boot broadcast registers one geofence per location task, keyed by
        // its Task_Id as text, as the assert below shows.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(new HashSet<>(Arrays.asList(task[0] + "", other[0] + "")), fences().keySet());
        RecyclerView list = dashboard(R.id.nav_location, R.id.location_task_view);
        assertEquals(2, list.getAdapter().getItemCount());

        DetailLocationActivity detail = location_detail(task);
        // Delete removes the Task row, its Task_Location row and only its own geofence; the other
        // task's fence stays.
        shadowOf(detail).clickMenuItem(R.id.action_delete_location);
        idle();

        assertTrue(detail.isFinishing());
        assertEquals(0, count("Task", "Task_Id = ?", task[0]));
        assertEquals(0, count("Task_Location", "Location_Task_Id = ?", task[0]));
        assertEquals(new HashSet<>(Arrays.asList(other[0] + "")), fences().keySet());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    // ------------------------------------------------------------ helpers

    private ShadowAlarmManager alarms() {
        // Shadow of the AlarmManager the screens use. Its scheduled list drops cancelled alarms,
        // which is what the zero-count checks depend on.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Starts the dashboard on a drawer item and returns the list it shows. */
    private RecyclerView dashboard(int nav_item, int list) {
        // start_dashboard and open come from TestData. The returned RecyclerView belongs to the
        // live dashboard, so later checks see its refreshes.
        return open(start_dashboard().get(), nav_item, list);
    }

    /** Opens a time task's screen with the extras its list row sends. */
    private <T extends android.app.Activity> T detail(Class<T> screen, int[] task) {
        Intent in = new Intent(context, screen);
        in.putExtra("Task_Id", task[0]);
        in.putExtra("Time_Id", task[1]);
        // task is the {Task_Id, Time_Id} pair add_task returns. setup() runs the lifecycle to
        // resumed, and idle() flushes the main looper before any check.
        T activity = Robolectric.buildActivity(screen, in).setup().get();
        idle();
        return activity;
    }

    private DetailLocationActivity location_detail(int[] task) {
        // The location screen reads other keys, fed from the pair add_location_task returns.
        Intent in = new Intent(context, DetailLocationActivity.class);
        in.putExtra("Location_Task_Id", task[0]);
        in.putExtra("Location_Place_Id", task[1]);
        DetailLocationActivity activity = Robolectric.buildActivity(DetailLocationActivity.class, in).setup().get();
        idle();
        return activity;
    }

    /** Ticks one checklist item and goes back, as the user does. */
    private void tick_and_leave(android.app.Activity screen, int item) {
        ((CheckBox) ((LinearLayout) screen.findViewById(R.id.check_add_layout)).getChildAt(item)).setChecked(true);
        // The tick is saved only when the screen is left, so back must come after setChecked.
        screen.onBackPressed();
        idle();
    }

    private EditTimeTaskActivity edit(int[] task) {
        Intent in = new Intent(context, EditTimeTaskActivity.class);
        // The editor takes its ids under keys prefixed with "Edit_", which assert_opens_editor
        // checks too.
        in.putExtra("Edit_Task_Id", task[0]);
        in.putExtra("Edit_Time_Id", task[1]);
        EditTimeTaskActivity activity = Robolectric.buildActivity(EditTimeTaskActivity.class, in).setup().get();
        idle();
        return activity;
    }

    private void assert_opens_editor(android.app.Activity screen, int[] task) {
        // Takes the next intent from the shadow's queue of started activities, so no other start
        // may come between the Edit click and this check.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditTimeTaskActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(task[0], opened.getIntExtra("Edit_Task_Id", -1));
        assertEquals(task[1], opened.getIntExtra("Edit_Time_Id", -1));
    }

    /** The ACTION_SEND intent inside the share chooser the screen started. */
    private Intent shared(android.app.Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Fails unless the screen started a chooser wrapping an ACTION_SEND of type text/html.
        // Returns the inner intent for content checks.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/html", sent.getType());
        return sent;
    }

    private void pick_date(EditTimeTaskActivity edit, String option) {
        edit.findViewById(R.id.task_sched_date_pick).performClick();
        // option is the visible label, such as "Today" or "Tomorrow".
        pick_from_list(option);
    }

    /** Taps an entry of the list dialog (dialog_layout) showing now. */
    private void pick_from_list(String option) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list);
        // Every entry whose label equals option is clicked. When none matches, nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(option))
                list.performItemClick(null, i, i);
        idle();
    }

    private void pick_time(EditTimeTaskActivity edit, int hour, int minute) {
        edit.findViewById(R.id.task_sched_time_pick).performClick();
        // The time button opens a TimePickerDialog; updateTime followed by OK acts as the user
        // setting hour and minute.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assert_alarm(int aid, int hour, int minute) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Requires exactly one scheduled alarm, so an alarm left behind for any other task fails
        // the check.
        assertEquals(1, scheduled.size());
        Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(aid, fired.getIntExtra("Alarm_Id", -1));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        // Hour and minute are compared as plain ints, unpadded on both sides, so 15:00 today reads
        // as date(0) + " 15:0". The day is formatted with "dd/MM/yy" and must equal date(0).
        assertEquals(date(0) + " " + hour + ":" + minute, new SimpleDateFormat("dd/MM/yy").format(at.getTime())
                + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
    }

    /** Writes a Task and its Task_Time row as the time task form does; returns {Task_Id, Time_Id}. */
    private int[] add_task(String title, String descp, String repeat, String time, String date, String status) {
        // Priority 4, the label "Home" and alarm status "Active" are fixed; the caller picks
        // title, description, repeat, time, date and time status.
        return time_task(title, descp, 4, "Home", time, date, repeat, status, "Active");
    }

    /** Writes a Task and its Task_Location row as the location task form does; returns {Task_Id, Location_Id}. */
    private int[] add_location_task(String title, String descp, String place) {
        // Priority 3, label "Home", an address made by appending ", High Street", and coordinates
        // 51.5, -0.12, which the maps test expects in the geo URI.
        return location_task(title, descp, 3, "Home", place, place + ", High Street", 51.5, -0.12);
    }

    private static int star(android.app.Activity screen, int id) {
        // A star's state is told by the drawable resource its ImageView was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String column(String table, String column, String id_column, int id) {
        SQLiteHelper db = new SQLiteHelper(context);
        // Opens a fresh helper for each read and closes the cursor and helper afterwards. The
        // first row is read directly, so the row must exist.
        Cursor cur = db.getReadableDatabase().query(table, new String[]{column}, id_column + " = ?",
                new String[]{id + ""}, null, null, null);
        cur.moveToFirst();
        String value = cur.getString(0);
        cur.close();
        db.close();
        return value;
    }

    private String description(int tid) {
        return column("Task", "Description", "Task_Id", tid);
    }

    private List<String> task_row(int tid) {
        // In order: title, description, label and priority, matching the lists the edit tests
        // compare.
        return Arrays.asList(column("Task", "Title", "Task_Id", tid), description(tid),
                column("Task", "Label", "Task_Id", tid), column("Task", "Priority", "Task_Id", tid));
    }

    private List<String> time_row(int aid) {
        // In order: date, time, status and alarm status, each read by its own query on Time_Id.
        return Arrays.asList(column("Task_Time", "Date", "Time_Id", aid), column("Task_Time", "Time", "Time_Id", aid),
                column("Task_Time", "Status", "Time_Id", aid), column("Task_Time", "Alarm_Status", "Time_Id", aid));
    }
}

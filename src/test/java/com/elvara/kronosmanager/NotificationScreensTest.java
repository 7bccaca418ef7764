/*
 * Opens the task and place screens that a notification leads to, and checks what their toolbar
 * actions write back. Time tasks are rung through AlarmReceiver and place tasks reach their
 * notification through the boot receiver and GeofenceService, so the screen is built from the
 * notification's own intent. Some tests instead open a screen by extras and plant the dashboard or
 * location lists in static fields to see them updated. AsyncTasks run inline and the looper is
 * idled around each toolbar click, so database effects can be asserted right after. Static lists
 * are cleared after every test.
 */
package com.elvara.kronosmanager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elvara.kronosmanager.adapters.DashboardTaskAdapter;
import com.elvara.kronosmanager.adapters.LocationTaskAdapter;
import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;
import com.elvara.kronosmanager.broadcast_receiver.BootReceiver;
import com.elvara.kronosmanager.data_model.LocationInfo;
import com.elvara.kronosmanager.data_model.TaskInfo;
import com.elvara.kronosmanager.fragments.DashboardFragment;
import com.elvara.kronosmanager.fragments.LocationFragment;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.services.GeofenceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elvara.kronosmanager.TestData.add_time;
import static com.elvara.kronosmanager.TestData.LATITUDE;
import static com.elvara.kronosmanager.TestData.LONGITUDE;
import static com.elvara.kronosmanager.TestData.activities;
import static com.elvara.kronosmanager.TestData.arm;
import static com.elvara.kronosmanager.TestData.count;
import static com.elvara.kronosmanager.TestData.date;
import static com.elvara.kronosmanager.TestData.fences;
import static com.elvara.kronosmanager.TestData.give_location;
import static com.elvara.kronosmanager.TestData.idle;
import static com.elvara.kronosmanager.TestData.location_task;
import static com.elvara.kronosmanager.TestData.tapped;
import static com.elvara.kronosmanager.TestData.text;
import static com.elvara.kronosmanager.TestData.time_row;
import static com.elvara.kronosmanager.TestData.time_task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two screens a notification opens: a task's (NotificationDetailActivity) and a place's
 * (NotificationDetailLocationActivity), reached by tapping the notification, usually while the
 * app's lists were never built.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

    /**
     * Assigned in setUp before each test, along with the notification manager.
     */
    private Context context;
    private NotificationManager notification_manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Used to fetch the posted notification by its id, which is the alarm or task id.
        notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The screens' database work runs at once, as it would have finished by the next look
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The tests assign these static lists and adapters, so clearing them keeps one test's list
     * from reaching the next.
     */
    @After
    public void tearDown() {
        DashboardFragment.task_list = null;
        DashboardFragment.rv_adapter = null;
        LocationFragment.task_list = null;
        LocationFragment.rv_adapter = null;
    }

    @Test
    public void tappingTheTaskNotificationShowsTheTaskAndDoneDeletesItWhileTheAppIsClosed() {
        // Stored as the forms store an apostrophe
        int aid = task("Bob''s call", "Bring Ann''s notes", "14:05", date(0), "No Repeat", "Active");
        // Arms the alarm for the row before it rings.
        arm(aid, aid, "14:05", "No Repeat");
        // Ringing with Alarm_Id posts a notification under that same id.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("Alarm_Id", aid));
        Notification notification = shadowOf(notification_manager).getNotification(aid);
        // Stored as two apostrophes and shown as one in both the notification and the screen.
        assertEquals("Bob's call", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("\nBring Ann's notes"));

        // tapped gives the intent the notification would send, so the screen starts as from a real
        // tap.
        NotificationDetailActivity activity = Robolectric.buildActivity(NotificationDetailActivity.class, tapped(notification)).setup().get();
        assertEquals("Bob's call", text(activity, R.id.task_title));
        assertEquals("Bring Ann's notes", text(activity, R.id.task_descp));

        click(activity, R.id.action_done);

        // A null time row means the Task_Time row was deleted.
        assertNull(time_row(aid));
        assertEquals(0, count("Task"));
        // No alarm remains after Done.
        assertEquals(0, alarms_armed());
        assertEquals("Bob's call|" + context.getString(R.string.activity_task_completed), last_activity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneOnOneTimeOfATaskKeepsTheTaskForItsOtherTimes() {
        int[] ids = time_task("Swim", "", 3, "Work", "14:05", date(0), "No Repeat", "Pending", "Active");
        // A second time three days ahead for the same task.
        add_time(ids[0], date(3));
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("Alarm_Id", ids[1]));

        click(Robolectric.buildActivity(NotificationDetailActivity.class, tapped(shadowOf(notification_manager).getNotification(ids[1]))).setup().get(), R.id.action_done);

        // Done removes only the rung time. The task stays for its remaining time.
        assertNull(time_row(ids[1]));
        assertEquals(1, count("Task"));
    }

    @Test
    public void forwardMovesTheTaskToItsNextDateWhereItRingsAgainAndTakesItOffTheDashboard() {
        // AlarmReceiver left the row Inactive when it rang
        int aid = task("Gym", "", "07:00", date(0), "Daily", "Inactive");
        arm(aid, aid, "07:00", "Daily");
        NotificationDetailActivity activity = open(aid);
        // Plants a dashboard list holding this task, as if the dashboard had been opened.
        DashboardFragment.task_list = new ArrayList<>(Arrays.asList(
                new TaskInfo(aid, "Gym", 3, "Time", "Pending", aid, "07:00", date(0), "Pending", "Daily")));
        DashboardFragment.rv_adapter = new DashboardTaskAdapter(DashboardFragment.task_list, activity);

        click(activity, R.id.action_forward);

        // Daily moves the date one day ahead, to date(1), with status Forward and the row Active
        // again.
        assertEquals(Arrays.asList(date(1), "Forward", "Active"), time_row(aid));
        assertTrue(DashboardFragment.task_list.isEmpty());
        // The alarm armed above is no longer scheduled.
        assertEquals(0, alarms_armed());
        assertEquals("Gym|" + context.getString(R.string.activity_task_forwarded), last_activity());
    }

    @Test
    public void dumpMarksTheTaskDumpedAndLeavesADashboardListWithoutItAlone() {
        int other = task("Other", "", "09:00", date(0), "No Repeat", "Active");
        int aid = task("Call Bob", "", "14:05", date(0), "No Repeat", "Inactive");
        arm(aid, aid, "14:05", "No Repeat");
        NotificationDetailActivity activity = open(aid);
        // Only the other task is listed, so Dump has no row of its own to remove.
        TaskInfo listed = new TaskInfo(other, "Other", 3, "Time", "Pending", other, "09:00", date(0), "Pending", "No Repeat");
        DashboardFragment.task_list = new ArrayList<>(Arrays.asList(listed));
        DashboardFragment.rv_adapter = new DashboardTaskAdapter(DashboardFragment.task_list, activity);

        click(activity, R.id.action_dump);

        assertEquals(Arrays.asList(date(0), "Dumped", "Inactive"), time_row(aid));
        // The list is unchanged because the dumped task was never in it.
        assertEquals(Arrays.asList(listed), DashboardFragment.task_list);
        assertEquals(0, alarms_armed());
        assertEquals("Call Bob|" + context.getString(R.string.activity_task_dumped), last_activity());
    }

    @Test
    public void editOpensTheTasksEditorAndShareOffersTheTask() {
        int aid = task("Call Bob", "Bring notes", "14:05", date(0), "No Repeat", "Inactive");
        NotificationDetailActivity activity = open(aid);

        click(activity, R.id.action_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTimeTaskActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the Time_Id, and 0 is the default when it is missing.
        assertEquals(aid, edit.getIntExtra("Edit_Time_Id", 0));

        click(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text must include the title.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Call Bob"));
    }

    @Test
    public void arrivingAtThePlacePostsTheTaskWhoseScreenShowsItAndDeletesItWithItsGeofence() {
        // The description holds two checklist items, one ticked, which become the two checkboxes
        // checked below.
        int tid = place("Buy Ann''s milk", "[] milk [*] eggs");

        Notification notification = arrive(tid);
        assertEquals("Buy Ann's milk", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text starts with the place name and address.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Task Due At Market - 1 Main St"));

        NotificationDetailLocationActivity activity = Robolectric.buildActivity(NotificationDetailLocationActivity.class,
                tapped(notification)).setup().get();
        idle();
        assertEquals("Buy Ann's milk", text(activity, R.id.task_title));
        assertEquals("Market", text(activity, R.id.task_place_name));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.check_add_layout)).getChildCount());
        // The fence is registered before delete and gone after it.
        assertTrue(fences().containsKey("" + tid));

        click(activity, R.id.action_delete_location);

        assertFalse(fences().containsKey("" + tid));
        assertEquals(0, count("Task"));
        assertEquals(0, count("Task_Location"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingFromThePlaceScreenTakesTheTaskOffAnOpenLocationList() {
        int other = place("Other", "");
        int tid = place("Buy milk", "");
        // Opened by extras rather than by a tap. Task and location ids are equal for these rows.
        NotificationDetailLocationActivity activity = Robolectric.buildActivity(NotificationDetailLocationActivity.class,
                new Intent(context, NotificationDetailLocationActivity.class)
                        .putExtra("Notify_Geo_Task_Id", tid).putExtra("Notify_Geo_Location_Id", tid)).setup().get();
        LocationInfo listed = new LocationInfo(other, "Other", 3, "Location", other, "", "Market", "", LATITUDE, LONGITUDE);
        LocationFragment.task_list = new ArrayList<>(Arrays.asList(listed,
                new LocationInfo(tid, "Buy milk", 3, "Location", tid, "", "Market", "", LATITUDE, LONGITUDE)));
        // A location list with both tasks planted, as if that screen were open.
        LocationFragment.rv_adapter = new LocationTaskAdapter(LocationFragment.task_list, activity, null);

        click(activity, R.id.action_delete_location);

        // Only the deleted task leaves the list. The other entry and its Task row stay.
        assertEquals(Arrays.asList(listed), LocationFragment.task_list);
        assertEquals(1, count("Task"));
    }

    @Test
    public void leavingEitherScreenKeepsTheTextAroundATickedChecklist() {
        // The "2*" inside the text must survive. Only the "[]" before bread becomes "[*]".
        int aid = task("Shop", "Buy:\n[] 2* milk [] bread", "14:05", date(0), "No Repeat", "Inactive");
        tick_and_leave(open(aid));
        assertEquals("Buy:\n[] 2* milk [*] bread", description(aid));

        int[] place = location_task("Shop", "Buy:\n[] 2* milk [] bread", 3, "Work", "Market", "1 Main St", LATITUDE, LONGITUDE);
        // Only the location id is passed. The screen finds the task from it.
        tick_and_leave(Robolectric.buildActivity(NotificationDetailLocationActivity.class, new Intent(context,
                NotificationDetailLocationActivity.class).putExtra("Notify_Geo_Location_Id", place[1])).setup().get());
        assertEquals("Buy:\n[] 2* milk [*] bread", description(place[0]));
    }

    // ---------------------------------------------------------------------------------------------

    /** Inserts a pending time task and its Task_Time row; returns the Time_Id (equal to the Task_Id). */
    private int task(String title, String descp, String time, String date, String repeat, String alarm_status) {
        return time_task(title, descp, 3, "Work", time, date, repeat, "Pending", alarm_status)[1];
    }

    /** Inserts a location task with its place "Market" at LATITUDE, LONGITUDE; returns the Task_Id (equal to the Location_Id). */
    private int place(String title, String descp) {
        return location_task(title, descp, 3, "Work", "Market", "1 Main St", LATITUDE, LONGITUDE)[0];
    }

    /**
     * The device is at the place when the fences are registered (at boot), so the fence reports
     * its ENTER; GeofenceService handles that event as the system runs it. Returns the
     * notification it posts.
     */
    private Notification arrive(int tid) {
        // The device must be at the place before boot so the fence reports ENTER.
        give_location(LATITUDE, LONGITUDE);
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // Registering the fences queued this service start, whose intent carries the event.
        Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        GeofenceService service = Robolectric.buildService(GeofenceService.class, event).create().startCommand(0, 1).get();
        // The service handles the event on its own looper, read by reflection, and the
        // notification exists only after that looper is idled.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        return shadowOf(notification_manager).getNotification(tid);
    }

    private int alarms_armed() {
        // Counts every alarm still scheduled in the shadow alarm manager.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /**
     * Passes one id as both the task id and the time id, which holds because the task helper
     * returns equal ids.
     */
    private NotificationDetailActivity open(int aid) {
        return Robolectric.buildActivity(NotificationDetailActivity.class, new Intent(context, NotificationDetailActivity.class)
                .putExtra("Notify_Task_Id", aid).putExtra("Notify_Time_Id", aid)).setup().get();
    }

    /** Picks the item from the screen's toolbar menu, as the user does. */
    private void click(Activity activity, int item_id) {
        // Idling first lets the screen's pending work finish before the menu is used.
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false for an item the menu lacks or does not handle, so
        // the test fails there.
        assertTrue(toolbar.getMenu().performIdentifierAction(item_id, 0));
        idle();
    }

    /** Ticks the second checklist item and goes back, as the user does. */
    private void tick_and_leave(Activity activity) {
        ((CheckBox) ((ViewGroup) activity.findViewById(R.id.check_add_layout)).getChildAt(1)).setChecked(true);
        // Leaving is what writes the ticked checklist back into the description.
        activity.onBackPressed();
        idle();
    }

    private String description(int tid) {
        SQLiteHelper db = new SQLiteHelper(context);
        Cursor cur = db.getReadableDatabase().query("Task", new String[]{"Description"}, "Task_Id = ?",
                new String[]{tid + ""}, null, null, null);
        // Null when no Task row has that id.
        String descp = cur.moveToFirst() ? cur.getString(0) : null;
        cur.close();
        db.close();
        return descp;
    }

    /** "Title|Detail" of the newest Task_Activity row. */
    private String last_activity() {
        List<String> all = activities();
        // The last entry is taken as the newest. An empty log makes get(-1) throw.
        return all.get(all.size() - 1);
    }
}

package com.elvara.kronosmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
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

    private static final double LATITUDE = 12.9716, LONGITUDE = 77.5946;

    private Context context;
    private NotificationManager notification_manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The screens' database work runs at once, as it would have finished by the next look
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        DashboardFragment.task_list = null;
        DashboardFragment.rv_adapter = null;
        LocationFragment.task_list = null;
        LocationFragment.rv_adapter = null;
    }

    @Test
    public void tappingTheTaskNotificationShowsTheTaskAndDoneDeletesItWhileTheAppIsClosed() {
        int aid = task("Call Bob", "Bring notes", "14:05", date(0), "No Repeat", "Active");
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("Alarm_Id", aid));
        Intent tap = tapped(shadowOf(notification_manager).getNotification(aid));

        NotificationDetailActivity activity = Robolectric.buildActivity(NotificationDetailActivity.class, tap).setup().get();
        assertEquals("Call Bob", text(activity, R.id.task_title));
        assertEquals("Bring notes", text(activity, R.id.task_descp));

        click(activity, R.id.action_done);

        assertNull(row(aid));
        assertEquals(0, count("Task"));
        assertEquals("Call Bob: " + context.getString(R.string.activity_task_completed), last_activity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forwardMovesTheTaskToItsNextDateWhereItRingsAgainAndTakesItOffTheDashboard() {
        // AlarmReceiver left the row Inactive when it rang
        int aid = task("Gym", "", "07:00", date(0), "Daily", "Inactive");
        NotificationDetailActivity activity = open(aid);
        DashboardFragment.task_list = new ArrayList<>(Arrays.asList(
                new TaskInfo(aid, "Gym", 3, "Time", "Pending", aid, "07:00", date(0), "Pending", "Daily")));
        DashboardFragment.rv_adapter = new DashboardTaskAdapter(DashboardFragment.task_list, activity);

        click(activity, R.id.action_forward);

        assertArrayEquals(new String[]{date(1), "Forward", "Active"}, row(aid));
        assertTrue(DashboardFragment.task_list.isEmpty());
        assertEquals("Gym: " + context.getString(R.string.activity_task_forwarded), last_activity());
    }

    @Test
    public void dumpMarksTheTaskDumpedAndLeavesADashboardListWithoutItAlone() {
        int other = task("Other", "", "09:00", date(0), "No Repeat", "Active");
        int aid = task("Call Bob", "", "14:05", date(0), "No Repeat", "Inactive");
        NotificationDetailActivity activity = open(aid);
        TaskInfo listed = new TaskInfo(other, "Other", 3, "Time", "Pending", other, "09:00", date(0), "Pending", "No Repeat");
        DashboardFragment.task_list = new ArrayList<>(Arrays.asList(listed));
        DashboardFragment.rv_adapter = new DashboardTaskAdapter(DashboardFragment.task_list, activity);

        click(activity, R.id.action_dump);

        assertArrayEquals(new String[]{date(0), "Dumped", "Inactive"}, row(aid));
        assertEquals(Arrays.asList(listed), DashboardFragment.task_list);
        assertEquals("Call Bob: " + context.getString(R.string.activity_task_dumped), last_activity());
    }

    @Test
    public void editOpensTheTasksEditorAndShareOffersTheTask() {
        int aid = task("Call Bob", "Bring notes", "14:05", date(0), "No Repeat", "Inactive");
        NotificationDetailActivity activity = open(aid);

        click(activity, R.id.action_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTimeTaskActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(aid, edit.getIntExtra("Edit_Time_Id", 0));

        click(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Call Bob"));
    }

    @Test
    public void arrivingAtThePlacePostsTheTaskWhoseScreenShowsItAndDeletesItWithItsGeofence() {
        int tid = place("Buy milk", "[] milk [*] eggs");

        Notification notification = arrive(tid);
        assertEquals("Buy milk", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Task Due At Market - 1 Main St"));

        NotificationDetailLocationActivity activity = Robolectric.buildActivity(NotificationDetailLocationActivity.class,
                tapped(notification)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buy milk", text(activity, R.id.task_title));
        assertEquals("Market", text(activity, R.id.task_place_name));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.check_add_layout)).getChildCount());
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
        NotificationDetailLocationActivity activity = Robolectric.buildActivity(NotificationDetailLocationActivity.class,
                new Intent(context, NotificationDetailLocationActivity.class)
                        .putExtra("Notify_Geo_Task_Id", tid).putExtra("Notify_Geo_Location_Id", tid)).setup().get();
        LocationInfo listed = new LocationInfo(other, "Other", 3, "Location", other, "", "Market", "", LATITUDE, LONGITUDE);
        LocationFragment.task_list = new ArrayList<>(Arrays.asList(listed,
                new LocationInfo(tid, "Buy milk", 3, "Location", tid, "", "Market", "", LATITUDE, LONGITUDE)));
        LocationFragment.rv_adapter = new LocationTaskAdapter(LocationFragment.task_list, activity, null);

        click(activity, R.id.action_delete_location);

        assertEquals(Arrays.asList(listed), LocationFragment.task_list);
        assertEquals(1, count("Task"));
    }

    // ---------------------------------------------------------------------------------------------

    private String date(int days_from_today) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days_from_today);
        return new SimpleDateFormat("dd/MM/yy").format(cal.getTime());
    }

    /** Inserts a pending time task and its Task_Time row; returns the Time_Id (equal to the Task_Id). */
    private int task(String title, String descp, String time, String date, String repeat, String alarm_status) {
        SQLiteDatabase dbw = new SQLiteHelper(context).getWritableDatabase();
        ContentValues task = new ContentValues();
        task.put("Title", title);
        task.put("Description", descp);
        task.put("Type", "Time");
        task.put("Priority", 3);
        task.put("Label", "Work");
        long tid = dbw.insert("Task", null, task);
        ContentValues alarm = new ContentValues();
        alarm.put("Time_Task_Id", tid);
        alarm.put("Time", time);
        alarm.put("Date", date);
        alarm.put("Repeat", repeat);
        alarm.put("Status", "Pending");
        alarm.put("Alarm_Status", alarm_status);
        long aid = dbw.insert("Task_Time", null, alarm);
        dbw.close();
        return (int) aid;
    }

    /** Inserts a location task with its place "Market" at LATITUDE, LONGITUDE; returns the Task_Id (equal to the Location_Id). */
    private int place(String title, String descp) {
        SQLiteDatabase dbw = new SQLiteHelper(context).getWritableDatabase();
        ContentValues task = new ContentValues();
        task.put("Title", title);
        task.put("Description", descp);
        task.put("Type", "Location");
        task.put("Priority", 3);
        task.put("Label", "Work");
        long tid = dbw.insert("Task", null, task);
        ContentValues location = new ContentValues();
        location.put("Location_Task_Id", tid);
        location.put("Place_Id", "place-" + tid);
        location.put("Name", "Market");
        location.put("Latitude", "" + LATITUDE);
        location.put("Longitude", "" + LONGITUDE);
        location.put("Address", "1 Main St");
        location.put("Geo_Status", "Active");
        dbw.insert("Task_Location", null, location);
        dbw.close();
        return (int) tid;
    }

    /**
     * The device is at the place when the fences are registered (at boot), so the fence reports
     * its ENTER; GeofenceService handles that event as the system runs it. Returns the
     * notification it posts.
     */
    private Notification arrive(int tid) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location_manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LATITUDE);
        here.setLongitude(LONGITUDE);
        shadowOf(location_manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        GeofenceService service = Robolectric.buildService(GeofenceService.class, event).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        return shadowOf(notification_manager).getNotification(tid);
    }

    private Map<String, ?> fences() {
        return ReflectionHelpers.getField(LocationServices.GeofencingApi, "fences");
    }

    /** The screen a tap on the notification opens: the last intent of its back stack. */
    private Intent tapped(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private NotificationDetailActivity open(int aid) {
        return Robolectric.buildActivity(NotificationDetailActivity.class, new Intent(context, NotificationDetailActivity.class)
                .putExtra("Notify_Task_Id", aid).putExtra("Notify_Time_Id", aid)).setup().get();
    }

    /** Picks the item from the screen's toolbar menu, as the user does. */
    private void click(Activity activity, int item_id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(item_id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity activity, int view_id) {
        return ((TextView) activity.findViewById(view_id)).getText().toString();
    }

    /** Date, Status and Alarm_Status of a Task_Time row, or null when it is gone. */
    private String[] row(int aid) {
        SQLiteDatabase dbr = new SQLiteHelper(context).getReadableDatabase();
        Cursor cursor = dbr.query("Task_Time", new String[]{"Date", "Status", "Alarm_Status"}, "Time_Id = ?",
                new String[]{"" + aid}, null, null, null);
        String[] row = cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)} : null;
        cursor.close();
        dbr.close();
        return row;
    }

    private int count(String table) {
        SQLiteDatabase dbr = new SQLiteHelper(context).getReadableDatabase();
        Cursor cursor = dbr.query(table, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        dbr.close();
        return count;
    }

    /** "Title: Detail" of the newest Task_Activity row. */
    private String last_activity() {
        SQLiteDatabase dbr = new SQLiteHelper(context).getReadableDatabase();
        Cursor cursor = dbr.query("Task_Activity", new String[]{"Title", "Detail"}, null, null, null, null, "Activity_Id DESC");
        String last = cursor.moveToFirst() ? cursor.getString(0) + ": " + cursor.getString(1) : null;
        cursor.close();
        dbr.close();
        return last;
    }
}

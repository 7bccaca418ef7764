/*
 * Robolectric tests of the start-up scheduling and of the broadcast receivers. Each test seeds the
 * database and preferences, then either calls a receiver's onReceive directly or fires a task
 * alarm through the shadow AlarmManager. It then checks the scheduled alarms, posted
 * notifications, started services and remaining rows. Alarms are identified by the receiver class
 * and request code of their PendingIntent: 983535 for AlarmSetter, 983536 for AlarmRemind, 983537
 * for AlarmProtocol, and a Task_Time id for the AlarmReceiver alarm of that time.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elvara.kronosmanager.alarms.AlarmProtocol;
import com.elvara.kronosmanager.alarms.AlarmRemind;
import com.elvara.kronosmanager.alarms.AlarmSetter;
import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;
import com.elvara.kronosmanager.broadcast_receiver.BootReceiver;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.services.GeofenceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import static com.elvara.kronosmanager.TestData.add_time;
import static com.elvara.kronosmanager.TestData.LATITUDE;
import static com.elvara.kronosmanager.TestData.LONGITUDE;
import static com.elvara.kronosmanager.TestData.activities;
import static com.elvara.kronosmanager.TestData.add_activity;
import static com.elvara.kronosmanager.TestData.add_stats;
import static com.elvara.kronosmanager.TestData.arm;
import static com.elvara.kronosmanager.TestData.count;
import static com.elvara.kronosmanager.TestData.date;
import static com.elvara.kronosmanager.TestData.day;
import static com.elvara.kronosmanager.TestData.give_location;
import static com.elvara.kronosmanager.TestData.idle;
import static com.elvara.kronosmanager.TestData.location_task;
import static com.elvara.kronosmanager.TestData.time_row;
import static com.elvara.kronosmanager.TestData.time_task;
import static com.elvara.kronosmanager.TestData.today_stats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background jobs: start, midnight, morning reminder, weekly clean-up, a task's alarm and its
 * Done action, the harmless alarm of a deleted task, and boot.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private Context context;
    private AlarmManager alarm_manager;
    private NotificationManager notification_manager;

    @Before
    public void setUp() {
        // System services obtained from the test application are shadowed, so the tests can read
        // back the alarms and notifications the code under test produced.
        context = RuntimeEnvironment.getApplication();
        alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void firstStartArmsTheThreeAlarmsStoresLabelsAndOpensDashboardAndTutorial() {
        // With no First_Install or First_Tutorial flags stored, MainActivity takes its first-start
        // path.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(armed(AlarmSetter.class, 983535));
        assertTrue(armed(AlarmRemind.class, 983536));
        assertTrue(armed(AlarmProtocol.class, 983537));
        // Mode 0 is MODE_PRIVATE; containsAll lets the stored set hold labels beyond the five
        // defaults.
        Set<String> labels = context.getSharedPreferences("Task Label Set", 0).getStringSet("Task Labels", null);
        assertTrue(labels.containsAll(Arrays.asList("Personal", "Work", "Shopping", "Errands", "Private")));
        // Most recent first: the tutorial opens over the dashboard
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The second removal returns the earlier start, the dashboard.
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // MainActivity only routes, finishing itself once it has started the other screens.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartsArmOnceADayAndTheReminderOnlyWhileItIsOn() {
        // Marking install and tutorial as done and recording today as the last arming date leaves
        // only the once-a-day rule under test; commit() writes synchronously, so the activity
        // reads these values.
        context.getSharedPreferences("DayMan_Preferences", 0).edit().putString("First_Install", "First_Install_No")
                .putString("First_Tutorial", "First_Tutorial_No").putString("Parent_Alarm_Date", date(0)).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second start on the same day arms nothing.
        assertTrue(shadowOf(alarm_manager).getScheduledAlarms().isEmpty());

        // Dating the last arming yesterday lets the next start arm again, this time with the
        // morning reminder turned off.
        context.getSharedPreferences("DayMan_Preferences", 0).edit().putString("Parent_Alarm_Date", date(-1)).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("daily_reminder", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(armed(AlarmSetter.class, 983535));
        assertFalse(armed(AlarmRemind.class, 983536));
        assertTrue(armed(AlarmProtocol.class, 983537));
        // The start records today's date, so another start later today will do nothing.
        assertEquals(date(0), context.getSharedPreferences("DayMan_Preferences", 0).getString("Parent_Alarm_Date", null));

        // A later day's start leaves the armed weekly clean-up in its week
        long next_week = day(7).getTimeInMillis();
        // The clean-up is pre-armed one week ahead (604800000 ms, seven days) with the same
        // receiver and request code, so if the start re-armed it, the trigger time would differ.
        alarm_manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next_week, 604800000L,
                PendingIntent.getBroadcast(context, 983537, new Intent(context, AlarmProtocol.class), 0));
        context.getSharedPreferences("DayMan_Preferences", 0).edit().putString("Parent_Alarm_Date", date(-1)).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // An unchanged trigger time shows the start left the existing weekly alarm in place.
        assertEquals(next_week, alarm(AlarmProtocol.class, 983537).getTriggerAtMs());
    }

    @Test
    public void midnightSchedulesTodayStepsRepeatsDumpsOverdueAndWritesStats() {
        int forwarded = task("Forwarded", "", "10:00", date(0), "No Repeat", "Forward", "Active");
        int daily = task("Daily", "", "11:00", date(-3), "Daily", "Forward", "Inactive");
        int weekly = task("Weekly", "", "12:00", date(-3), "Weekly", "Forward", "Inactive");
        int monthly = task("Monthly", "", "13:00", date(-3), "Monthly", "Forward", "Inactive");
        int overdue = task("Overdue", "", "09:00", date(-1), "No Repeat", "Pending", "Active");
        // Dumped today, before this run: a run after a reboot
        int dumped = task("Dumped", "", "08:00", date(0), "Daily", "Dumped", "Inactive");

        // Calling onReceive directly does what the alarm's delivery would do.
        new AlarmSetter().onReceive(context, new Intent(context, AlarmSetter.class));

        // time_row gives the row's date, status and alarm status, in the order these assertions
        // read them.
        assertEquals(Arrays.asList(date(0), "Pending", "Active"), time_row(forwarded));
        assertTrue(armed(AlarmReceiver.class, forwarded));
        // A Daily task dated three days ago moves to today, becomes Pending and gets an alarm.
        assertEquals(Arrays.asList(date(0), "Pending", "Active"), time_row(daily));
        assertTrue(armed(AlarmReceiver.class, daily));
        // A Weekly task moves seven days on from its date: -3 + 7 = 4. It stays Forward and gets
        // no alarm, because the new date is not today.
        assertEquals(Arrays.asList(date(4), "Forward", "Active"), time_row(weekly));
        Calendar next_month = day(-3);
        next_month.add(Calendar.MONTH, 1);
        // A Monthly task moves one calendar month, computed with Calendar here as well, so month
        // lengths are handled the same way; for example 28/01 becomes 28/02.
        assertEquals(Arrays.asList(new SimpleDateFormat("dd/MM/yy").format(next_month.getTime()), "Forward", "Active"), time_row(monthly));
        assertFalse(armed(AlarmReceiver.class, weekly));
        assertEquals(Arrays.asList(date(-1), "Dumped", "Inactive"), time_row(overdue));
        // A row already dumped today is neither changed nor re-armed, which would be the case when
        // the job runs again after a reboot.
        assertEquals(Arrays.asList(date(0), "Dumped", "Inactive"), time_row(dumped));
        assertFalse(armed(AlarmReceiver.class, dumped));
        // activities() lists "title|detail" strings, so exactly one entry means the row dumped
        // earlier was not logged a second time.
        assertEquals(Arrays.asList("Overdue|" + context.getString(R.string.activity_task_incomplete)), activities());
        // The first value matches the two rows made Pending for today; the second, which the Done
        // action raises in a later test, stays 0.
        assertEquals(Arrays.asList(2, 0), today_stats());
    }

    @Test
    public void morningReminderTellsTheTasksPendingTodayAndOpensTheDashboard() {
        task("One", "", "10:00", date(0), "No Repeat", "Pending", "Active");
        task("Two", "", "11:00", date(0), "Daily", "Pending", "Active");
        // This Forward row is dated two days ahead and is left out of the count.
        task("Later", "", "11:00", date(2), "No Repeat", "Forward", "Active");

        new AlarmRemind().onReceive(context, new Intent(context, AlarmRemind.class));

        Notification notification = shadowOf(notification_manager).getNotification(983536);
        // Only the two Pending rows are counted, so the text says 2 tasks.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2 tasks"));
        // Tapping the reminder opens the dashboard.
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void morningReminderPostsNothingWhileTheSettingIsOff() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("daily_reminder", false).commit();
        task("One", "", "10:00", date(0), "No Repeat", "Pending", "Active");

        new AlarmRemind().onReceive(context, new Intent(context, AlarmRemind.class));

        // Not even an empty reminder is posted.
        assertTrue(shadowOf(notification_manager).getAllNotifications().isEmpty());
    }

    @Test
    public void weeklyCleanUpDumpsOverdueTasksAndKeepsTheNewest20Activities() {
        // 25 old activities, all with the same date text.
        for (int i = 1; i <= 25; i++) {
            add_activity("Old " + i, "x", "01 Jan");
        }
        int overdue = task("Overdue", "", "09:00", date(-2), "No Repeat", "Pending", "Active");
        int today = task("Today", "", "09:00", date(0), "No Repeat", "Pending", "Active");

        new AlarmProtocol().onReceive(context, new Intent(context, AlarmProtocol.class));

        // A Pending row dated two days ago is dumped and keeps its date.
        assertEquals(Arrays.asList(date(-2), "Dumped", "Inactive"), time_row(overdue));
        // Today's Pending row is left as it is.
        assertEquals(Arrays.asList(date(0), "Pending", "Active"), time_row(today));
        List<String> kept = activities();
        // 25 old entries plus the new incomplete one make 26, trimmed to 20: the new entry and Old
        // 7 to Old 25 remain, while Old 1 to Old 6 are removed.
        assertEquals(20, kept.size());
        assertTrue(kept.contains("Overdue|" + context.getString(R.string.activity_task_incomplete)));
        assertTrue(kept.contains("Old 7|x"));
        assertFalse(kept.contains("Old 6|x"));
    }

    @Test
    public void taskAlarmPostsItsNotificationOnceAndMarksItInactive() throws Exception {
        // A snooze interval makes the alarm fire again, which the second half of this test uses.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("snooze_time", "15 minutes").commit();
        int aid = task("Call Bob", "Bring notes", "14:05", date(0), "No Repeat", "Pending", "Active");
        arm(aid, aid, "14:05", "No Repeat");

        fire(aid);

        Notification notification = shadowOf(notification_manager).getNotification(aid);
        assertEquals("Call Bob", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The expected due time is 14:05 in 12-hour form with an AM/PM marker in the default
        // locale, for example "02:05 PM".
        String due = new SimpleDateFormat("hh:mm a").format(new SimpleDateFormat("HH:mm").parse("14:05"));
        assertEquals("Task Due " + due + "\nBring notes", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no tone settings stored, the notification uses the default alarm sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), notification.sound);
        // The first firing sets the row's alarm status to Inactive.
        assertEquals("Inactive", time_row(aid).get(2));

        // The snooze repeat finds the row Inactive and posts nothing again
        notification_manager.cancelAll();
        // This second firing plays the role of the snooze repeat.
        fire(aid);
        assertTrue(shadowOf(notification_manager).getAllNotifications().isEmpty());
    }

    @Test
    public void taskAlarmSoundFollowsTheSettings() {
        int silent = task("Silent", "", "10:00", date(0), "No Repeat", "Pending", "Active");
        int tuned = task("Tuned", "", "10:00", date(0), "No Repeat", "Pending", "Active");

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notification_tone_status", false).commit();
        // The intent carries the Alarm_Id extra, as an armed alarm's intent would.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("Alarm_Id", silent));
        // With the tone turned on, the notification uses the stored ringtone URI rather than the
        // default.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notification_tone_status", true)
                .putString("notifications_ringtone", "content://media/internal/audio/media/7").commit();
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("Alarm_Id", tuned));

        assertNull(shadowOf(notification_manager).getNotification(silent).sound);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), shadowOf(notification_manager).getNotification(tuned).sound);
    }

    @Test
    public void doneActionRemovesNotificationAndSnoozingAlarmDeletesOneOffTaskCountsAndLogsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("snooze_time", "15 minutes").commit();
        add_stats(1);
        int aid = task("Call Bob", "", "14:05", date(0), "No Repeat", "Pending", "Active");
        arm(aid, aid, "14:05", "No Repeat");
        fire(aid);

        // The first action is Done; send() fires its PendingIntent as a tap would.
        shadowOf(notification_manager).getNotification(aid).actions[0].actionIntent.send();
        idle();

        // Done removes the notification and cancels the alarm. A one-off task with only this time
        // loses both its Task_Time row and its Task row, raises the second stats value to 1, and
        // is logged as completed.
        assertNull(shadowOf(notification_manager).getNotification(aid));
        assertFalse(armed(AlarmReceiver.class, aid));
        assertNull(time_row(aid));
        assertEquals(0, count("Task"));
        assertEquals(1, (int) today_stats().get(1));
        assertEquals(Arrays.asList("Call Bob|" + context.getString(R.string.activity_task_completed)), activities());
    }

    @Test
    public void doneActionOnOneTimeOfATaskKeepsTheTaskForItsOtherTimes() throws Exception {
        // time_task returns the Task_Id first and the Time_Id second; add_time gives the same task
        // a second time three days later.
        int[] ids = time_task("Swim", "", 3, "Work", "14:05", date(0), "No Repeat", "Pending", "Active");
        add_time(ids[0], date(3));
        // arm takes the Time_Id first and the Task_Id second.
        arm(ids[1], ids[0], "14:05", "No Repeat");
        fire(ids[1]);

        shadowOf(notification_manager).getNotification(ids[1]).actions[0].actionIntent.send();
        idle();

        // Only the completed time's row is deleted; the task stays because it still has another
        // time.
        assertNull(time_row(ids[1]));
        assertEquals(1, count("Task"));
    }

    @Test
    public void doneActionMovesRepeatingTaskToItsNextDateAndRingsThere() throws Exception {
        int aid = task("Gym", "", "07:00", date(0), "Weekly", "Pending", "Active");
        arm(aid, aid, "07:00", "Weekly");
        fire(aid);

        shadowOf(notification_manager).getNotification(aid).actions[0].actionIntent.send();
        idle();

        // Done moves a Weekly task seven days on, sets it to Forward and keeps it Active.
        assertEquals(Arrays.asList(date(7), "Forward", "Active"), time_row(aid));
        assertEquals(1, count("Task"));
    }

    @Test
    public void alarmOfADeletedTaskPostsNothing() {
        int aid = task("Gone", "", "10:00", date(0), "No Repeat", "Pending", "Active");
        arm(aid, aid, "10:00", "No Repeat");
        // The rows are deleted directly while the alarm stays armed, as if the task had been
        // deleted without cancelling its alarm.
        SQLiteDatabase dbw = new SQLiteHelper(context).getWritableDatabase();
        dbw.delete("Task_Time", null, null);
        dbw.delete("Task", null, null);
        dbw.close();

        fire(aid);

        // The receiver finds no row for the alarm and posts nothing.
        assertTrue(shadowOf(notification_manager).getAllNotifications().isEmpty());
    }

    @Test
    public void bootArmsTheThreeAlarmsAgainAndRegistersEveryLocationTasksGeofence() {
        // The device's location is set to the same point as the places, so it is inside every
        // fence.
        give_location(LATITUDE, LONGITUDE);
        int market = place("Buy milk", "Market");
        int office = place("Sign papers", "Office");

        // Simulates the device finishing boot.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertTrue(armed(AlarmSetter.class, 983535));
        assertTrue(armed(AlarmRemind.class, 983536));
        assertTrue(armed(AlarmProtocol.class, 983537));
        // The device stands in both circles, so each fence reports its ENTER at once
        assertEquals(Arrays.asList(market, office), fenced_tasks());
    }

    @Test
    public void bootWithGpsOffRegistersTheGeofencesOnceGpsIsTurnedOn() {
        give_location(LATITUDE, LONGITUDE);
        int market = place("Buy milk", "Market");
        LocationManager location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before boot.
        shadowOf(location_manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // While GPS is off, boot registers no fences.
        assertTrue(fenced_tasks().isEmpty());

        shadowOf(location_manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on and broadcasting the provider change is enough for the fence to be
        // registered.
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertTrue(fenced_tasks().contains(market));
    }

    // ---------------------------------------------------------------------------------------------

    /** Inserts a location task with its place at LATITUDE, LONGITUDE; returns the Task_Id. */
    private int place(String title, String name) {
        // location_task returns the Task_Id first.
        return location_task(title, "", 3, "Work", name, "1 Main St", LATITUDE, LONGITUDE)[0];
    }

    /** Task ids of the geofence events sent to GeofenceService so far. */
    private List<Integer> fenced_tasks() {
        List<Integer> tasks = new ArrayList<>();
        // Removes every service start recorded so far, so a later call sees only new starts; every
        // one of them has to be GeofenceService.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertEquals(GeofenceService.class.getName(), started.getComponent().getClassName());
            // Reads 0 if an event carries no task id.
            tasks.add(started.getIntExtra("Geo_Task_Id", 0));
        }
        return tasks;
    }

    /** Inserts a time task and its one Task_Time row; returns the Time_Id. */
    private int task(String title, String descp, String time, String date, String repeat, String status, String alarm_status) {
        // Index 1 of the returned ids is the Time_Id.
        return time_task(title, descp, 3, "Work", time, date, repeat, status, alarm_status)[1];
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver, int request_code) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarm_manager).getScheduledAlarms()) {
            // Both the request code and the receiver class have to match, so a task alarm whose
            // time id equals a fixed job's code is not mistaken for that job.
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == request_code
                    && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        // Returns null when nothing matches, so armed() returns false.
        return null;
    }

    private boolean armed(Class<?> receiver, int request_code) {
        return alarm(receiver, request_code) != null;
    }

    /** The system delivers the task's armed alarm to AlarmReceiver. */
    private void fire(int aid) {
        // fireAlarm delivers the alarm's PendingIntent as the system would when the trigger time
        // is reached.
        shadowOf(alarm_manager).fireAlarm(alarm(AlarmReceiver.class, aid));
        idle();
    }
}

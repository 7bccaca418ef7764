/*
 * Drives the hidden debug screen through its options menu and checks what each item shows or does.
 * Tasks are inserted with the shared TestData helpers before the activity is built, so the first
 * screen already lists them. The private helpers pick a menu item and either read the text area or
 * answer the alarm and geofence checks. The alarm test calls the routines in order: parent alarm,
 * then task protocol, then the checks. Each check depends on the rows left by the step before it.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;
import com.elvara.kronosmanager.broadcast_receiver.BootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import static com.elvara.kronosmanager.TestData.date;
import static com.elvara.kronosmanager.TestData.give_location;
import static com.elvara.kronosmanager.TestData.idle;
import static com.elvara.kronosmanager.TestData.location_task;
import static com.elvara.kronosmanager.TestData.time_row;
import static com.elvara.kronosmanager.TestData.time_task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug screen, started directly (the dashboard keeps its menu item hidden).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    /**
     * The application context used to reach preferences and the alarm service in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Inserts a one-off time task and its Task_Time row; returns the Time_Id. */
    private int task(String title, String time, String date) {
        // Uses priority 3, label Work, No Repeat, Pending and Active throughout. It returns index
        // 1 of the pair time_task gives back.
        return time_task(title, "", 3, "Work", time, date, "No Repeat", "Pending", "Active")[1];
    }

    /**
     * Each item replaces the text in debug_info, so the helper clicks first and reads afterwards.
     * The result is that item's dump only.
     */
    private String shown(DebugActivity debug, int item) {
        shadowOf(debug).clickMenuItem(item);
        return ((TextView) debug.findViewById(R.id.debug_info)).getText().toString();
    }

    /**
     * Depth-first search in child order. It returns the first EditText found, or null when the
     * tree holds none.
     */
    private EditText edit_text(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit_text(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // Asks the screen's "Check alarm" or "Check geofence" dialog about this id and returns its answer
    private String check(DebugActivity debug, int item, Object aid) {
        // The item opens a dialog, so the looper is idled before the latest dialog is read.
        shadowOf(debug).clickMenuItem(item);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Concatenating with "" lets callers pass an int id or any string, such as "" or "x", to
        // reach the not-a-number answer.
        edit_text(dialog.getWindow().getDecorView()).setText("" + aid);
        // Pressing the positive button runs the check. The second idle lets its toast appear
        // before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsTheTablesAndSettingsAndOpensThePowerSavingAdvice() {
        // Inserted before the activity is built, so the Task table shown on open holds this row as
        // entry 1.
        task("Call Bob", "10:00", date(0));
        // Only remind_time is written here, which is why the settings dump later reads NA for
        // snooze.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("remind_time", "30 minutes before").commit();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();

        // The screen opens on the Task table without any menu click.
        assertTrue(((TextView) debug.findViewById(R.id.debug_info)).getText().toString().startsWith("Task\n\n1) Call Bob - "));
        // Row fields come out in the order id, time, date, repeat, status and alarm status. The
        // [1] is the Time_Id of the only inserted row.
        assertTrue(shown(debug, R.id.action_task_time).startsWith("Task_Time\n\n1) [1] - 10:00 - " + date(0) + " - No Repeat - Pending - Active"));
        assertTrue(shown(debug, R.id.action_task_location).startsWith("Task_Location"));
        assertTrue(shown(debug, R.id.action_task_activity).startsWith("Task_Activity"));
        assertTrue(shown(debug, R.id.action_task_stats).startsWith("Task_Stats"));
        assertTrue(shown(debug, R.id.action_task_log).startsWith("DayMan_Logs"));
        assertTrue(shown(debug, R.id.action_show_settings).contains("Remind Time : 30 minutes before\nSnooze Time : NA"));

        shadowOf(debug).clickMenuItem(R.id.action_show_compat);
        // getNextStartedActivity takes the intent queued by the click, which must be the
        // power-saving advice screen.
        assertEquals(CompatibilityActivity.class.getName(), shadowOf(debug).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routinesRunByHandArmTodayDumpOverdueAndTheCheckTellsWhichAlarmIsArmed() {
        // Set before the routine runs, so the reminder offset applies: a 10:00 task gives an alarm
        // at 09:00.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("remind_time", "1 hour before").commit();
        int today = task("Today", "10:00", date(0));
        // Dated yesterday, so the protocol below treats it as overdue.
        int overdue = task("Overdue", "09:00", date(-1));
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();

        // Runs the parent alarm routine by hand, which schedules the reminder alarm for today's
        // task.
        shadowOf(debug).clickMenuItem(R.id.action_parent_alarm);
        AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarm_manager).getNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // 10:00 minus the one-hour reminder gives the 09:00 trigger.
        assertEquals("09:00", new SimpleDateFormat("HH:mm").format(alarm.triggerAtTime));
        // The stats row is keyed by today's day of month, and it must contain "2 - 0" after the
        // run.
        assertTrue(shown(debug, R.id.action_task_stats).contains(Calendar.getInstance().get(Calendar.DATE) + ") 2 - 0"));

        // The protocol changes the status of yesterday's task only. get(1) of a time row is its
        // status.
        shadowOf(debug).clickMenuItem(R.id.action_task_protocol);
        assertEquals("Dumped", time_row(overdue).get(1));
        assertEquals("Pending", time_row(today).get(1));

        // Today's row still has its alarm, so it answers up. The dumped overdue row answers down.
        assertEquals("Alarm is up : " + today, check(debug, R.id.action_check_alarm, today));
        assertEquals("Alarm is down : " + overdue, check(debug, R.id.action_check_alarm, overdue));
        // An id with no inserted row also gets the down answer.
        assertEquals("Alarm is down : 983535", check(debug, R.id.action_check_alarm, 983535));
        // An empty entry fails the number check before any alarm is looked up.
        assertEquals("Alarm id must be a number", check(debug, R.id.action_check_alarm, ""));

        // A daily task last dated in an earlier month comes to today
        int daily = time_task("Stretch", "", 3, "Work", "11:00", date(-40), "Daily", "Forward", "Inactive")[1];
        // Forty days back is always in an earlier month, since no month is longer than 31 days.
        // The second parent-alarm run moves the Daily Forward Inactive row to today, Pending and
        // Active.
        shadowOf(debug).clickMenuItem(R.id.action_parent_alarm);
        assertEquals(Arrays.asList(date(0), "Pending", "Active"), time_row(daily));
    }

    @Test
    public void theGeofenceCheckTellsWhichTaskHasItsFence() {
        // Index 0 is the Task_Id, which the geofence check takes as its id.
        int fenced = location_task("Buy milk", "", 3, "Work", "Market", "1 Main St", 12.97, 77.59)[0];
        // Places the device at the fence's own coordinates before the fences are registered.
        give_location(12.97, 77.59);
        // Fences are registered through the boot broadcast here, not through the debug screen.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();

        assertEquals("Alarm is up : " + fenced, check(debug, R.id.action_check_geo_fence, fenced));
        // The next id has no location task, so no fence answers for it.
        assertEquals("Alarm is down : " + (fenced + 1), check(debug, R.id.action_check_geo_fence, fenced + 1));
        // A non-numeric entry gets the same message as in the alarm check.
        assertEquals("Alarm id must be a number", check(debug, R.id.action_check_geo_fence, "x"));
    }
}

/*
 * Drives SettingsActivity in Robolectric by tapping its preference list and answering the dialogs
 * it opens. It then reads back the default SharedPreferences, the "Alarm_Reset_All" flag kept in
 * the "DayMan_Preferences" file, and the alarms the shadow AlarmManager holds. The first test
 * carries the remind and snooze choices through the task form into a scheduled AlarmReceiver
 * alarm. The second checks which preferences set the reset flag, and that MainActivity, started
 * afterwards, arms alarms per the new settings and clears the flag.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.elvara.kronosmanager.alarms.AlarmRemind;
import com.elvara.kronosmanager.alarms.AlarmSetter;
import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static com.elvara.kronosmanager.TestData.date;
import static com.elvara.kronosmanager.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: what the user picks is stored under the keys the alarm code reads, and
 * the alarms follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The screens and the checks share this application context, so the preferences and system
     * services read here are the ones the activities wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // Taps the preference of this key in the settings list, as the user does
    private void tap(SettingsActivity activity, String key) {
        // Finds the row by scanning the adapter for a Preference whose key matches. The click
        // passes a null view and uses the position as the id, and idle() lets dialogs and posted
        // work settle before the caller looks.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no adapter item has the key, so a renamed key fails here instead of
        // silently tapping nothing.
        throw new AssertionError("no preference " + key);
    }

    // Taps a list preference, then the entry at this position in its dialog
    private void choose(SettingsActivity activity, String key, int position) {
        tap(activity, key);
        // The list preference opens an AlertDialog, and the latest one is its choice list, so
        // position 1 selects the second entry.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, position);
        idle();
    }

    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String reset_flag() {
        // Null until some code writes the flag, which the second test relies on after changing
        // settings that must not set it.
        return context.getSharedPreferences("DayMan_Preferences", Context.MODE_PRIVATE).getString("Alarm_Reset_All", null);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given receiver class, or
     * null when none does; only the component class name is compared.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm_of(Class<?> receiver) {
        AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarm_manager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void remindEarlierAndSnoozeAreStoredAndMoveANewTasksAlarm() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Position 1 of each list is stored as "15 minutes before" and "15 minutes", as the
        // asserts below read back.
        choose(settings, "remind_time", 1);
        choose(settings, "snooze_time", 1);
        assertEquals("15 minutes before", settings().getString("remind_time", null));
        assertEquals("15 minutes", settings().getString("snooze_time", null));
        // Changing remind or snooze sets the flag to "Alarm_Reset_All_Yes".
        assertEquals("Alarm_Reset_All_Yes", reset_flag());

        // A new daily task, today at 12:00, through the task form
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // AsyncTasks run in place from here on, so the insert has finished before the alarm is
        // looked up. Date entry 0 and repeat entry 1 are picked, and the time dialog is set to
        // 12:00 and confirmed.
        CreateTaskActivity create = Robolectric.buildActivity(CreateTaskActivity.class).setup().get();
        idle();
        ((EditText) create.findViewById(R.id.task_title)).setText("Lunch");
        create.findViewById(R.id.task_sched_date_pick).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 0, 0);
        create.findViewById(R.id.task_sched_repeat).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 1, 1);
        create.findViewById(R.id.task_sched_time_pick).performClick();
        TimePickerDialog time_dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time_dialog.updateTime(12, 0);
        time_dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        create.findViewById(R.id.fab_create_task_insert).performClick();
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarm_of(AlarmReceiver.class);
        // With reminders 15 minutes before, the 12:00 task is expected to ring at 11:45 today.
        // Both sides are formatted to the minute, so seconds do not matter.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 11);
        expected.set(Calendar.MINUTE, 45);
        SimpleDateFormat minute = new SimpleDateFormat("dd/MM/yy HH:mm");
        assertEquals(minute.format(expected.getTime()), minute.format(new Date(alarm.triggerAtTime)));
        // The alarm's repeat interval follows the 15-minute snooze.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
    }

    @Test
    public void onlyReminderChangesAskForReArmingAndDailyReminderOffArmsNoMorningReminder() {
        // Settled: installed, tutorial seen, alarms armed today
        context.getSharedPreferences("DayMan_Preferences", Context.MODE_PRIVATE).edit()
                .putString("First_Install", "First_Install_No").putString("First_Tutorial", "First_Tutorial_No")
                .putString("Parent_Alarm_Date", date(0)).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();

        // The input type and notification tone are changed first, and neither may set the reset
        // flag.
        choose(settings, "input_type", 1);
        tap(settings, "notification_tone_status");
        assertEquals("Voice Input", settings().getString("input_type", null));
        assertFalse(settings().getBoolean("notification_tone_status", true));
        assertNull(reset_flag());

        // Turning the daily reminder off is the change that does set the flag.
        tap(settings, "daily_reminder");
        assertFalse(settings().getBoolean("daily_reminder", true));
        assertEquals("Alarm_Reset_All_Yes", reset_flag());

        // Started with the settled prefs, MainActivity schedules an AlarmSetter alarm but no
        // AlarmRemind one, because the daily reminder is off. It also sets the flag back to
        // "Alarm_Reset_All_No".
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(alarm_of(AlarmSetter.class) != null);
        assertNull(alarm_of(AlarmRemind.class));
        assertEquals("Alarm_Reset_All_No", reset_flag());
    }
}

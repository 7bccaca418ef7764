/*
 * Exercises DashboardActivity under Robolectric with task rows written straight into the database:
 * which tasks it lists, how the stored sort orders them, what tapping or long-pressing a row does,
 * and how done, forward and dump change the Task and Task_Time rows, the alarms, today's stats and
 * the activity log. The rate menu item is checked once without and once with an app that resolves
 * the store Intent. AsyncTasks run inline from setUp, so after idle each action's writes are
 * complete.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvara.kronosmanager.fragments.ZeroFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.elvara.kronosmanager.TestData.activities;
import static com.elvara.kronosmanager.TestData.add_stats;
import static com.elvara.kronosmanager.TestData.arm;
import static com.elvara.kronosmanager.TestData.count;
import static com.elvara.kronosmanager.TestData.date;
import static com.elvara.kronosmanager.TestData.idle;
import static com.elvara.kronosmanager.TestData.row;
import static com.elvara.kronosmanager.TestData.row_action;
import static com.elvara.kronosmanager.TestData.start_dashboard;
import static com.elvara.kronosmanager.TestData.time_row;
import static com.elvara.kronosmanager.TestData.time_task;
import static com.elvara.kronosmanager.TestData.titles;
import static com.elvara.kronosmanager.TestData.today_stats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard: today's pending tasks, their sort, the row actions done / forward / dump as
 * alarms/TaskManager does them, and the rate item.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * date(n) is the stored date n days from now; date(1) is the date a Daily task moves to once
     * it is done.
     */
    private final String today = date(0);

    @Before
    public void setUp() {
        // TaskManager writes on AsyncTasks: run them in place, their onPostExecute on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void dashboardListsTodaysPendingTasksInTheStoredSort() {
        // Holds {Task_Id, Time_Id}, compared later with the extras of the detail Intent.
        int[] low_early = add_task("Low early", 1, "08:00", today, "No Repeat", "Pending");
        add_task("High late", 3, "20:00", today, "No Repeat", "Pending");
        // Three days out and Forward, so it must stay out of today's list.
        add_task("Not today", 5, "09:00", date(3), "No Repeat", "Forward");
        DashboardActivity activity = start_dashboard().get();
        // With no Task_Sort stored, the list is by time left.
        assertEquals(Arrays.asList("Low early", "High late"), titles(rv(activity)));

        // Sorting by priority stores "Task_Sort_Priority" under Task_Sort and puts priority 3
        // before priority 1.
        shadowOf(activity).clickMenuItem(R.id.sort_priority);
        idle();
        assertEquals("Task_Sort_Priority", context.getSharedPreferences("DayMan_Preferences", Context.MODE_PRIVATE)
                .getString("Task_Sort", null));
        assertEquals(Arrays.asList("High late", "Low early"), titles(rv(activity)));

        // Back to time left, 08:00 comes before 20:00 again.
        shadowOf(activity).clickMenuItem(R.id.sort_time_left);
        idle();
        assertEquals(Arrays.asList("Low early", "High late"), titles(rv(activity)));

        // A row opens the task's detail screen.
        row(rv(activity), 0).findViewById(R.id.task_info).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailTaskActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(low_early[0], opened.getIntExtra("Task_Id", -1));
        assertEquals(low_early[1], opened.getIntExtra("Time_Id", -1));

        // A held row's holder, bound to another task, shows that task's info.
        View held = row(rv(activity), 0);
        // The long press shows this row's actions; rebinding its holder to position 1 must bring
        // back the info view rather than keep the shown actions.
        held.findViewById(R.id.task_info).performLongClick();
        rv(activity).getAdapter().bindViewHolder(rv(activity).getChildViewHolder(held), 1);
        assertEquals(View.VISIBLE, held.findViewById(R.id.task_info).getVisibility());
    }

    @Test
    public void noPendingTaskShowsZeroFragment() {
        // The only task is Forward and two days away, so nothing is pending today.
        add_task("Later", 1, "08:00", date(2), "No Repeat", "Forward");
        DashboardActivity activity = start_dashboard().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ZeroFragment);
    }

    @Test
    public void doneFromARowEndsAOneOffTaskAndMovesARepeatingOne() {
        int[] once = add_armed_task("Once", "08:00", "No Repeat");
        int[] daily = add_armed_task("Daily", "09:00", "Daily");
        // Stats are seeded for two tasks; once both are done, today_stats reads 2 and 2.
        add_stats(2);
        DashboardActivity activity = start_dashboard().get();
        // Both rows' actions are shown before either is tapped
        View once_row = row(rv(activity), 0), daily_row = row(rv(activity), 1);
        once_row.findViewById(R.id.task_info).performLongClick();
        daily_row.findViewById(R.id.task_info).performLongClick();

        once_row.findViewById(R.id.img_done).performClick();
        idle();
        // Done on a No Repeat task deletes both its Task row and its Task_Time row.
        assertEquals(0, count("Task", "Task_Id = ?", once[0]));
        assertEquals(0, count("Task_Time", "Time_Id = ?", once[1]));

        daily_row.findViewById(R.id.img_done).performClick();
        idle();
        assertEquals(1, count("Task", "Task_Id = ?", daily[0]));
        // Done on a Daily task keeps the task and moves its time row to tomorrow as Forward, with
        // Alarm_Status still Active.
        assertEquals(Arrays.asList(date(1), "Forward", "Active"), time_row(daily[1]));

        assertEquals(0, rv(activity).getAdapter().getItemCount());
        // Neither task keeps an alarm once it is done.
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(Arrays.asList(2, 2), today_stats());
        assertEquals(Arrays.asList("Once|Task completed", "Daily|Task completed"), activities());
    }

    @Test
    public void forwardFromARowMovesItToComingUp() {
        int[] task = add_armed_task("Call", "08:00", "No Repeat");
        add_stats(1);
        DashboardActivity activity = start_dashboard().get();

        row_action(rv(activity), 0, R.id.img_forward);

        // Forward keeps today's date but sets the status to Forward; the alarm is cancelled and
        // the stats seeded for one task read 0 and 0.
        assertEquals(Arrays.asList(today, "Forward", "Active"), time_row(task[1]));
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(Arrays.asList(0, 0), today_stats());
        assertEquals(Arrays.asList("Call|Task forwarded"), activities());
        assertEquals(0, rv(activity).getAdapter().getItemCount());
    }

    @Test
    public void dumpFromARowMovesItToTheDumpBin() {
        int[] task = add_armed_task("Gym", "08:00", "Weekly");
        add_stats(1);
        DashboardActivity activity = start_dashboard().get();

        row_action(rv(activity), 0, R.id.img_dump);

        // Dump keeps the date and sets the status to Dumped and the alarm status to Inactive.
        assertEquals(Arrays.asList(today, "Dumped", "Inactive"), time_row(task[1]));
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(Arrays.asList(0, 0), today_stats());
        assertEquals(Arrays.asList("Gym|Task dumped"), activities());
    }

    @Test
    public void rateOpensTheStorePageOrSaysTheStoreIsMissing() {
        DashboardActivity activity = start_dashboard().get();
        // With activity checking on, startActivity throws for an Intent that nothing resolves, so
        // the first tap takes the missing-store path and shows the toast.
        shadowOf(context).checkActivities(true);

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("Google Play Store not found.", ShadowToast.getTextOfLatestToast());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elvara.kronosmanager"));
        ResolveInfo store_app = new ResolveInfo();
        store_app.activityInfo = new ActivityInfo();
        store_app.activityInfo.packageName = "store";
        store_app.activityInfo.name = "store.Details";
        // Registering a resolving app for the store Intent lets the second tap start it.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(store, store_app);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(store.getData(), opened.getData());
    }

    // ---------------------------------------------------------------- helpers

    /** Writes a Task and its Task_Time row as the time task form does; returns {Task_Id, Time_Id}. */
    private int[] add_task(String title, int priority, String time, String date, String repeat, String status) {
        // Every seeded task has an empty description, the label "Personal" and Alarm_Status
        // Active.
        return time_task(title, "", priority, "Personal", time, date, repeat, status, "Active");
    }

    /** A task pending today with its alarm set, as the app sets it. */
    private int[] add_armed_task(String title, String time, String repeat) {
        int[] ids = add_task(title, 1, time, today, repeat, "Pending");
        // arm takes the time id first and the task id second, the reverse of the array's order.
        arm(ids[1], ids[0], time, repeat);
        return ids;
    }

    private RecyclerView rv(DashboardActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.dashboard_task_view);
    }
}

/*
 * Exercises the dashboard's Coming up, dump bin, label tabs and location lists against rows
 * written directly to the database. Each test writes tasks through the helpers, starts the
 * dashboard, opens a list from the drawer or toolbar, and checks titles, started intents or
 * database rows after a row action. Row actions also run against views held from before a list
 * changed, to check that each holder acts on its own task. The controller field is shared so one
 * test can drive the lifecycle after a delete.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvara.kronosmanager.fragments.DumpFragment;
import com.elvara.kronosmanager.fragments.ForwardFragment;
import com.elvara.kronosmanager.fragments.ZeroFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.elvara.kronosmanager.TestData.activities;
import static com.elvara.kronosmanager.TestData.add_stats;
import static com.elvara.kronosmanager.TestData.count;
import static com.elvara.kronosmanager.TestData.date;
import static com.elvara.kronosmanager.TestData.idle;
import static com.elvara.kronosmanager.TestData.location_task;
import static com.elvara.kronosmanager.TestData.open;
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
 * The dashboard's other lists: Coming up, the dump bin, the labels and the location tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by start() so a test can later pause, stop and restart the same dashboard.
     */
    private ActivityController<DashboardActivity> controller;

    @Before
    public void setUp() {
        // TaskManager writes on AsyncTasks: run them in place, their onPostExecute on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void comingUpListsForwardedTasksByDate() {
        // 400 days ahead lands in the next year, so it sorts after the 2- and 35-day tasks.
        int[] next_year = add_task("Next year", "Home", "10:00", date(400), "Forward");
        int[] soon = add_task("Soon", "Home", "10:00", date(2), "Forward");
        add_task("Next month", "Home", "10:00", date(35), "Forward");
        // A Pending task dated today, which is expected not to appear among the forwarded tasks.
        add_task("Today", "Home", "10:00", date(0), "Pending");
        DashboardActivity activity = start();

        RecyclerView rv = open(activity, R.id.nav_coming_up, R.id.forward_task_view);
        assertEquals("Coming Up", activity.getSupportActionBar().getTitle());
        // Ordered by date, 2, 35 and 400 days ahead, not by insertion order. The Pending task is
        // absent.
        assertEquals(Arrays.asList("Soon", "Next month", "Next year"), titles(rv));

        row(rv, 0).findViewById(R.id.task_info).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailForwardActivity.class.getName(), opened.getComponent().getClassName());
        // The opened intent carries both ids of the first row, the Soon task.
        assertEquals(soon[0], opened.getIntExtra("Task_Id", -1));
        assertEquals(soon[1], opened.getIntExtra("Time_Id", -1));

        // A held row edits its own task after a row above it has left the list.
        View held = row(rv, 2);
        held.findViewById(R.id.task_info).performLongClick();
        // Schedules Soon for today, removing the row above the held one. The held holder's
        // position then shifts from 2 to 1.
        row_action(rv, 0, R.id.img_schedule_now);
        held.findViewById(R.id.img_edit).performClick();
        assertEquals(next_year[0], shadowOf(activity).getNextStartedActivity().getIntExtra("Edit_Task_Id", -1));
        // Its holder, bound to another task, shows that task's info.
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(held), 0);
        assertEquals(View.VISIBLE, held.findViewById(R.id.task_info).getVisibility());
    }

    @Test
    public void dumpBinBringsATaskBackForToday() {
        add_task("Kept", "Home", "10:00", date(-1), "Dumped");
        // Set for 23:59 so today's time is still ahead in almost every run, letting scheduling arm
        // an alarm.
        int[] back = add_task("Back", "Home", "23:59", date(-2), "Dumped");
        // Sets up today's stats row, whose first value is asserted as 1 below.
        add_stats(0);
        DashboardActivity activity = start();

        RecyclerView rv = open(activity, R.id.nav_dump_bin, R.id.forward_task_view);
        // Kept, dated yesterday, lists before Back, dated two days ago.
        assertEquals(Arrays.asList("Kept", "Back"), titles(rv));
        row_action(rv, 1, R.id.img_schedule_now);

        assertEquals(Arrays.asList(date(0), "Pending", "Active"), time_row(back[1]));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm, for Back, because Kept was left alone.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm's Alarm_Id extra is the Time_Id of the rescheduled row.
        assertEquals(back[1], shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()
                .getIntExtra("Alarm_Id", -1));
        assertEquals(1, (int) today_stats().get(0));
        // Log entries read Title|Detail. Back's entry is the only one written.
        assertEquals(Arrays.asList("Back|Task scheduled for today"), activities());
        // The rescheduled task leaves the dump bin at once.
        assertEquals(Arrays.asList("Kept"), titles(rv));
    }

    @Test
    public void deletingTheLastTaskOfAListShowsZeroFragmentOnReturn() {
        int[] task = add_task("Gone", "Home", "10:00", date(-1), "Dumped");
        DashboardActivity activity = start();

        RecyclerView rv = open(activity, R.id.nav_dump_bin, R.id.forward_task_view);
        row_action(rv, 0, R.id.img_delete);

        // Both the Task row and its Task_Time rows are gone.
        assertEquals(0, count("Task", "Task_Id = ?", task[0]));
        assertEquals(0, count("Task_Time", "Time_Task_Id = ?", task[0]));
        assertEquals(Arrays.asList("Gone|Task deleted"), activities());
        assertEquals(0, rv.getAdapter().getItemCount());

        // Another screen comes and goes: the dump bin is rebuilt from the database.
        controller.pause().stop().restart().start().resume();
        idle();
        // With no rows left, the container holds ZeroFragment instead of the list.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ZeroFragment);
    }

    @Test
    public void labelsShowATabPerLabelInUseAndListItsTasks() {
        // Old is a stored label whose only task is dumped. It gets no tab because only labels in
        // use appear.
        context.getSharedPreferences("Task Label Set", Context.MODE_PRIVATE).edit()
                .putStringSet("Task Labels", new HashSet<>(Arrays.asList("Work", "Home", "Old"))).commit();
        add_task("Report", "Work", "10:00", date(0), "Pending");
        int[] review = add_task("Review", "Work", "23:59", date(3), "Forward");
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
        // Compared as sets because the stored label set has no order.
        assertEquals(new HashSet<>(Arrays.asList("Work", "Home")), new HashSet<>(labels));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        pager.setCurrentItem(labels.indexOf("Work"));
        idle();
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        RecyclerView rv = (RecyclerView) page.getView().findViewById(R.id.label_task_view);
        // Work lists its Pending and Forward tasks. The Dumped Thrown is not included.
        assertEquals(new HashSet<>(Arrays.asList("Report", "Review")), new HashSet<>(titles(rv)));

        // Acting on a row here, with Coming up and the dump bin never opened, changes the task.
        ForwardFragment.task_list = null;
        DumpFragment.task_list = null;
        row_action(rv, titles(rv).indexOf("Review"), R.id.img_schedule_now);
        assertEquals(Arrays.asList(date(0), "Pending", "Active"), time_row(review[1]));

        // Leaving the tab takes its pages with it.
        open(activity, R.id.nav_dashboard, R.id.dashboard_task_view);
        // Back on the dashboard, the label pages are removed and one fragment remains.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void locationTasksListFromTheToolbar() {
        int[] shop = add_location_task("Buy milk", "Corner shop");
        add_location_task("Post parcel", "Post office");
        DashboardActivity activity = start();

        // The location list opens from a toolbar item, not from the drawer.
        shadowOf(activity).clickMenuItem(R.id.action_task_location);
        idle();
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.location_task_view);
        assertEquals(Arrays.asList("Buy milk", "Post parcel"), titles(rv));
        // task_place shows the place name, not the address built in add_location_task.
        assertEquals("Corner shop", ((TextView) row(rv, 0).findViewById(R.id.task_place)).getText().toString());

        row(rv, 0).findViewById(R.id.task_info).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailLocationActivity.class.getName(), opened.getComponent().getClassName());
        // Both location ids travel to the detail screen.
        assertEquals(shop[0], opened.getIntExtra("Location_Task_Id", -1));
        assertEquals(shop[1], opened.getIntExtra("Location_Place_Id", -1));

        // A held row bound again shows its info, and its clear, after a row above it has gone,
        // deletes its own task.
        View held = row(rv, 1);
        held.findViewById(R.id.task_info).performLongClick();
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(held), 1);
        assertEquals(View.VISIBLE, held.findViewById(R.id.task_info).getVisibility());
        // Opens the actions again before the row above goes.
        held.findViewById(R.id.task_info).performLongClick();
        row_action(rv, 0, R.id.img_delete);
        // Deletes Post parcel through the shifted holder. With Buy milk already deleted, no Task
        // row remains.
        held.findViewById(R.id.img_delete).performClick();
        assertEquals(0, count("Task"));
    }

    // ---------------------------------------------------------------- helpers

    private DashboardActivity start() {
        // Kept in the field so lifecycle calls in a test reach the same activity.
        controller = start_dashboard();
        return controller.get();
    }

    /** Writes a Task and its Task_Time row as the time task form does; returns {Task_Id, Time_Id}. */
    private int[] add_task(String title, String label, String time, String date, String status) {
        // Uses priority 1 and No Repeat. Dumped rows are Inactive and every other status is
        // Active.
        return time_task(title, "", 1, label, time, date, "No Repeat", status, status.equals("Dumped") ? "Inactive" : "Active");
    }

    /** Writes a Task and its Task_Location row as the location task form does; returns {Task_Id, Location_Id}. */
    private int[] add_location_task(String title, String place) {
        // Uses priority 2 and label Personal. The address is the place plus ", High Street", at
        // fixed coordinates.
        return location_task(title, "", 2, "Personal", place, place + ", High Street", 51.5, -0.12);
    }
}

package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvara.kronosmanager.alarms.TaskManager;
import com.elvara.kronosmanager.fragments.ZeroFragment;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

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
    private final String today = date(0);

    @Before
    public void setUp() {
        // TaskManager writes on AsyncTasks: run them in place, their onPostExecute on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void dashboardListsTodaysPendingTasksInTheStoredSort() {
        int[] low_early = add_task("Low early", 1, "08:00", today, "No Repeat", "Pending");
        add_task("High late", 3, "20:00", today, "No Repeat", "Pending");
        add_task("Not today", 5, "09:00", date(3), "No Repeat", "Forward");
        DashboardActivity activity = start();
        // With no Task_Sort stored, the list is by time left.
        assertEquals(Arrays.asList("Low early", "High late"), titles(activity));

        shadowOf(activity).clickMenuItem(R.id.sort_priority);
        idle();
        assertEquals("Task_Sort_Priority", context.getSharedPreferences("DayMan_Preferences", Context.MODE_PRIVATE)
                .getString("Task_Sort", null));
        assertEquals(Arrays.asList("High late", "Low early"), titles(activity));

        shadowOf(activity).clickMenuItem(R.id.sort_time_left);
        idle();
        assertEquals(Arrays.asList("Low early", "High late"), titles(activity));

        // A row opens the task's detail screen.
        row(activity, 0).findViewById(R.id.task_info).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailTaskActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(low_early[0], opened.getIntExtra("Task_Id", -1));
        assertEquals(low_early[1], opened.getIntExtra("Time_Id", -1));
    }

    @Test
    public void noPendingTaskShowsZeroFragment() {
        add_task("Later", 1, "08:00", date(2), "No Repeat", "Forward");
        DashboardActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ZeroFragment);
    }

    @Test
    public void doneFromARowEndsAOneOffTaskAndMovesARepeatingOne() {
        int[] once = add_armed_task("Once", "08:00", "No Repeat");
        int[] daily = add_armed_task("Daily", "09:00", "Daily");
        add_stats(2);
        DashboardActivity activity = start();

        row_action(activity, 0, R.id.img_done);
        assertEquals(0, count("Task", "Task_Id = ?", once[0]));
        assertEquals(0, count("Task_Time", "Time_Id = ?", once[1]));

        row_action(activity, 0, R.id.img_done);
        assertEquals(1, count("Task", "Task_Id = ?", daily[0]));
        assertEquals(Arrays.asList(date(1), "Forward", "Active"), time_row(daily[1]));

        assertEquals(0, rv(activity).getAdapter().getItemCount());
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(Arrays.asList(2, 2), stats());
        assertEquals(Arrays.asList("Once|Task completed", "Daily|Task completed"), activities());
    }

    @Test
    public void forwardFromARowMovesItToComingUp() {
        int[] task = add_armed_task("Call", "08:00", "No Repeat");
        add_stats(1);
        DashboardActivity activity = start();

        row_action(activity, 0, R.id.img_forward);

        assertEquals(Arrays.asList(today, "Forward", "Active"), time_row(task[1]));
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(Arrays.asList(0, 0), stats());
        assertEquals(Arrays.asList("Call|Task forwarded"), activities());
        assertEquals(0, rv(activity).getAdapter().getItemCount());
    }

    @Test
    public void dumpFromARowMovesItToTheDumpBin() {
        int[] task = add_armed_task("Gym", "08:00", "Weekly");
        add_stats(1);
        DashboardActivity activity = start();

        row_action(activity, 0, R.id.img_dump);

        assertEquals(Arrays.asList(today, "Dumped", "Inactive"), time_row(task[1]));
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(Arrays.asList(0, 0), stats());
        assertEquals(Arrays.asList("Gym|Task dumped"), activities());
    }

    @Test
    public void rateOpensTheStorePageOrSaysTheStoreIsMissing() {
        DashboardActivity activity = start();
        shadowOf(context).checkActivities(true);

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("Google Play Store not found.", ShadowToast.getTextOfLatestToast());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elvara.kronosmanager"));
        ResolveInfo store_app = new ResolveInfo();
        store_app.activityInfo = new ActivityInfo();
        store_app.activityInfo.packageName = "store";
        store_app.activityInfo.name = "store.Details";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(store, store_app);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(store.getData(), opened.getData());
    }

    // ---------------------------------------------------------------- helpers

    private static String date(int days_from_today) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days_from_today);
        return new SimpleDateFormat("dd/MM/yy").format(cal.getTime());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DashboardActivity start() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Writes a Task and its Task_Time row as the time task form does; returns {Task_Id, Time_Id}. */
    private int[] add_task(String title, int priority, String time, String date, String repeat, String status) {
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbw = db.getWritableDatabase();
        ContentValues task_val = new ContentValues();
        task_val.put("Title", title);
        task_val.put("Description", "");
        task_val.put("Type", "Time");
        task_val.put("Priority", priority);
        task_val.put("Label", "Personal");
        long tid = dbw.insert("Task", null, task_val);
        ContentValues time_val = new ContentValues();
        time_val.put("Time_Task_Id", (int) tid);
        time_val.put("Time", time);
        time_val.put("Date", date);
        time_val.put("Repeat", repeat);
        time_val.put("Alarm_Status", "Active");
        time_val.put("Status", status);
        long aid = dbw.insert("Task_Time", null, time_val);
        db.close();
        return new int[]{(int) tid, (int) aid};
    }

    /** A task pending today with its alarm set, as the app sets it. */
    private int[] add_armed_task(String title, String time, String repeat) {
        int[] ids = add_task(title, 1, time, today, repeat, "Pending");
        new TaskManager(ids[1], ids[0], time, today, "Pending", repeat, context).set_alarm(ids[1], time, today);
        return ids;
    }

    /** Today's Task_Stats row, as the daily alarm writes it. */
    private void add_stats(int task_today) {
        SQLiteHelper db = new SQLiteHelper(context);
        ContentValues stats_val = new ContentValues();
        stats_val.put("Month_Date", Calendar.getInstance().get(Calendar.DATE));
        stats_val.put("Task_Today", task_today);
        stats_val.put("Task_Done_Today", 0);
        db.getWritableDatabase().insert("Task_Stats", null, stats_val);
        db.close();
    }

    private RecyclerView rv(DashboardActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.dashboard_task_view);
    }

    private View row(DashboardActivity activity, int position) {
        return rv(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles(DashboardActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv(activity).getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(activity, i).findViewById(R.id.task_title)).getText().toString());
        return titles;
    }

    /** Long-presses a row to show its actions, then taps one. */
    private void row_action(DashboardActivity activity, int position, int action) {
        View row = row(activity, position);
        row.findViewById(R.id.task_info).performLongClick();
        row.findViewById(action).performClick();
        idle();
    }

    private int count(String table, String where, int id) {
        SQLiteHelper db = new SQLiteHelper(context);
        Cursor cur = db.getReadableDatabase().query(table, null, where, new String[]{id + ""}, null, null, null);
        int n = cur.getCount();
        cur.close();
        db.close();
        return n;
    }

    private List<String> time_row(int aid) {
        SQLiteHelper db = new SQLiteHelper(context);
        Cursor cur = db.getReadableDatabase().query("Task_Time", new String[]{"Date", "Status", "Alarm_Status"},
                "Time_Id = ?", new String[]{aid + ""}, null, null, null);
        cur.moveToFirst();
        List<String> row = Arrays.asList(cur.getString(0), cur.getString(1), cur.getString(2));
        cur.close();
        db.close();
        return row;
    }

    /** Today's {Task_Today, Task_Done_Today}. */
    private List<Integer> stats() {
        SQLiteHelper db = new SQLiteHelper(context);
        Cursor cur = db.getReadableDatabase().query("Task_Stats", new String[]{"Task_Today", "Task_Done_Today"},
                "Month_Date = ?", new String[]{Calendar.getInstance().get(Calendar.DATE) + ""}, null, null, null);
        cur.moveToFirst();
        List<Integer> row = Arrays.asList(cur.getInt(0), cur.getInt(1));
        cur.close();
        db.close();
        return row;
    }

    private List<String> activities() {
        SQLiteHelper db = new SQLiteHelper(context);
        Cursor cur = db.getReadableDatabase().query("Task_Activity", new String[]{"Title", "Detail"},
                null, null, null, null, "Activity_Id");
        List<String> rows = new ArrayList<>();
        while (cur.moveToNext()) rows.add(cur.getString(0) + "|" + cur.getString(1));
        cur.close();
        db.close();
        return rows;
    }
}

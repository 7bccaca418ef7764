/*
 * Robolectric tests of the dashboard's Activity tab, opened through the navigation drawer after
 * the database has been seeded. With stats and activity rows, the tab charts two lines over the
 * last seven days of the month and lists the newest 20 activities first. With activities but no
 * stats, each line has one zero point for today. With nothing at all, the empty-state fragment is
 * shown.
 */
package com.elvara.kronosmanager;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvara.kronosmanager.fragments.ActivityFragment;
import com.elvara.kronosmanager.fragments.ZeroFragment;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import static com.elvara.kronosmanager.TestData.add_activity;
import static com.elvara.kronosmanager.TestData.add_stats;
import static com.elvara.kronosmanager.TestData.idle;
import static com.elvara.kronosmanager.TestData.start_dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityLogTest {

    /**
     * This is the day of the month, so the stats seeded here and the chart's x values are day
     * numbers, and early in a month the ranges are cut off at day 1.
     */
    private final int today = Calendar.getInstance().get(Calendar.DATE);

    // Starts the dashboard and picks "Activity" in its drawer, as the user does.
    private DashboardActivity open_activity_tab() {
        DashboardActivity activity = start_dashboard().get();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // performIdentifierAction fires the drawer's item listener just as a tap on "Activity"
        // would.
        nav.getMenu().performIdentifierAction(R.id.nav_activity, 0);
        idle();
        return activity;
    }

    private Fragment shown(DashboardActivity activity) {
        // Returns whichever fragment currently fills the dashboard's container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void activityTabChartsTheLastSevenDaysAndListsNewestActivityFirst() {
        // Ten days of stats where the month has them: the three oldest fall outside the week.
        for (int day = Math.max(1, today - 9); day <= today; day++) {
            add_stats(day, day + 10, day % 4);
        }
        // 21 activities, more than the 20 the list keeps; titles are stored quote-doubled.
        for (int i = 1; i <= 21; i++) {
            // Even numbers are logged as completed and odd ones as dumped; dates are zero-padded,
            // so i = 3 gives "03 Mar".
            add_activity("Pay Sam''s bill " + i, i % 2 == 0 ? "Task completed" : "Task dumped",
                    String.format("%02d Mar", i));
        }

        DashboardActivity activity = open_activity_tab();

        assertTrue(shown(activity) instanceof ActivityFragment);
        // The floating action button is hidden on this tab.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab).getVisibility());

        LineChart chart = (LineChart) activity.findViewById(R.id.chart_line);
        List<ILineDataSet> sets = chart.getData().getDataSets();
        assertEquals(2, sets.size());
        // The chart window runs from six days before today to today, cut off at day 1. On the 15th
        // that is days 9 to 15, 7 entries; on the 3rd it is days 1 to 3, 3 entries.
        int first_day = Math.max(1, today - 6);
        assertEquals(today - first_day + 1, sets.get(0).getEntryCount());
        assertEquals(today - first_day + 1, sets.get(1).getEntryCount());
        for (int i = 0; i < sets.get(0).getEntryCount(); i++) {
            int day = first_day + i;
            // A delta of 0 requires the float values to match exactly.
            assertEquals(day, sets.get(0).getEntryForIndex(i).getX(), 0);
            assertEquals(day + 10, sets.get(0).getEntryForIndex(i).getY(), 0);
            assertEquals(day, sets.get(1).getEntryForIndex(i).getX(), 0);
            assertEquals(day % 4, sets.get(1).getEntryForIndex(i).getY(), 0);
        }

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_task_view);
        // 21 activities were inserted but only 20 rows appear.
        assertEquals(20, list.getAdapter().getItemCount());
        // Rows 0 and 1 can be read through their view holders because the list has already been
        // laid out.
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        // The newest row is the last one inserted, number 21, and its doubled quote is shown as a
        // single one.
        assertEquals("Pay Sam's bill 21", text(newest, R.id.activity_title));
        assertEquals("Task dumped", text(newest, R.id.activity_detail));
        assertEquals("21 Mar", text(newest, R.id.activity_date));
        View next = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Pay Sam's bill 20", text(next, R.id.activity_title));
        assertEquals("Task completed", text(next, R.id.activity_detail));
        assertEquals("20 Mar", text(next, R.id.activity_date));
    }

    @Test
    public void activityTabWithoutStatsChartsOneZeroPointToday() {
        // One activity is enough to keep the tab from falling back to the empty-state fragment,
        // and no stats rows are added.
        add_activity("Call home", "Task created", "05 Mar");

        DashboardActivity activity = open_activity_tab();

        List<ILineDataSet> sets = ((LineChart) activity.findViewById(R.id.chart_line)).getData().getDataSets();
        // Both lines, not only the first, fall back to a single point.
        for (ILineDataSet set : sets) {
            assertEquals(1, set.getEntryCount());
            assertEquals(today, set.getEntryForIndex(0).getX(), 0);
            assertEquals(0, set.getEntryForIndex(0).getY(), 0);
        }
    }

    @Test
    public void activityTabWithNoActivityShowsZeroFragment() {
        // Nothing is seeded, so there are neither stats nor activities.
        DashboardActivity activity = open_activity_tab();

        assertTrue(shown(activity) instanceof ZeroFragment);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }
}

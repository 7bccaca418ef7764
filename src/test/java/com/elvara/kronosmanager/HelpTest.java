/*
 * Follows the Help item from the dashboard into the tutorial and turns its pager through three
 * pages. The last page's create button opens task creation and closes the tutorial. The intent the
 * dashboard queues is handed to the help activity, so the screen starts as the menu would start
 * it.
 */
package com.elvara.kronosmanager;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.elvara.kronosmanager.tutorial.TutorialFragmentB;
import com.elvara.kronosmanager.tutorial.TutorialFragmentC;
import com.elvara.kronosmanager.tutorial.TutorialFragmentD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.elvara.kronosmanager.TestData.idle;
import static com.elvara.kronosmanager.TestData.start_dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorial (its start on the first run is checked in AlarmsTest with the launcher's alarms).
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Asks the pager's adapter for the item at the current position and reports its fragment
     * class, so a page can be checked without reading its views.
     */
    private Class<?> page(ViewPager pager) {
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return shown.getClass();
    }

    @Test
    public void helpItemOpensTheTutorialWhosePagesTurnToTaskCreation() {
        // start_dashboard returns a controller whose get() gives the running dashboard.
        DashboardActivity dashboard = start_dashboard().get();
        shadowOf(dashboard).clickMenuItem(R.id.action_help);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), opened.getComponent().getClassName());

        // Built from the captured intent, so any extras the dashboard set reach the tutorial.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, opened).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.tutorial_pager);
        // The first page is TutorialFragmentB, one step after the setCurrentItem calls below start
        // counting at 0.
        assertEquals(TutorialFragmentB.class, page(pager));
        pager.setCurrentItem(1);
        assertEquals(TutorialFragmentC.class, page(pager));
        pager.setCurrentItem(2);
        // Lets pending main-looper work run before the third page is read.
        idle();
        assertEquals(TutorialFragmentD.class, page(pager));

        // The button both starts the next screen and finishes the tutorial. The two asserts below
        // check each effect.
        help.findViewById(R.id.create_a_task).performClick();
        assertEquals(CreateTaskActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());
    }
}

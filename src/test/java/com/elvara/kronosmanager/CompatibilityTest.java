/*
 * Checks that opening the main screen posts a power-saving advice notification with id 0 only when
 * Build.MANUFACTURER is set to a listed maker, that tapping the notification opens
 * CompatibilityActivity, and that its done button stores Power_Saver as false so the advice is not
 * posted again. The manufacturer is swapped through its static field by reflection, so the value
 * read when the test is built is put back after each test.
 */
package com.elvara.kronosmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.elvara.kronosmanager.TestData.tapped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The power-saving advice on the devices known to stop alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class CompatibilityTest {

    /**
     * Read when the test instance is built, before any test body changes the static field, so
     * tearDown can restore the real value.
     */
    private final String manufacturer = Build.MANUFACTURER;
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        // Without this reset, "Samsung" would stay in the static field for later tests run in the
        // same process.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    @Test
    public void adviceIsPostedOnSuchADeviceOpensTheScreenAndStopsOnceDone() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // With the default manufacturer no advice is posted, which is the baseline for the next
        // launch.
        assertNull(shadowOf(notification_manager).getNotification(0));

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Samsung");
        Robolectric.buildActivity(MainActivity.class).setup();
        Notification notification = shadowOf(notification_manager).getNotification(0);
        assertEquals(context.getString(R.string.dayman_power_saving), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opened = tapped(notification);
        assertEquals(CompatibilityActivity.class.getName(), opened.getComponent().getClassName());

        CompatibilityActivity compat = Robolectric.buildActivity(CompatibilityActivity.class, opened).setup().get();
        compat.findViewById(R.id.compat_done).performClick();
        // The default of true means this passes only if the done click actually wrote false.
        assertFalse(context.getSharedPreferences("DayMan_Preferences", Context.MODE_PRIVATE).getBoolean("Power_Saver", true));
        assertTrue(compat.isFinishing());

        // Clearing first makes the final null check show that the third launch posted nothing,
        // instead of finding the earlier notification.
        notification_manager.cancelAll();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(notification_manager).getNotification(0));
    }
}

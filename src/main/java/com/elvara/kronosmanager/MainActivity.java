/*
 * Runs at each launch as a routing screen that schedules the app's repeating background alarms and
 * then hands off to the dashboard. onCreate reads flags from the DayMan_Preferences file. On first
 * install, on the first start of a new day, or when Alarm_Reset_All is set, it re-arms three
 * alarms: a daily midnight broadcast, an optional daily 06:00 reminder and a weekly 01:00
 * broadcast. It then writes the date it did so back to the same file. First install also seeds the
 * task label set and stores a next-day date under Rate_App. Finally it starts DashboardActivity,
 * plus HelpActivity on the first run, and finishes itself.
 */
package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvara.kronosmanager.alarms.AlarmProtocol;
import com.elvara.kronosmanager.alarms.AlarmRemind;
import com.elvara.kronosmanager.alarms.AlarmSetter;
import com.elvara.kronosmanager.helper.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class MainActivity extends AppCompatActivity {
    /**
     * Created in onCreate before any alarm setup, because set_parent_alarm logs an analytics event
     * through it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        SharedPreferences setting_preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The string defaults describe a fresh install, so a missing key counts as first install,
        // first tutorial and no reset; the Parent_Alarm_Date default never matches a formatted
        // date, so a missing value counts as not yet scheduled today.
        SharedPreferences parent_alarm_sp = getSharedPreferences("DayMan_Preferences", Context.MODE_PRIVATE);
        String parent_alarm_date = parent_alarm_sp.getString("Parent_Alarm_Date", "Alarm_Reset_All_No");
        String reset_alarm = parent_alarm_sp.getString("Alarm_Reset_All", "NA");
        String first_install = parent_alarm_sp.getString("First_Install", "First_Install_Yes");
        String first_install_tutorial = parent_alarm_sp.getString("First_Tutorial", "First_Tutorial_Yes");

        // Defaults to true, so the power-saving notice is posted on every start on the listed
        // makers until the key is stored as false.
        boolean power_save_mode = parent_alarm_sp.getBoolean("Power_Saver", true);

        SharedPreferences task_label_sp = getSharedPreferences("Task Label Set", Context.MODE_PRIVATE);
        SharedPreferences.Editor task_label_editor = task_label_sp.edit();

        // Parent_Alarm_Date is compared with this string for equality only, so the daily block
        // below runs at most once per calendar day.
        SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
        String today_date = std_date.format(new Date());

        String deviceName = Build.MODEL;
        String deviceMan = Build.MANUFACTURER.toLowerCase();
        Log.d("DayMan:DeviceInfo", deviceName + "-" + deviceMan);

        // Manufacturers known for aggressive power saving that can kill scheduled alarms
        if (power_save_mode && (deviceMan.equals("asus") || deviceMan.equals("samsung") || deviceMan.equals("xiaomi") || deviceMan.equals("huawei"))){
            check_hardware_support();
        }

        // First-install path; it writes First_Install_No, so later starts take the daily block
        // instead.
        if (first_install.equals("First_Install_Yes")) {

            set_parent_alarm();

            parent_alarm_sp.edit().putString("Parent_Alarm_Date", today_date).apply();
            parent_alarm_sp.edit().putString("First_Install", "First_Install_No").apply();

            Calendar rate_cal = Calendar.getInstance();
            rate_cal.setTime(new Date());
            // Calendar.add rolls over month and year ends, so Rate_App holds a valid next-day date
            // in the same dd/MM/yy format.
            rate_cal.add(Calendar.DATE, 1);
            String alert_date = std_date.format(rate_cal.getTime());
            parent_alarm_sp.edit().putString("Rate_App", alert_date).apply();

            if (setting_preference.getBoolean("daily_reminder", true)) {
                set_notify_alarm();
            }

            set_protocol_alarm();

            ArrayList<String> default_labels = new ArrayList<>(Arrays.asList(Constants.task_labels_str_array));
            // Stored labels are kept and the defaults added; when nothing is stored yet, the
            // case-insensitive TreeSet holds one entry for labels that differ only in case.
            Set<String> task_label_set = task_label_sp.getStringSet("Task Labels", new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
            task_label_set.addAll(default_labels);

            task_label_editor.putStringSet("Task Labels", task_label_set);
            // commit writes synchronously, unlike the apply calls used for the flags.
            task_label_editor.commit();

        }

        // The locals were read before the first-install writes above, so the first_install check
        // stops this block from scheduling a second time in the same start.
        if (!parent_alarm_date.equals(today_date) && !first_install.equals("First_Install_Yes")) {

            set_parent_alarm();

            parent_alarm_sp.edit().putString("Parent_Alarm_Date", today_date).apply();

            if (setting_preference.getBoolean("daily_reminder", true)) {
                set_notify_alarm();
            }

            set_protocol_alarm();

        }

        // A stored reset request re-arms everything even if scheduling already ran above;
        // re-registering the same PendingIntent replaces the earlier alarm rather than adding
        // another.
        if (reset_alarm.equals("Alarm_Reset_All_Yes")){

            // The flag is cleared first, so the request is acted on only once.
            parent_alarm_sp.edit().putString("Alarm_Reset_All", "Alarm_Reset_All_No").apply();

            set_parent_alarm();

            parent_alarm_sp.edit().putString("Parent_Alarm_Date", today_date).apply();

            if (setting_preference.getBoolean("daily_reminder", true)) {
                set_notify_alarm();
            }

            set_protocol_alarm();

        }

        // DashboardActivity is started before HelpActivity so that leaving the help screen returns
        // to the dashboard; finish drops this screen from the back stack on both paths.
        if (first_install_tutorial.equals("First_Tutorial_Yes")){
            parent_alarm_sp.edit().putString("First_Tutorial", "First_Tutorial_No").apply();

            Intent in_back = new Intent(this, DashboardActivity.class);
            startActivity(in_back);

            Intent in = new Intent(this, HelpActivity.class);
            startActivity(in);
            finish();

        } else {
            Intent in = new Intent(this, DashboardActivity.class);
            startActivity(in);
            finish();
        }

    }

    /**
     * Posts a high-priority notification with sound; tapping it opens CompatibilityActivity with
     * DashboardActivity as its parent on the back stack. Notification id 0 means each new post
     * replaces the previous one instead of stacking.
     */
    private void check_hardware_support(){
        NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(getApplicationContext());
        notification_builder.setSmallIcon(R.drawable.ic_setting_device);
        notification_builder.setAutoCancel(true);
        notification_builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.power_saving_desp)));

        notification_builder.setCategory(NotificationCompat.CATEGORY_SYSTEM);
        notification_builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification_builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notification_builder.setSound(alert);

        notification_builder.setTicker("Settings");
        notification_builder.setContentTitle(getString(R.string.dayman_power_saving));
        notification_builder.setContentText(getString(R.string.power_saving_desp));

        Intent notification_intent = new Intent(getApplicationContext(), CompatibilityActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());
        taskStackBuilder.addParentStack(DashboardActivity.class);
        taskStackBuilder.addNextIntent(notification_intent);
        PendingIntent notification_pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notification_builder.setContentIntent(notification_pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification_builder.build());
    }

    /**
     * Arms the daily reminder broadcast to AlarmRemind. The request code
     * Constants.reminder_alarm_id plus the same intent identify one PendingIntent, so calling this
     * again replaces the alarm instead of adding a second.
     */
    private void set_notify_alarm() {
        int parent_id = Constants.reminder_alarm_id;
        Calendar cal = Calendar.getInstance();
        // Only hour and minute are set; seconds keep their current values. If 06:00 has passed
        // today, the first trigger is 06:00 tomorrow.
        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 0);
        if (cal.before(Calendar.getInstance()))
            cal.add(Calendar.DATE, 1);

        Intent parent_intent = new Intent(getApplicationContext(), AlarmRemind.class);
        PendingIntent parent_pending_intent = PendingIntent.getBroadcast(getApplicationContext(), parent_id, parent_intent, 0);

        AlarmManager parent_alarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // Both branches register the same daily schedule; from KitKat on, the system may shift the
        // delivery time to batch it with other alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            parent_alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, parent_pending_intent);
        } else {
            parent_alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, parent_pending_intent);
        }

        Log.d("DayMan:Reminder", "Reminder Alarm Set Id " + parent_id);
    }

    /**
     * Arms the daily broadcast to AlarmSetter. The trigger is 00:00 of today, which is at or
     * before the current time at launch, so AlarmManager delivers the first broadcast right away
     * and then about every INTERVAL_DAY.
     */
    private void set_parent_alarm() {
        int parent_id = Constants.parent_alarm_id;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);

        Intent parent_intent = new Intent(getApplicationContext(), AlarmSetter.class);
        PendingIntent parent_pending_intent = PendingIntent.getBroadcast(getApplicationContext(), parent_id, parent_intent, 0);

        AlarmManager parent_alarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            parent_alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, parent_pending_intent);
        } else {
            parent_alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, parent_pending_intent);
        }

        // Reports each re-arm to Firebase Analytics as a select_content event tagged
        // parent_alarm_set.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "parent_alarm_set");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "admin_event");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        Log.d("DayMan:ParentAlarm", "Parent Alarm Set Id " + parent_id);
    }

    /**
     * Arms the weekly broadcast to AlarmProtocol, starting from 01:00 today.
     */
    private void set_protocol_alarm() {

        int parent_id = Constants.protocol_alarm_id;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 0);

        Intent parent_intent = new Intent(getApplicationContext(), AlarmProtocol.class);
        // An armed weekly alarm is kept: arming it again from 01:00 today, already past on a
        // later start, would fire it at once and restart its week.
        if (PendingIntent.getBroadcast(getApplicationContext(), parent_id, parent_intent, PendingIntent.FLAG_NO_CREATE) != null)
            return;
        PendingIntent parent_pending_intent = PendingIntent.getBroadcast(getApplicationContext(), parent_id, parent_intent, 0);

        AlarmManager parent_alarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 604800000 ms is one week: 7 × 24 × 60 × 60 × 1000.
            parent_alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 604800000L, parent_pending_intent);
        } else {
            parent_alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 604800000L, parent_pending_intent);
        }

        Log.d("DayMan:ProtocolAlarm", "Protocol Alarm Set Id " + parent_id);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //Disable this screen when this is pressed
        finish();
    }

}

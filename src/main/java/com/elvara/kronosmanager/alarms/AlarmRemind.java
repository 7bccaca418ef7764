/*
 * BroadcastReceiver that counts Task_Time rows joined to their Task with Status "Pending" and,
 * while the daily_reminder preference is on, posts one reminder notification with that count which
 * opens the dashboard when tapped.
 */
package com.elvara.kronosmanager.alarms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.elvara.kronosmanager.DashboardActivity;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.helper.Constants;
import com.elvara.kronosmanager.helper.SQLiteHelper;

/**
 * Daily 06:00 alarm (request code 983536): reminds the user of the day's pending time tasks
 * before the day starts.
 */
public class AlarmRemind extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // BootReceiver arms this alarm whatever the setting, so the setting is checked here.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // If daily_reminder has never been written it counts as true, so a fresh install gets the
        // reminder.
        if (sharedPreferences.getBoolean("daily_reminder", true)) {
            remindAlarmNotify(context, Constants.reminder_alarm_id, count_pending_tasks(context));
        }
    }

    // Counts the pending time tasks the way the dashboard lists them
    private int count_pending_tasks(Context context) {
        // The helper, database and cursor all belong to this method and are closed before it
        // returns; only the row count leaves.
        SQLiteHelper db = new SQLiteHelper(context);
        SQLiteDatabase dbr = db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Because the join is inner, a Task_Time row with no matching Task row is not counted.
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");

        // The only filter is Status, with no date condition. For example, two Pending rows and one
        // Forward row give 2, shown as "You have 2 tasks pending today".
        Cursor cursor = queryBuilder.query(dbr, null, "Status = ? ", new String[]{"Pending"}, null, null, null);
        int task_count = cursor.getCount();
        cursor.close();

        dbr.close();
        db.close();
        return task_count;
    }

    /**
     * pid is used only as the PendingIntent request code; the notification id is always
     * Constants.reminder_alarm_id, and onReceive passes that same value.
     */
    private void remindAlarmNotify(Context context, int pid, int task_count) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setAutoCancel(true);
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.setContentTitle(context.getString(R.string.app_name) + " : Today's tasks");
        nb.setContentText("You have " + task_count + " tasks pending today");

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        nb.setSound(alert);
        nb.setCategory(NotificationCompat.CATEGORY_REMINDER);

        Intent notify_in = new Intent(context, DashboardActivity.class);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this request code and updates
        // its extras, so repeated reminders do not build up separate intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pid, notify_in, PendingIntent.FLAG_UPDATE_CURRENT);

        nb.setContentIntent(pendingIntent);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using a fixed id means each day's reminder replaces the one before it instead of adding
        // another notification.
        nm.notify(Constants.reminder_alarm_id, nb.build());
    }
}

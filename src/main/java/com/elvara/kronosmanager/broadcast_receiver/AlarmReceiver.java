/*
 * Turns a fired time alarm into a notification for its task, then marks that alarm inactive.
 * onReceive reads the time id from the intent and joins the Task_Time row with its Task row to
 * collect the title, description, time, date, repeat value and status. It then builds a
 * high-priority notification, with a tone if one is enabled. The Done action hands the ids and
 * repeat data to CancelReceiver, and tapping the notification opens NotificationDetailActivity.
 * The notification id and both PendingIntent request codes use the time id, so CancelReceiver can
 * cancel the notification by that id.
 */
package com.elvara.kronosmanager.broadcast_receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.support.v4.app.TaskStackBuilder;

import com.elvara.kronosmanager.DashboardActivity;
import com.elvara.kronosmanager.NotificationDetailActivity;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds no fields, so nothing carries over between alarms; each broadcast is handled only from its
 * intent extras and the database.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }

// Broadcast receiver received when the time is reached and displays notification
    @Override
    public void onReceive(Context context, Intent intent) {

        // Get Alarm (Time) ID from Intent
        int alarm_id = intent.getIntExtra("Alarm_Id",0);

        // Get Ringtone Status and Path
        SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The tone stays on unless the setting was turned off; the string "Default" selects the
        // system alarm tone below, and any other value is parsed as a ringtone URI.
        boolean notification_tone_status= settingsPref.getBoolean("notification_tone_status",true);
        String notification_tone= settingsPref.getString("notifications_ringtone","Default");

        // Notification Builder with icon, category, priority and visibility
        NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(context);
        notification_builder.setSmallIcon(R.drawable.ic_notification);
        notification_builder.setAutoCancel(true);
        notification_builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        notification_builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification_builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Set Ringtone for Notification
        if (notification_tone_status) {
            if (notification_tone.equals("Default")) {
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                notification_builder.setSound(alert);
            } else {
                Uri alert = Uri.parse(notification_tone);
                notification_builder.setSound(alert);
            }
        }

        // Variables to hold Task Id, Title, Description, Time
        int tid=0;
        // These empty values stay if no row matches the id. The title is then blank and the time
        // fails to parse, and since alarm_status stays empty no notification is posted, though the
        // status update at the end still runs.
        String ttitle="",tdescp="",atime="",stask_time="",arpeat="",adate="",alarm_status="";

        // Query Database to get all details of Task
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        // Each Task_Time row points at its task through Time_Task_Id, so one joined row carries
        // both the time and the task columns; if several rows came back, the loop would keep the
        // values of the last one read.
        String query_table_joins="Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id";
        sqLiteQueryBuilder.setTables(query_table_joins);

        String query_selection="Time_Id = ? ";
        String [] query_selection_args= {""+alarm_id};

        Cursor cursor=sqLiteQueryBuilder.query(sqLiteDatabase,null,query_selection,query_selection_args,null,null,null);
        if (cursor != null) {

            while(cursor.moveToNext()){
                tid=cursor.getInt(cursor.getColumnIndex("Task_Id"));
                ttitle=cursor.getString(cursor.getColumnIndex("Title"));
                tdescp=cursor.getString(cursor.getColumnIndex("Description"));
                // Turns each doubled single quote in the stored text back into one, so it''s
                // becomes it's.
                ttitle=ttitle.replaceAll("''", "'");
                tdescp=tdescp.replaceAll("''", "'");
                cursor.getString(cursor.getColumnIndex("Type"));
                // Reassigns alarm_id from the row, which matched the selection, so the ids used
                // later equal the one received.
                alarm_id =cursor.getInt(cursor.getColumnIndex("Time_Id"));
                atime=cursor.getString(cursor.getColumnIndex("Time"));
                adate=cursor.getString(cursor.getColumnIndex("Date"));
                arpeat=cursor.getString(cursor.getColumnIndex("Repeat"));
                alarm_status=cursor.getString(cursor.getColumnIndex("Alarm_Status"));
            }

            cursor.close();
        }

        // Closed before the notification is built; set_alarm_inactive opens its own helper for the
        // write.
        sqLiteDatabase.close();
        sqLiteHelper.close();

        // Set Task Title as Title of Notification
        notification_builder.setTicker(ttitle);
        notification_builder.setContentTitle(ttitle);


        // Convert Time to 12-Hour Format (am/pm) from 24-Hour Format
        SimpleDateFormat std_time=new SimpleDateFormat("HH:mm");
        // Example: a stored 18:05 parses as HH:mm and prints as 06:05 PM. If parsing fails,
        // stask_time stays empty, only the stack trace is logged, and the text reads just "Task
        // Due ".
        SimpleDateFormat disp_time=new SimpleDateFormat("hh:mm a");
        try {
            Date time= std_time.parse(atime);
            stask_time=disp_time.format(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Display Time and Description with Expandable Style
        if (!tdescp.equals("")){
            // The collapsed view shows only one line, so the same text also goes into
            // BigTextStyle, which shows the description when the notification is expanded.
            notification_builder.setContentText("Task Due "+stask_time+"\n"+tdescp);
            notification_builder.setStyle(new NotificationCompat.BigTextStyle().bigText("Task Due "+stask_time+"\n"+tdescp));
        }else {
            notification_builder.setContentText("Task Due "+stask_time);
        }

 // Cancel action Pending Intent for Notification displays done text and sets it as done
        Intent notification_cancel_intent=new Intent(context,CancelReceiver.class);
        notification_cancel_intent.putExtra("Notify_Task_Id",tid);
        notification_cancel_intent.putExtra("Notify_Time_Id", alarm_id);
        notification_cancel_intent.putExtra("Notify_Task_Title", ttitle);
        notification_cancel_intent.putExtra("Notify_Task_Repeat", arpeat);
        notification_cancel_intent.putExtra("Notify_Task_Date", adate);
        // Request code alarm_id keeps each alarm's Done intent separate; FLAG_UPDATE_CURRENT
        // overwrites the extras of an existing intent with the same code, so the latest task data
        // is delivered.
        PendingIntent notification_cancel_pendingIntent = PendingIntent.getBroadcast(context, alarm_id, notification_cancel_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification_builder.addAction(R.drawable.ic_done_notifi,context.getString(R.string.done), notification_cancel_pendingIntent);

//Displays Notification Detail Activity on click for the Task
        Intent notification_intent=new Intent(context,NotificationDetailActivity.class);
        notification_intent.putExtra("Notify_Task_Id",tid);
        notification_intent.putExtra("Notify_Time_Id", alarm_id);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // Puts the parent chain that the manifest declares for DashboardActivity under the detail
        // intent, so Back from the detail screen moves through that chain.
        taskStackBuilder.addParentStack(DashboardActivity.class);
        taskStackBuilder.addNextIntent(notification_intent);
        PendingIntent notification_pendingIntent =taskStackBuilder.getPendingIntent(alarm_id,PendingIntent.FLAG_UPDATE_CURRENT);
        notification_builder.setContentIntent(notification_pendingIntent);


// Display Notification and set the Alarm State as Inactive
        if (alarm_status.equals("Active")) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under alarm_id lets CancelReceiver remove it with cancel(aid), and it
            // replaces any earlier notification for the same alarm.
            notificationManager.notify(alarm_id, notification_builder.build());
        }
        // Runs whether or not a notification was shown, so an alarm that fires while not Active
        // stays Inactive; CancelReceiver's forward step is what sets it Active again.
        set_alarm_inactive(alarm_id,context);

    }


// Sets the Alarm State as Inactive
    private void set_alarm_inactive(int alarm_id , Context context) {

        SQLiteHelper sqLiteHelper =new SQLiteHelper(context);
        SQLiteDatabase sqLiteDatabase= sqLiteHelper.getWritableDatabase();

        ContentValues alarm_inactive=new ContentValues();
        alarm_inactive.put("Alarm_Status","Inactive");

        String where_clause="Time_Id = ? ";
        String[] where_values={""+alarm_id};

        // Only the status column changes; if the time row is already gone, zero rows are updated
        // and nothing fails.
        sqLiteDatabase.update("Task_Time",alarm_inactive,where_clause,where_values);

        sqLiteDatabase.close();
        sqLiteHelper.close();
    }
}

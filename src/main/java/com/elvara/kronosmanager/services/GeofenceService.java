/*
 * Turns a geofence entry event into a high-priority reminder notification for the task tied to the
 * entered location. onHandleIntent runs on the IntentService worker thread, checks the transition
 * type and passes the task and location ids from the intent extras to GeoNotify. GeoNotify reads
 * the sound preferences and looks up the task and place by location id through a join of
 * Task_Location and Task. It then posts a notification whose tap opens
 * NotificationDetailLocationActivity behind the parent chain declared for DashboardActivity. The
 * task id from the intent serves as both the notification id and the pending-intent request code.
 */
package com.elvara.kronosmanager.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.elvara.kronosmanager.DashboardActivity;
import com.elvara.kronosmanager.NotificationDetailLocationActivity;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.util.List;

public class GeofenceService extends IntentService {

    /**
     * IntentService needs a worker thread name; queued intents are handled one at a time on that
     * thread.
     */
    public GeofenceService() {
        super("GeofenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Rebuilds the geofencing event from the extras that location services attached to the
        // intent.
        GeofencingEvent geo_event = GeofencingEvent.fromIntent(intent);

        //GeoFence Error Status Log
        if (geo_event.hasError())
        {
            // Every error code reaches the default branch, so any error is logged with the same
            // message.
            switch (geo_event.getErrorCode())
            {
                default:
                    String error_message = "Unknown error";
                    Log.e("DayMan:GeoFence",error_message);
            }
        }

        //GeoFence Enter Invoke
        int transition_type = geo_event.getGeofenceTransition();
        // Only ENTER transitions notify; exit or dwell transitions are just logged as failed.
        if (transition_type == Geofence.GEOFENCE_TRANSITION_ENTER)
        {
            List<Geofence> geofence_details = geo_event.getTriggeringGeofences();
            for (Geofence geofence:geofence_details)
            {
                Log.d("DayMan:GeoFence","GeoFence invoked for "+geofence.getRequestId());
            }
            // Missing extras default to 0; geo_id later keys the notification, lid selects the
            // database row.
            int geo_id = intent.getIntExtra("Geo_Task_Id",0);
            int lid = intent.getIntExtra("Geo_Location_Id",0);
            GeoNotify(geo_id,lid);
        }
        else
        {
            Log.d("DayMan:GeoFence","GeoFence Failed");
        }
    }

    private void GeoNotify(int geo_id,int lid)
    {
        //Get Preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Sound defaults to enabled when the preference was never saved.
        boolean notification_tone_status = sharedPreferences.getBoolean("notification_tone_status", true);
        String notification_tone = sharedPreferences.getString("notifications_ringtone","Default");

        //Notification Builder
        NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(getApplicationContext());
        notification_builder.setSmallIcon(R.drawable.ic_notification);
        notification_builder.setAutoCancel(true);
        notification_builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
        notification_builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification_builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        //Set Sound
        if (notification_tone_status) {
            //If Sound is Enabled
            if (notification_tone.equals("Default")) {
                // The stored value "Default" selects the system alarm tone, not the notification
                // tone; any other value is parsed as a ringtone URI string.
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                notification_builder.setSound(alert);
            } else {
                //Else Set Selected Tone
                Uri alert = Uri.parse(notification_tone);
                notification_builder.setSound(alert);
            }
        }

        //Fetch Task Info
        SQLiteHelper db = new SQLiteHelper(getApplicationContext());
        SQLiteDatabase dbr = db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("Task_Location INNER JOIN Task ON Location_Task_Id = Task_Id");
        Cursor cursor = queryBuilder.query(dbr,null, "Location_Id = ? ",new String[]{""+lid},null,null,null);
        int tid = 0;
        String ttitle = "", tdescp = "", place_name = "", place_address = "";
        if (cursor != null)
        {
            // If several rows match, each overwrites the previous values, so the last row wins; if
            // none match, the title and description stay empty and tid stays 0.
            while (cursor.moveToNext())
            {
                tid = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                ttitle = cursor.getString(cursor.getColumnIndex("Title"));
                tdescp = cursor.getString(cursor.getColumnIndex("Description"));
                // Collapses doubled single quotes, so a stored "Bob''s list" is shown as "Bob's
                // list".
                ttitle = ttitle.replaceAll("''", "'");
                tdescp = tdescp.replaceAll("''", "'");
                // lid is replaced by the row's own Location_Id, which matches the queried value.
                lid  = cursor.getInt(cursor.getColumnIndex("Location_Id"));
                cursor.getString(cursor.getColumnIndex("Place_Id"));
                place_name = cursor.getString(cursor.getColumnIndex("Name"));
                place_address = cursor.getString(cursor.getColumnIndex("Address"));
            }
            cursor.close();
        }
        dbr.close();
        db.close();

        //Notification Title
        notification_builder.setTicker(ttitle);
        notification_builder.setContentTitle(ttitle);

        //Notification Message
        if (!tdescp.equals(""))
            notification_builder.setContentText("Task Due At "+place_name+" - "+place_address+"\n"+tdescp);
        else
            notification_builder.setContentText("Task Due At "+place_name+" - "+place_address);

        //Create Notification Intent
        Intent notify_in = new Intent(getApplicationContext(), NotificationDetailLocationActivity.class);
        notify_in.putExtra("Notify_Geo_Task_Id",tid);
        notify_in.putExtra("Notify_Geo_Location_Id",lid);

        //Pending Intent to Redirect to NotificationDetailLocationActivity
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());
        // Puts the parent chain declared for DashboardActivity ahead of the detail screen, so Back
        // from it leads into the app rather than out of it.
        taskStackBuilder.addParentStack(DashboardActivity.class);
        taskStackBuilder.addNextIntent(notify_in);
        // Using geo_id as the request code keeps pending intents for different tasks apart, while
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same code.
        PendingIntent notification_pendingIntent = taskStackBuilder.getPendingIntent(geo_id,PendingIntent.FLAG_UPDATE_CURRENT);
        notification_builder.setContentIntent(notification_pendingIntent);

        // Notify
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification still showing with the same geo_id is replaced instead of a second one
        // being added.
        notificationManager.notify(geo_id, notification_builder.build());
    }
}

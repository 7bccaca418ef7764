/*
 * Restores the app's scheduled work after the device starts and registers geofences for location
 * tasks. On a boot broadcast, onReceive schedules three repeating alarms: a daily one at midnight
 * to AlarmSetter, a daily 06:00 one to AlarmRemind and a weekly 01:00 one to AlarmProtocol. It
 * also stores the boot date. When GPS is on, it builds a GoogleApiClient whose onConnected
 * callback reads every Task_Location row and adds a geofence that starts GeofenceService. When GPS
 * is off, it registers itself for provider changes and builds the client once GPS turns on;
 * onConnected relies on the context saved by onReceive.
 */
package com.elvara.kronosmanager.broadcast_receiver;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.elvara.kronosmanager.alarms.AlarmProtocol;
import com.elvara.kronosmanager.alarms.AlarmRemind;
import com.elvara.kronosmanager.alarms.AlarmSetter;
import com.elvara.kronosmanager.helper.Constants;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.services.GeofenceService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Set in onReceive and read in onConnected; each provider-change broadcast that finds GPS on
     * replaces it with a new client.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Context from the latest onReceive call, kept because onConnected receives no context; the
     * geofences are built with it.
     */
    Context receviercontext;

    @Override
    public void onReceive(Context context, Intent intent) {

        receviercontext=context;

        // The standard boot action, the quick-boot power-on action and reboot are all treated as a
        // boot here.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON") || intent.getAction().equals(Intent.ACTION_REBOOT))
        {
            // Sets Parent Alarm Receiver only after Boot
            set_parent_alarm(context);

            // Sets Notification Reminder Alarm
            set_notify_alarm(context);

            // Set Weekly Protocol Alarm
            set_protocol_alarm(context);

            // Save the date when the Device Booted up for the last time
            SharedPreferences parent_alarm_sp=context.getSharedPreferences("DayMan_Preferences",Context.MODE_PRIVATE);
            // Parent_Alarm_Date holds today's date in dd/MM/yy form, the same pattern
            // CancelReceiver uses for task dates.
            SharedPreferences.Editor editor=parent_alarm_sp.edit();

            SimpleDateFormat df=new SimpleDateFormat("dd/MM/yy");
            String parent_alarm_date=df.format(new Date());
            editor.putString("Parent_Alarm_Date",parent_alarm_date);
            editor.apply();

            // Set GeoFence only if GPS is enabled, otherwise wait for the location providers to change
            LocationManager locationManager = ( LocationManager ) context.getSystemService(Context.LOCATION_SERVICE );
            // Only the standard boot action sets geofences; the quick-boot and reboot broadcasts
            // schedule the alarms but skip this step.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                    // Registered on the application context so it outlives this broadcast; this
                    // same instance then receives PROVIDERS_CHANGED_ACTION in the branch below.
                    // Nothing here unregisters it, so that branch runs on every later provider
                    // change.
                    context.getApplicationContext().registerReceiver(this,new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                }else {
                    mGoogleApiClient = new GoogleApiClient
                            .Builder(context)
                            .addApi(Places.GEO_DATA_API)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                    // connect() returns at once, and geofences are added only from onConnected; a
                    // failed connection reaches the empty onConnectionFailed, so nothing is set.
                    mGoogleApiClient.connect();
                }
            }

            Log.d("DayMan:BootMessage","Boot Complete");
            Log.d("DayMan:GeoFence","GeoFence set after Boot");
        }

        // Reached through the dynamic registration above. If GPS is still off, nothing happens and
        // the receiver waits for the next change.
        if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mGoogleApiClient = new GoogleApiClient
                        .Builder(context)
                        .addApi(Places.GEO_DATA_API)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                mGoogleApiClient.connect();
                Log.d("DayMan:GeoFence", "GeoFence set after providers changed");
            }
        }
    }

// Method will be called when Google Api Client will be Ready. This will trigger GeoFence to be set on the Locations
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Uses the context and client stored by onReceive; the client is connected at this point,
        // which addGeofences needs.
        get_geo_fence(receviercontext,mGoogleApiClient);

    }

    /**
     * No reconnect is attempted when the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


// Sets daily Alarm to remind users about tasks before start of the day
    private void set_notify_alarm(Context context) {
        int parent_id = Constants.reminder_alarm_id;

        Calendar cal = Calendar.getInstance();
        // Only the hour and minute are set, so the date, seconds and milliseconds stay as they are
        // now. For example, a boot at 09:30:15 gives a first time of today at 06:00:15, which is
        // already past.
        cal.set(Calendar.HOUR_OF_DAY,6);
        cal.set(Calendar.MINUTE,0);

        Intent parent_intent=new Intent(context, AlarmRemind.class);
        // Request code reminder_alarm_id with flag 0 matches the same PendingIntent each time, so
        // scheduling again replaces this alarm rather than adding a second one.
        PendingIntent parent_pending_intent= PendingIntent.getBroadcast(context,parent_id,parent_intent,0);
        AlarmManager parent_alarm=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, the inexact call lets the system batch this daily alarm with others;
        // older versions use setRepeating.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            parent_alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, parent_pending_intent);
        }else {
            parent_alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, parent_pending_intent);
        }

        Log.d("DayMan:Reminder","Reminder Alarm Set Id "+parent_id);
    }

// Sets the daily Parent Alarm Receiver at midnight
    private void set_parent_alarm(Context context) {
        int parent_id = Constants.parent_alarm_id;

        Calendar cal = Calendar.getInstance();
        // Midnight of the current day, so after a daytime boot the first time already lies in the
        // past.
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);

        Intent parent_intent=new Intent(context, AlarmSetter.class);
        PendingIntent parent_pending_intent= PendingIntent.getBroadcast(context,parent_id,parent_intent,0);
        AlarmManager parent_alarm=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            parent_alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, parent_pending_intent);
        }else {
            parent_alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, parent_pending_intent);
        }

        Log.d("DayMan:ParentAlarm","Parent Alarm Set After Boot Id "+parent_id);
    }

// Sets the weekly Protocol Alarm
    private void set_protocol_alarm(Context context) {
        int parent_id = Constants.protocol_alarm_id;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,1);
        cal.set(Calendar.MINUTE,0);

        Intent parent_intent=new Intent(context, AlarmProtocol.class);
        PendingIntent parent_pending_intent= PendingIntent.getBroadcast(context,parent_id,parent_intent,0);
        AlarmManager parent_alarm=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The interval is seven days in milliseconds. The start is 01:00 on the boot day, not
            // on a fixed weekday, so the weekly cycle counts from the day of boot.
            parent_alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY*7, parent_pending_intent);
        }else {
            parent_alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY*7, parent_pending_intent);
        }

        Log.d("DayMan:ProtocolAlarm","Protocol Alarm Set Id "+parent_id);


    }


// Sets a GeoFence on every place associated with Location Tasks
    private void get_geo_fence(Context context, GoogleApiClient mGoogleApiClient) {
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();


        String query_table_joins="Task_Location INNER JOIN Task ON Location_Task_Id = Task_Id";
        sqLiteQueryBuilder.setTables(query_table_joins);


        // There is no selection, so every location row joined to its task is read.
        String query_selection=null;
        String [] query_selection_args=null;

        Cursor cursor=sqLiteQueryBuilder.query(sqLiteDatabase,null,query_selection,query_selection_args,null,null,null);
        if (cursor != null) {
            while (cursor.moveToNext()){
                int tid=cursor.getInt(cursor.getColumnIndex("Task_Id"));
                int lid=cursor.getInt(cursor.getColumnIndex("Location_Id"));

                String lplaceid=cursor.getString(cursor.getColumnIndex("Place_Id"));
                String lname=cursor.getString(cursor.getColumnIndex("Name"));
                String laddress=cursor.getString(cursor.getColumnIndex("Address"));

                String llatitudestring=cursor.getString(cursor.getColumnIndex("Latitude"));
                // parseDouble throws on null or non-numeric text; nothing here catches it, so such
                // a row ends the loop before the remaining rows are handled.
                double llatitude=Double.parseDouble(llatitudestring);

                String llongitudestring=cursor.getString(cursor.getColumnIndex("Longitude"));
                double llongitude=Double.parseDouble(llongitudestring);

                // Each row leads to its own addGeofences call with a request holding one fence.
                set_geo_fence( context, tid, lid, llatitude,llongitude, mGoogleApiClient);

            }
            cursor.close();
        }
        sqLiteDatabase.close();
        sqLiteHelper.close();
    }


// The location is added as Geo Fence on the location
    private void set_geo_fence(Context context, int tid, int lid, double latitude, double longitude,GoogleApiClient mGoogleApiClient) {

        Geofence.Builder geo_build=new Geofence.Builder();

        // The request id is the task id, so the rows of one task share it. The PendingIntent below
        // also uses tid with FLAG_UPDATE_CURRENT, so it carries the location id of the last row
        // added.
        geo_build.setRequestId(""+tid);

        geo_build.setCircularRegion(latitude,longitude,Constants.geofence_radius_meters);

        geo_build.setExpirationDuration(Geofence.NEVER_EXPIRE);

        // Fires on entry and again once the device has stayed inside for the loitering delay set
        // next, which DWELL needs.
        geo_build.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL);

        geo_build.setLoiteringDelay(Constants.geofence_loiter_milli);

        Geofence geo_fence=geo_build.build();

        GeofencingRequest.Builder geo_request_builder=new GeofencingRequest.Builder();

        // If the device is already inside the region when the fence is added, an enter event fires
        // at once.
        geo_request_builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        geo_request_builder.addGeofence(geo_fence);

        GeofencingRequest geo_request=geo_request_builder.build();


        Intent geo_intent =new Intent(context, GeofenceService.class);
        geo_intent.putExtra("Geo_Task_Id",tid);
        geo_intent.putExtra("Geo_Location_Id",lid);

        // A service PendingIntent with request code tid, so the geofence events start
        // GeofenceService with the task and location extras.
        PendingIntent geo_pending_intent= PendingIntent.getService(context,tid,geo_intent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Without fine location permission the fence is skipped silently and no log line is
        // written.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                LocationServices.GeofencingApi.addGeofences(mGoogleApiClient,geo_request,geo_pending_intent);
                Log.d("DayMan:GeoFence","GeoFence set for "+tid);
        }
    }
}

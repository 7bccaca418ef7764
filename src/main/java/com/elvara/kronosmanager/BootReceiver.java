package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;

//Broadcast Reciever for booting.
public class BootReceiver extends BroadcastReceiver {

    //Class variables
    SQLiteDatabase db = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms registered with AlarmManager do not survive a reboot, so the parent alarm is
        // registered again here.
        setParentAlarm(context);//Parent alarm is responsible for setting the child alarms into the system
    }

    //Function to set Parent Alarm after Booting
    private void setParentAlarm(Context context) {
        //Starts the setting up of daily alarm to 12 AM
        int parentid = 972135;
        // Sets today's midnight, which has already passed, so the first trigger is delivered at
        // once and then once a day. Seconds are left as they are.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE, 0);
        //Pending Intent to be broadcasted for Alarm
        Intent parentintent = new Intent(context, AlarmSetter.class);
        parentintent.putExtra("ParentId", parentid);
        PendingIntent parentpendingintent = PendingIntent.getBroadcast(context, parentid, parentintent, 0);
        AlarmManager parentalarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //Alarm repeats daily
        parentalarm.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, parentpendingintent);
        Log.d("Parent Alarm", "Parent Alarm set at " + cal.getTime() + ", Id " + parentid + " after booting");
        String s = "Parent Alarm set at " + cal.getTime() + ", Id " + parentid + " after Booting";
    }

    //Insert Logs
    private void insertlog(String log, Context context) {
        db = context.openOrCreateDatabase(context.getResources().getString(R.string.db_name), Context.MODE_PRIVATE, null);
        String insert = "INSERT INTO logs (log) VALUES (?)";
        db.execSQL(insert, new Object[]{log});
        db.close();
    }
}

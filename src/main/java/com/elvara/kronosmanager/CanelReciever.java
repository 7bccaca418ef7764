package com.elvara.kronosmanager;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

//Class to handle the cancel action for repeating alarms
public class CanelReciever extends BroadcastReceiver {

    //Class variables

    SQLiteDatabase db = null;


    @Override
    public void onReceive(Context context, Intent in) {

        //get the values for repeat type and alarm id
        String trepeat = in.getStringExtra("RepeatType");
        // The key must match the "AIdcan" extra that AlarmReceiver puts on the Cancel action.
        int nid = in.getIntExtra("AIdcan", 0);
        //Pending Intent to be canceled for Alarm
        Intent intent = new Intent(context, AlarmReceiver.class);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification that AlarmReceiver posted under this same id.
        nm.cancel(nid);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, nid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String db_tablename_alarm = "Kronos_Alarms";
        String db_name = "Kronos_Manager";
        String alarmstatus = context.getString(R.string.inactive);
        String deactivatealarm;
        db = context.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        deactivatealarm = "UPDATE " + db_tablename_alarm + " SET AlarmStatus='" + alarmstatus + "' WHERE AId=" + nid;
        String s = "Child Alarm cancelled Id " + nid + ", Repeating " + trepeat + " by user.";
        alarmMgr.cancel(alarmIntent);
        // Only "No repeat" alarms have their row marked inactive. Rows with any other repeat type
        // are left unchanged, and AlarmSetter reads them again on each parent run.
        if(trepeat.equals("No repeat")) {
            db.execSQL(deactivatealarm);
        }
        db.close();
    }

    //Function to insert logs
    private void insertlog(String log, Context context) {
        db = context.openOrCreateDatabase(context.getResources().getString(R.string.db_name), Context.MODE_PRIVATE, null);
        String insert = "INSERT INTO logs (log) VALUES (?)";
        db.execSQL(insert, new Object[]{log});
    }
}

/*
 * Shows the notification for one child alarm when AlarmManager fires it. onReceive reads the
 * sound, vibration and tone settings, looks up the task linked to the alarm id in the intent, and
 * formats that task's deadline. It then posts a notification with two actions. The Cancel action
 * goes to CanelReciever, and tapping the notification opens NotifyDetailActivity on top of
 * DashboardActivity. The alarm id is used as the notification id and as the Cancel request code,
 * so CanelReciever can clear the same notification and alarm.
 */
package com.elvara.kronosmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// Class to broadcast notification for all registered tasks


public class AlarmReceiver extends BroadcastReceiver {

    //Class variables


    SharedPreferences sp;
    /**
     * Opened again in each onReceive or insertlog call and closed there; nothing carries over
     * between broadcasts.
     */
    SQLiteDatabase db = null;


    @Override
    public void onReceive(final Context context, Intent intent) {


        // Defaults apply when a setting was never saved: sound on, vibration off, and tone index
        // 0, which means the system default alarm sound.
        sp = context.getSharedPreferences("Kronos_Settings", Context.MODE_PRIVATE);
        String noti_sound = sp.getString("Notification Sound", "Enabled");
        String noti_vib = sp.getString("Notification Vibration", "Disabled");
        int noti_tone = sp.getInt("Alarm Tone", 0);

        NotificationCompat.Builder mBuilder
                = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

        String repeat = intent.getStringExtra("RepeatType");
        // When the extra is missing the id is 0, and the query below then searches for AId=0.
        int nid = intent.getIntExtra("AId", 0);
        int tid = 0;

        db = context.openOrCreateDatabase(context.getResources().getString(R.string.db_name), Context.MODE_PRIVATE, null);
        String ttitle = "Task Title";
        String convdeadline = "";
        // Each matching row overwrites tid, ttitle and convdeadline, so the last row wins. If no
        // row matches, the title stays "Task Title", the deadline stays empty and tid stays 0.
        String getalarms = "SELECT * FROM Kronos_Task_Sched LEFT JOIN Kronos_Alarms ON Kronos_Alarms.TId=Kronos_Task_Sched.Id WHERE AId=" + nid;
        Cursor dcur = db.rawQuery(getalarms,null);
        if (dcur != null) {
            if (dcur.moveToFirst()) {
                do {
                    //For each alarm get the task Id, title and deadline
                    tid = dcur.getInt(dcur.getColumnIndex("Id"));
                    ttitle = dcur.getString(dcur.getColumnIndex("TaskTitle"));
                    // Deadline is held as minutes since midnight, for example 570, which
                    // restoretimefmt turns into "9:30" and the formats below into "09:30 AM".
                    int tdeadline = dcur.getInt(dcur.getColumnIndex("Deadline"));
                    convdeadline = restoretimefmt(tdeadline);
                    // If the text does not parse as HH:mm, such as the "- 1:30" form, convdeadline
                    // keeps the raw text from restoretimefmt.
                    try {
                        DateFormat f1 = new SimpleDateFormat("HH:mm");
                        Date d = f1.parse(convdeadline);
                        DateFormat f2 = new SimpleDateFormat("hh:mm a");
                        convdeadline = f2.format(d).toString();
                    } catch (ParseException e) {
                    }
                } while (dcur.moveToNext());
            }
            dcur.close();
        }
        db.close();
        mBuilder.setContentTitle(ttitle);
        mBuilder.setContentText("Task Deadline: " + convdeadline);
        mBuilder.setTicker(ttitle);

        //Pending Intents to Cancel Alarm
        Intent incancel = new Intent(context, CanelReciever.class);
        incancel.putExtra("AIdcan", nid);
        incancel.putExtra("RepeatType", repeat);
        // Each Cancel action uses this alarm's id as request code, so every notification keeps its
        // own PendingIntent and extras.
        PendingIntent cancel = PendingIntent.getBroadcast(context, nid,incancel,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.ic_remove, "Cancel", cancel);
        mBuilder.setCategory(Notification.CATEGORY_ALARM);
        mBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        //Set Notification sound
        if(noti_sound.equals("Enabled")) {
            // Any other index picks that entry in the order the RingtoneManager alarm cursor lists
            // tones.
            if (noti_tone == 0) {
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                mBuilder.setSound(alert);
            } else {
                RingtoneManager rm = new RingtoneManager(context);
                rm.setType(RingtoneManager.TYPE_ALARM);
                Cursor cur = rm.getCursor();
                int tonecount = cur.getCount();
                Uri[] toneuri = new Uri[tonecount];
                // The cursor starts before the first row, so each moveToNext fills slot 0, 1 and
                // so on up to count-1.
                while (!cur.isAfterLast() && cur.moveToNext()) {
                    int position = cur.getPosition();
                    toneuri[position] = rm.getRingtoneUri(position);
                }
                mBuilder.setSound(toneuri[noti_tone]);
            }
        }

        //Vibration Feature
        if(noti_vib.equals("Enabled")) {
            // Alternates off and on times of one second each, starting with a one-second wait.
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }

        Intent notify_in = new Intent(context, NotifyDetailActivity.class);
        // The data URI holds the current time, so each intent differs under intent matching.
        // Without it, request code 0 with FLAG_UPDATE_CURRENT would make every alarm share one
        // PendingIntent and its extras.
        notify_in.setData(new Uri.Builder().scheme("Task_Info").appendQueryParameter("Time", String.valueOf(System.currentTimeMillis())).build());
        notify_in.putExtra("AId", nid);
        notify_in.putExtra("RepeatType", repeat);
        notify_in.putExtra("TId", tid);
        TaskStackBuilder ts = TaskStackBuilder.create(context);
        ts.addParentStack(DashboardActivity.class);
        ts.addNextIntent(notify_in);
        PendingIntent pendingIntent = ts.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        NotificationManager notifymanage = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing an alarm id replaces that alarm's earlier notification instead of adding a
        // second one.
        notifymanage.notify(nid, mBuilder.build());

        String s = "Child Alarm " + nid + ", Repeating " + repeat + " Broadcasted...!!";

    }

    //Insert logs
    private void insertlog(String log, Context context) {
        db = context.openOrCreateDatabase(context.getResources().getString(R.string.db_name), Context.MODE_PRIVATE, null);
        String insert = "INSERT INTO logs (log) VALUES (?)";
        db.execSQL(insert, new Object[]{log});
        db.close();
    }

    //Function to convert time in Integer format to String format
    private String restoretimefmt(int time) {
        String s;
        int hours = time / 60;
        int minutes = time % 60;
        if(minutes<0 || hours<0) {
            hours = Math.abs(hours);
            minutes = Math.abs(minutes);
            s = "- "+hours + ":" + minutes;
        } else
            s = hours + ":" + minutes;
        return s;
    }

}

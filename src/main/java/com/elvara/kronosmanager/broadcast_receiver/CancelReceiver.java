package com.elvara.kronosmanager.broadcast_receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Handles the Done action added by AlarmReceiver. The extras carry the ids, title, repeat and date
 * of the alarm row.
 */
public class CancelReceiver extends BroadcastReceiver {
    public CancelReceiver() {
    }

// Cancels the Notification when the done action is clicked
    @Override
    public void onReceive(Context context, Intent intent) {
        int tid=intent.getIntExtra("Notify_Task_Id",0);
        int aid = intent.getIntExtra("Notify_Time_Id",0);

        String ttitle=intent.getStringExtra("Notify_Task_Title");
        String arepeat = intent.getStringExtra("Notify_Task_Repeat");
        String adate = intent.getStringExtra("Notify_Task_Date");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id matches the one AlarmReceiver used in notify.
        notificationManager.cancel(aid);

        // AlarmManager cancels only alarms whose PendingIntent matches this one: same request
        // code, target, action and data, so it names AlarmReceiver as the alarm set for aid does.
        PendingIntent alarm_pendingIntent = PendingIntent.getBroadcast(context, aid, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarm_pendingIntent);

        // "No Repeat" deletes the time row, and its task once no other time row is left. Any other
        // value keeps the task and moves its date forward.
        if (arepeat.equals("No Repeat")) {
            action_done(aid,tid,context);
        } else {
            action_forward(arepeat,aid,adate,context);
        }

        add_task_done_statistics(context);

        insert_activity(context.getString(R.string.activity_task_completed),ttitle,context);


    }


// Add Activity for Task Statistics
    private void insert_activity(String detail, String ttitle, Context context) {

        SQLiteHelper sqLiteHelper =new SQLiteHelper(context);
        SQLiteDatabase sqLiteDatabase= sqLiteHelper.getWritableDatabase();
        Calendar cal=Calendar.getInstance();
        SimpleDateFormat sdate=new SimpleDateFormat("dd MMM");
        String ddate_today= sdate.format(cal.getTime());

        ContentValues activity_val=new ContentValues();
        activity_val.put("Title",ttitle);
        activity_val.put("Time",ddate_today);
        activity_val.put("Detail",detail);
        sqLiteDatabase.insert("Task_Activity",null,activity_val);

        sqLiteDatabase.close();
        sqLiteHelper.close();

    }


// Updates Database by forwarding Task
    private void action_forward(String arepeat,int aid, String adate, Context context) {

        Calendar task_fwd_cal= Calendar.getInstance();
        SimpleDateFormat std_date= new SimpleDateFormat("dd/MM/yy");
        try {
            // If parsing fails, the calendar stays at today and the forward step counts from
            // today.
            Date task_date=std_date.parse(adate);
            task_fwd_cal.setTime(task_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Monthly adds one calendar month, so a 31st moves to the last day of a shorter month. An
        // unknown repeat value leaves the date unchanged.
        switch (arepeat) {
            case "No Repeat":
                task_fwd_cal.add(Calendar.DATE,1);
                break;
            case "Daily":
                task_fwd_cal.add(Calendar.DATE,1);
                break;
            case "Weekly":
                task_fwd_cal.add(Calendar.DATE,7);
                break;
            case "Monthly":
                task_fwd_cal.add(Calendar.MONTH,1);
                break;
        }

        String task_forward_date= std_date.format(task_fwd_cal.getTime());

        ContentValues forward_values=new ContentValues();
        forward_values.put("Date", task_forward_date);
        forward_values.put("Status", "Forward");
        // Resetting to Active lets AlarmReceiver notify again on the forwarded date.
        forward_values.put("Alarm_Status", "Active");

        SQLiteHelper sqLiteHelper=new SQLiteHelper(context);
        SQLiteDatabase sqLiteDatabase=sqLiteHelper.getWritableDatabase();

        String where_clause="Time_Id = ? ";
        String [] where_value={""+aid};

        sqLiteDatabase.update("Task_Time",forward_values,where_clause,where_value);

        sqLiteDatabase.close();
        sqLiteHelper.close();

    }

// Updates Database by Marking Task as done
    private void action_done(int aid, int tid, Context context) {

        SQLiteHelper sqLiteHelper= new SQLiteHelper(context);
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();

        String where_clause_alarm="Time_Id = ? ";
        String [] where_value_alarm={""+aid};
        // Removes only this time row. The task row is then deleted by its own id, once no other
        // time row refers to it.
        sqLiteDatabase.delete("Task_Time",where_clause_alarm,where_value_alarm);

        String where_clause_task="Task_Id = ? AND Task_Id NOT IN (SELECT Time_Task_Id FROM Task_Time)";
        String [] where_value_task={""+tid};
        sqLiteDatabase.delete("Task",where_clause_task,where_value_task);

        sqLiteDatabase.close();
        sqLiteHelper.close();

    }

// Add task as Done to the number of Tasks done Today
    public void add_task_done_statistics(Context context) {
        SQLiteHelper sqLiteHelper= new SQLiteHelper(context);
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();

        Calendar calendar=Calendar.getInstance();
        int day_of_month=calendar.get(Calendar.DAY_OF_MONTH);
        // Rows are keyed by day of month (1 to 31), so the same row serves that day in every
        // month. If no row matches, nothing is counted.
        sqLiteDatabase.execSQL("UPDATE Task_Stats SET Task_Done_Today = Task_Done_Today + 1 WHERE Month_Date = "+day_of_month);

        sqLiteDatabase.close();
        sqLiteHelper.close();

    }
}

package com.elvara.kronosmanager.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.broadcast_receiver.AlarmReceiver;
import com.elvara.kronosmanager.data_model.TaskInfo;
import com.elvara.kronosmanager.fragments.DashboardFragment;
import com.elvara.kronosmanager.fragments.DumpFragment;
import com.elvara.kronosmanager.fragments.ForwardFragment;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Wraps one alarm row (aid) of one task (tid). Database writes run on AsyncTasks, while the
 * dashboard, forward and dump lists are changed at once on the calling thread, before those writes
 * finish.
 */
public class TaskManager {
	
	private Context context;

	private int aid, tid;
	private String atime, adate, astatus, arepeat;
	
	public TaskManager(int alarm_id, int task_id, String atime, String adate, String astatus, String arepeat, Context context) {
		super();
		this.aid = alarm_id;
		this.tid = task_id;
		this.atime = atime;
		this.adate = adate;
		this.astatus = astatus;
		this.arepeat = arepeat;
		this.context = context;
	}



	/*
	 * Cancel an alarm pending
	 */
	public void alarm_cancel() {
		
		// Only the component and the request code aid identify this PendingIntent, since extras
		// take no part in Intent matching. It therefore matches the one built in set_alarm for the
		// same alarm id, so the cancel reaches that alarm.
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent alarm_pendingIntent = PendingIntent.getBroadcast(
				context, aid,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarm_pendingIntent);
	}
	
	

	/*Complete the task
	 * Update database, Dashboard UI*/
	public void action_done() {
		// The row is removed from the list right away, without waiting for the background delete.
		new TaskManagerDoneDelete().execute(arepeat);
		//update view
		notify_adapter_remove(tid, aid);
    }

    
	
	/*Function to forward the task to its next date according to
	 * its repeat setting.
	 * Update database & Dashboard UI*/
	public void action_forward() {
		
		//get current date object
		Calendar task_fwd_cal = Calendar.getInstance();
		//initialize simple date parser
		SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
		// If adate fails to parse, the calendar stays at the current moment, so the next date is
		// counted from today.
		try {
			Date task_date = std_date.parse(adate);
			task_fwd_cal.setTime(task_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Any other repeat value, such as "No Repeat", keeps the date unchanged. A null arepeat
		// throws here.
		switch (arepeat) {
		case "Daily":
			task_fwd_cal.add(Calendar.DATE, 1);
			break;
		case "Weekly":
			task_fwd_cal.add(Calendar.DATE, 7);
			break;
		// Calendar clamps the day to the end of the month, so "31/01/23" becomes "28/02/23".
		case "Monthly":
			task_fwd_cal.add(Calendar.MONTH, 1);
			break;
		}
		 
		String task_forward_date = std_date.format(task_fwd_cal.getTime());
		
		//set forward task values
		ContentValues forward_values = new ContentValues();		
		forward_values.put("Date", task_forward_date);
		forward_values.put("Status", "Forward");
		forward_values.put("Alarm_Status", "Active");
	
		new TaskManagerForward().execute(forward_values);
		//update view
		notify_adapter_remove(tid, aid);
	}

	
	
	/*Function to dump the task
	 * Update database, Dashboard UI*/
	public void action_dump() {
		new TaskManagerDump().execute();
		//update view
		notify_adapter_remove(tid, aid);
    }

	
	
	/**
	 * The entry must already be in the list, because a miss gives -1 from indexOf. Only tid and
	 * aid are filled in the probe TaskInfo.
	 */
	private void notify_adapter_remove(int tid, int aid) {
		int position = DashboardFragment.task_list.indexOf(
				new TaskInfo(tid, "", 0, "", "", aid, "", "", "", ""));
		DashboardFragment.task_list.remove(position);
		DashboardFragment.rv_adapter.notifyItemRemoved(position);
	}

	
	
	/*
	 * Initializes and activate an alarm with the given information*/
	public void set_alarm(int alarm_id, String alarm_time, String alarm_date) {
		
		// Parsing "HH:mm" yields a date on 1 Jan 1970, so only the hour and minute are used below.
		// If parsing fails, the current time is used instead.
		SimpleDateFormat sdt_time = new SimpleDateFormat("HH:mm");
		Calendar task_time = Calendar.getInstance();
		Date atime = new Date();
		try {
			atime = sdt_time.parse(alarm_time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		task_time.setTime(atime);
		
		// The alarm keeps today's date and the current seconds. Only the hour and minute come from
		// the task.
		Calendar cal_alarm_time = Calendar.getInstance();
		cal_alarm_time.set(Calendar.HOUR_OF_DAY, task_time.get(Calendar.HOUR_OF_DAY));
		cal_alarm_time.set(Calendar.MINUTE, task_time.get(Calendar.MINUTE));
		
		SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
		Calendar cal_now = Calendar.getInstance();
		try {
			Date now_time = std_time.parse(std_time.format(Calendar.getInstance().getTime()));
			cal_now.setTime(now_time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		//if the task's time has passed, shift the alarm to one hour from now, as action_schedule_now does
		if(cal_now.after(task_time)) {
			cal_alarm_time.set(Calendar.HOUR_OF_DAY, cal_now.get(Calendar.HOUR_OF_DAY));
			cal_alarm_time.set(Calendar.MINUTE, cal_now.get(Calendar.MINUTE));
			cal_alarm_time.add(Calendar.HOUR_OF_DAY, 1);
		}
		
		//get alarm preferences
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String remind_time = sharedPreferences.getString("remind_time", "On Time");
		String snooze_time = sharedPreferences.getString("snooze_time", "No Snooze");
		
		//adjust reminder alarm time by the reminder preference
			switch (remind_time) {
			case "15 minutes before":
				cal_alarm_time.add(Calendar.MINUTE, -15); 
				break;
			case "30 minutes before":
				cal_alarm_time.add(Calendar.MINUTE, -30); 
				break;
			case "1 hour before":
				cal_alarm_time.add(Calendar.HOUR_OF_DAY, -1); 
				break;
			case "On Time": break; 
			}
		
		
		
		// Request code alarm_id with FLAG_UPDATE_CURRENT reuses the PendingIntent for the same id
		// and refreshes its extras. AlarmManager replaces any alarm already set with that
		// PendingIntent, so calling this again reschedules rather than duplicates.
		Intent alarm_intent = new Intent(context, AlarmReceiver.class);
		alarm_intent.putExtra("Alarm_Id", alarm_id);
		PendingIntent alarm_pending_intent = PendingIntent.getBroadcast(context, alarm_id, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		//get alarm manager
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
			//set alarm according to snooze time
			switch (snooze_time) {
			case "No Snooze": 
				set_compatible_alarm(alarmManager, cal_alarm_time, alarm_pending_intent, 0); break;
			case "15 minutes": 
				set_compatible_alarm(alarmManager, cal_alarm_time, alarm_pending_intent, AlarmManager.INTERVAL_FIFTEEN_MINUTES); break;
			case "30 minutes": 
				set_compatible_alarm(alarmManager, cal_alarm_time, alarm_pending_intent, AlarmManager.INTERVAL_HALF_HOUR); break;
			case "1 hour": 
				set_compatible_alarm(alarmManager, cal_alarm_time, alarm_pending_intent, AlarmManager.INTERVAL_HOUR); break;
			default: set_compatible_alarm(alarmManager, cal_alarm_time, alarm_pending_intent, 0); break; //just in case
			}
		
		Log.d("DayMan:Alarm", "Set Alarm : "+alarm_id+" at "+cal_alarm_time.getTime());
	}

	
	
	/*Sets alarm according to the current SDK version*/
	private void set_compatible_alarm(AlarmManager alarmManager, Calendar cal_alarm_time, 
			PendingIntent alarm_pending_intent, long interval) {
		// From API 19, repeating alarms are delivered inexactly either way, so the system may
		// shift the trigger time.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal_alarm_time.getTimeInMillis(), interval, alarm_pending_intent);
		else
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal_alarm_time.getTimeInMillis(), interval, alarm_pending_intent);
	}

	
	
	/*Function to schedule a forwarded or dumped task for today
	 * Update database, Forward/Dump fragment UI
	 * 
	 * */
	public void action_schedule_now() {
		
		//Prepare appropriate date time strings
		SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
		// Both times go through "HH:mm", so they fall on the same day. This makes the comparison
		// below depend on time of day only.
		SimpleDateFormat std_time = new SimpleDateFormat("HH:mm");
		String today_date = std_date.format(Calendar.getInstance().getTime());
		//convert formatted string into date objects
		Calendar cal_task = Calendar.getInstance();
		Calendar cal_now = Calendar.getInstance();
		try {
			Date task_time = std_time.parse(atime);
			Date now_time = std_time.parse(std_time.format(Calendar.getInstance().getTime()));
			cal_task.setTime(task_time);
			cal_now.setTime(now_time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		//update date and status
		ContentValues sched_now_val = new ContentValues();
		sched_now_val.put("Date", today_date);
		sched_now_val.put("Status", "Pending");
		sched_now_val.put("Alarm_Status", "Active");
		
		//if current time has passed reset the alarm time... add one hour
		if(cal_now.after(cal_task)) {
			cal_now.add(Calendar.HOUR_OF_DAY, 1);
			String task_time = std_time.format(cal_now.getTime());
			
			sched_now_val.put("Time", task_time);
		}
		
		new TaskManagerNow().execute(sched_now_val);
		
		//ui changes
		notify_adapter_remove(tid, aid, astatus);
	}
	

	
	/*Function to delete a task with its alarms. Also updates the
	 * corresponding views*/
	public void action_delete() {
		//delete alarms from database and update UI accordingly
		new TaskManagerDelete().execute();
		
		//we are updating UI in deletion function
		//because we require end result as no. of alarms left to be removed
	}
	
	
	
	/*Function to notify changes to recycler-view adapter for items removed*/
	private void notify_adapter_remove(int tid, int aid, String status) {
		// Statuses other than "Forward" and "Dumped" change no list. A null status throws. From
		// the Labels tab the list may never have been opened (null), or may not hold the row.
		if(status.equals("Forward")) {
			int position = ForwardFragment.task_list != null ?
					ForwardFragment.task_list.indexOf(new TaskInfo(tid, "", 0, "", "", aid, "", "", "", "")) : -1;
			if (position != -1) {
				ForwardFragment.task_list.remove(position);
				ForwardFragment.rv_adapter.notifyItemRemoved(position);
			}
		} else if(status.equals("Dumped")) {
			int position = DumpFragment.task_list != null ?
					DumpFragment.task_list.indexOf(new TaskInfo(tid, "", 0, "", "", aid, "", "", "", "")) : -1;
			if (position != -1) {
				DumpFragment.task_list.remove(position);
				DumpFragment.rv_adapter.notifyItemRemoved(position);
			}
		}
	}
	
	
	
	/*Function to insert a new value in activity log and corresponding updates
	 * related to this activity log into details tables*/
	public void add_activity(String detail, ContentValues activity_val) {
		//fetch today's date
		Calendar traw_date = Calendar.getInstance();
		// This is the day of the month (1 to 31), matched against Month_Date. If no row matches,
		// the UPDATE changes nothing.
		int date = traw_date.get(Calendar.DATE);
		String query;
		
		// Only these four resource strings adjust Task_Stats. Any other detail is only logged as
		// an activity.
		if(detail.equals(context.getString(R.string.activity_task_completed))) {
			//update stats
			query = "UPDATE Task_Stats SET Task_Done_Today = Task_Done_Today + 1 WHERE Month_Date = "+date;
			new InsertStats().execute(query);
		} else if(detail.equals(context.getString(R.string.activity_task_forwarded))) {
			//update stats
			query = "UPDATE Task_Stats SET Task_Today = Task_Today - 1 WHERE Month_Date = "+date;
			new InsertStats().execute(query);
		} else if(detail.equals(context.getString(R.string.activity_task_dumped))) {
			//update stats
			query = "UPDATE Task_Stats SET Task_Today = Task_Today - 1 WHERE Month_Date = "+date;
			new InsertStats().execute(query);
		} else if(detail.equals(context.getString(R.string.activity_task_now))) {
			//update stats
			query = "UPDATE Task_Stats SET Task_Today = Task_Today + 1 WHERE Month_Date = "+date;
			new InsertStats().execute(query);
		}
		
		// This writes into the caller's ContentValues and replaces any existing "Detail" value.
		activity_val.put("Detail", detail);
		
		//insert activity
		new InsertActivity().execute(activity_val);
	}

	
	
	/************************************************Background Process***********************************************/
	
	
	
	
	private class InsertStats extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... query) {
			//set up database
			SQLiteHelper db = new SQLiteHelper(context);
			SQLiteDatabase dbw = db.getWritableDatabase();
			//update stats
			dbw.execSQL(query[0]);
			//close connection
			dbw.close();
			db.close();
			return null;
		}
	}

	

	private class InsertActivity extends AsyncTask<ContentValues, Void, long[]>{

		@Override
		protected long[] doInBackground(ContentValues... values) {
			//set up database
			SQLiteHelper db = new SQLiteHelper(context);
			SQLiteDatabase dbw = db.getWritableDatabase();
			//insert activity
			long resid = dbw.insert("Task_Activity", null, values[0]);
			//close connection
			dbw.close();
			db.close();
			return new long[]{resid};
		}
		
		@Override
		protected void onPostExecute(long[] result) {
			for(long resid: result)
				Log.d("DayMan:Database", "Activity Inserted "+resid);
		}
	}

	
	
	private class TaskManagerDelete extends AsyncTask<Void, Void, int[]>{

		@Override
		protected int[] doInBackground(Void... arg0) {
			//set up database
			SQLiteHelper db = new SQLiteHelper(context);
			SQLiteDatabase dbw = db.getWritableDatabase();
			SQLiteDatabase dbr = db.getReadableDatabase();
			
			//count the alarms linked to this task
			Cursor cur = dbr.query("Task_Time", new String[]{"Time_Id", "Time_Task_Id"},
					"Time_Task_Id = ? ", new String[]{tid+""},
						        null, null, null);
			
			// The alarms found decide both what is deleted and which list entries onPostExecute
			// removes.
			int task_count = cur.getCount();
			int[] alarm_ids = new int[task_count];
			while(cur.moveToNext())
				alarm_ids[cur.getPosition()] = cur.getInt(0);
			cur.close();
			
			//delete all the alarms linked with this task
			if(task_count==1) {
				//delete&remove single alarm
				dbw.delete("Task_Time", 
						"Time_Task_Id = ? ", new String[]{tid+""});
				//delete task
				dbw.delete("Task",
						"Task_Id = ? ", new String[]{tid+""});
			} else if(task_count > 1) {
				dbw.delete("Task_Time", 
						"Time_Task_Id = ? ", new String[]{tid+""});
				//delete task
				dbw.delete("Task",
						"Task_Id = ? ", new String[]{tid+""});
			}
			
			//close connection
			dbw.close();
			dbr.close();
			db.close();
			return alarm_ids;
		}
		
		@Override
		protected void onPostExecute(int[] result) {
			Log.d("DayMan:Database", "Task Count:"+result.length);
			//notify all changes in adapter
			for(int alarm_id: result) {
				Log.d("DayMan:Database", "Task Deleted "+alarm_id);
				notify_adapter_remove(tid, alarm_id, astatus);
			}
				
		}
	}
	
	
	
	private class TaskManagerNow extends AsyncTask<ContentValues, Void, long[]>{

		@Override
		protected long[] doInBackground(ContentValues... sched_now_val) {
			//set up database
			SQLiteHelper db = new SQLiteHelper(context);
			SQLiteDatabase dbw = db.getWritableDatabase();
			
			//schedule the task for today
			long resid = dbw.update("Task_Time", sched_now_val[0], "Time_Id = ? ", new String[]{aid+""});

			//close connection
			dbw.close();
			db.close();
			return new long[]{resid};
		}
		
		@Override
		protected void onPostExecute(long[] result) {
			for(long resid: result)
				Log.d("DayMan:Database", "Task Scheduled Today "+resid);
		}
	}
	
	
	
	private class TaskManagerDump extends AsyncTask<Void, Void, long[]>{

		@Override
		protected long[] doInBackground(Void... arg0) {
			//set up database
			SQLiteHelper db = new SQLiteHelper(context);
			SQLiteDatabase dbw = db.getWritableDatabase();
			
			//render task as dumped
			ContentValues dump_values = new ContentValues();
			dump_values.put("Status", "Dumped");
			dump_values.put("Alarm_Status", "Inactive");
			
			//update the alarm
			long resid = dbw.update("Task_Time", dump_values, "Time_Id = ? ", new String[]{aid+""});

			//close connection
			dbw.close();
			db.close();
			return new long[]{resid};
		}
		
		@Override
		protected void onPostExecute(long[] result) {
			for(long resid: result)
				Log.d("DayMan:Database", "Task Completed "+resid);
		}
	}
	


	private class TaskManagerDoneDelete extends AsyncTask<String, Void, long[]>{

		@Override
		protected long[] doInBackground(String... arepeat) {
			// Slot 0 counts the Task_Time rows deleted, and slot 1 counts the Task rows deleted.
			long[] resid = new long[2];
			//set up database
			SQLiteHelper db = new SQLiteHelper(context);
			SQLiteDatabase dbw = db.getWritableDatabase();
			
			//delete the alarm
			resid[0] = dbw.delete("Task_Time", "Time_Id = ? ", new String[]{aid+""});
			//delete the task once it has no other alarm
			resid[1] = dbw.delete("Task", "Task_Id = ? AND Task_Id NOT IN (SELECT Time_Task_Id FROM Task_Time)", new String[]{tid+""});
			
			//close connection
			dbw.close();
			db.close();
			return resid;
		}

		@Override
		protected void onPostExecute(long[] result) {
			for(long resid: result)
				Log.d("DayMan:Database", "Task Completed "+resid);
		}
	} 
	
	
	
	private class TaskManagerForward extends AsyncTask<ContentValues, Void, long[]>{

		@Override
		protected long[] doInBackground(ContentValues... forward_values) {
			//set up database
			SQLiteHelper db = new SQLiteHelper(context);
			SQLiteDatabase dbw = db.getWritableDatabase();
				
			long resid = dbw.update("Task_Time", forward_values[0], "Time_Id = ? ", new String[]{aid+""});
			
			//close connection
			dbw.close();
			db.close();
			return new long[]{resid};
		}
		
		@Override
		protected void onPostExecute(long[] result) {
			for(long resid: result)
				Log.d("DayMan:Database", "Task Forwarded "+resid);
		} 
	}
	
	
	
}

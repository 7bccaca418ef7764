/*
 * Dumps overdue one-off tasks in the background and logs each one as an incomplete activity.
 * doInBackground uses only the first Context it receives and calls manage_incomplete_tasks on it.
 * That method joins Task_Time rows to their Task, then takes the Pending rows whose Repeat is "No
 * Repeat". Each one dated before today is set to Dumped with its alarm Inactive, and a
 * Task_Activity row is written for it. The update, insert and close all run on one connection held
 * for the whole pass. onPostExecute only logs the result.
 */
package com.elvara.kronosmanager.alarms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.util.Log;

import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TaskManagerProtocols extends AsyncTask<Context, Void, long[]> {

	@Override
	protected long[] doInBackground(Context... context) {
		long resid = manage_incomplete_tasks(context[0]);
		
		Log.d("DayMan:Protocols", "Executing Protocols...");
		return new long[]{resid};
	}
	
	
	/*
	 * Dumps all the non-repeating pending tasks whose date has passed
	 * and logs them as incomplete activities
	 * */
	private long manage_incomplete_tasks(Context context) {
		SQLiteHelper db=new SQLiteHelper(context);
        SQLiteDatabase dbw=db.getWritableDatabase();
        
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id");

		long resid = 0;
        
        //query all pending alarms of non-repeating tasks
		String[] columns = new String[] { "Title", "Time_Id", "Time_Task_Id", "Status", "Date", "Repeat" };
		// Only rows that are both Pending and "No Repeat" are read, so repeating tasks are never
		// dumped here.
		Cursor cur=  queryBuilder.query(dbw, columns, "Status = ? AND Repeat = ? ", new String[]{"Pending","No Repeat"},
                null, null, null);
		
		//confirm if there are any tasks
		if(cur != null) {
			//valid cursor and go to initial position
			if (cur.moveToFirst()) {
				do {
					//fetch time_id, task_id, date and title
					int aid = cur.getInt(cur.getColumnIndex("Time_Id"));
					cur.getInt(cur.getColumnIndex("Time_Task_Id"));
					String tdate = cur.getString(cur.getColumnIndex("Date"));
					String ttitle = cur.getString(cur.getColumnIndex("Title"));
					//initialize simple date parser
					SimpleDateFormat std_date = new SimpleDateFormat("dd/MM/yy");
					SimpleDateFormat disp_date = new SimpleDateFormat("dd MMM");
					//get current date object
					Calendar cal_task = Calendar.getInstance();
					Calendar cal_today = Calendar.getInstance();
					// Today is formatted and parsed back so it lands at midnight. This makes the
					// check below compare dates only: a task dated 05/03/24, seen at 14:30 on
					// 06/03/24, is dumped, but one dated 06/03/24 is not.
					String today = std_date.format(new Date());
					
					try {
						Date task_date = std_date.parse(tdate);
						Date today_date = std_date.parse(today);
						cal_task.setTime(task_date);
						cal_today.setTime(today_date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					if(cal_today.after(cal_task)) {
						//task has been passed
						//dump task automatically & deactivate alarm
						ContentValues update_val = new ContentValues();
						update_val.put("Status", "Dumped");
						update_val.put("Alarm_Status", "Inactive");

				        // resid is overwritten on each dumped row, so the value returned is the
				        // count from the last update, or 0 when nothing was dumped.
				        resid = dbw.update("Task_Time",update_val,"Time_Id = ? ", new String[]{aid+""});
				        
				        ContentValues activity_val = new ContentValues();
				        activity_val.put("Title", ttitle);
				        // The activity's Time holds today's date in "dd MMM" form, not the task's
				        // own date.
				        activity_val.put("Time", disp_date.format(cal_today.getTime()));
				        activity_val.put("Detail", context.getString(R.string.activity_task_incomplete));
				        
				        dbw.insert("Task_Activity", null, activity_val);
					}
						
				} while (cur.moveToNext());
			}

			cur.close();
		}
		
		dbw.close();
		db.close();
		return resid;
	}
	
	@Override
	protected void onPostExecute(long[] result) {
		//notify items dumped
		for(long resid: result)
			Log.d("DayMan:Database", "Incomplete Task Dumped "+resid);
	}
}

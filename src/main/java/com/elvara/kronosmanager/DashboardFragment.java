/*
 * Builds today's task list for the dashboard. onCreateView makes sure both tables exist and moves
 * forward tasks dated today to pending. manage_incompelete_tasks then dumps non-repeating pending
 * tasks from earlier days, and manage_dumped_task trims the dump to its 20 newest rows. Each of
 * today's pending tasks is scored by calculate_schedule_value from its deadline, the current time
 * and its priority, then added by schedule, which sorts the list by the "Sort By" setting once the
 * last row is in. The db field is shared: each helper closes the handle it finds and opens a new
 * one, and onCreateView closes whichever handle is current at the end.
 */
package com.elvara.kronosmanager;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvara.kronosmanager.ui_elements.DividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class DashboardFragment extends Fragment{

    SQLiteDatabase db = null;
    ArrayList<ListItem> mListItems;
    RecyclerView rv;
    RecyclerView.Adapter rvadpter;
    RecyclerView.LayoutManager rvlayoutmanager;
    Intent in;
    SharedPreferences sf;
    /**
     * The sort mode read from the Kronos_Settings preferences. schedule switches on it, and a
     * value that matches no case falls back to the score sort.
     */
    String smart_t;
    public DashboardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        rv = (RecyclerView)view.findViewById(R.id.task_list);
        rv.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        rv.setHasFixedSize(true);
        rvlayoutmanager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(rvlayoutmanager);
        mListItems = new ArrayList<>();

        Calendar cal =Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM");
        // Today's date in the same "dd/MM" form as TaskDate, e.g. "07/03", so the update and
        // select below can match it as a plain string.
        String dbdatetoday=df.format(cal.getTime());

        //Sort parameter from Settings
         sf = getActivity().getSharedPreferences("Kronos_Settings",Context.MODE_PRIVATE);
        smart_t = sf.getString("Sort By","DayMan Smart Sort");

        String set_task_status="UPDATE "+getResources().getString(R.string.db_task_sched)+" SET TaskStatus='"+getResources().getString(R.string.pending)+"' WHERE TaskDate='"+dbdatetoday+"' AND TaskStatus='"+getResources().getString(R.string.forward)+"'";
        String get_task_query="SELECT * FROM "+getResources().getString(R.string.db_task_sched)+" WHERE TaskStatus='"+getResources().getString(R.string.pending)+"' AND TaskDate='"+dbdatetoday+"'";
        String createquery="CREATE TABLE IF NOT EXISTS "+getResources().getString(R.string.db_task_sched)+" ( Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, TaskTitle VARCHAR NOT NULL, TaskDesc TEXT NOT NULL, TaskDate VARCHAR NOT NULL, Deadline INTEGER NOT NULL, Priority INTEGER NOT NULL, TaskStatus VARCHAR NOT NULL,RepeatType VARCHAR NOT NULL)";
        String createactivityquery="CREATE TABLE IF NOT EXISTS "+getResources().getString(R.string.db_task_activity)+" (Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ActivityType VARCHAR NOT NULL, TaskTitle VARCHAR NOT NULL, Date VARCHAR NOT NULL)";
        db = getActivity().openOrCreateDatabase(getResources().getString(R.string.db_name), Context.MODE_PRIVATE, null);
        // The tables are created before the update and the helpers run, so a first launch finds
        // empty tables rather than missing ones.
        db.execSQL(createquery);
        db.execSQL(createactivityquery);
        // Runs before the select, so tasks forwarded to today are counted and listed as pending.
        db.execSQL(set_task_status);
        // Stale pending tasks are dumped before the dump is trimmed, so newly dumped tasks count
        // toward the 20 that are kept.
        manage_incompelete_tasks();
        manage_dumped_task();
        // Count today's pending tasks so sorting runs once all are added
        Cursor mCount = db.rawQuery(get_task_query, null);
        mCount.moveToNext();
        // getCount is the number of rows whatever the cursor position. schedule compares the list
        // size with it to tell when the last item has been added.
        int count = mCount.getCount();
        mCount.close();

        Cursor c = db.rawQuery(get_task_query, null);

        if(c != null) {
            if (c.moveToFirst()) {
                do {
                    int tid = c.getInt(c.getColumnIndex("Id"));
                    String ttile = c.getString(c.getColumnIndex("TaskTitle"));
                    int tdeadline = c.getInt(c.getColumnIndex("Deadline"));
                    int tpriority = c.getInt(c.getColumnIndex("Priority"));
                    String trepeat = c.getString(c.getColumnIndex("RepeatType"));
                    // Rows are scored and appended in query order; the list is sorted only once
                    // all count rows are in.
                    calculate_schedule_value(tid,ttile,tpriority,tdeadline,count,trepeat);
                } while (c.moveToNext());
            }
            c.close();
        }
        else {
            Toast.makeText(getActivity(), "Add a New Task!", Toast.LENGTH_LONG).show();
        }
        // This closes the handle opened in manage_dumped_task, since both helpers replace the db
        // field.
        db.close();
        rvadpter = new ListAdapter(getActivity(),mListItems,getActivity());
        rv.setAdapter(rvadpter);
        rv.setItemAnimator(new DefaultItemAnimator());


        return view;
    }

    private void manage_dumped_task() {
        // Picks the 20 dumped tasks with the highest Id. The delete removes every other dumped
        // task, so with 20 or fewer dumped tasks nothing is deleted.
        String get_dumptask_query="SELECT * FROM "+getResources().getString(R.string.db_task_sched)+" WHERE TaskStatus='"+getResources().getString(R.string.dump)+"' ORDER BY Id DESC LIMIT 20";
        String delete_query="DELETE FROM "+getResources().getString(R.string.db_task_sched)+" WHERE TaskStatus='"+getResources().getString(R.string.dump)+"' AND Id NOT IN (SELECT Id FROM ("+get_dumptask_query+"))";
        // The handle from manage_incompelete_tasks is closed before this one replaces it.
        db.close();
        db = getActivity().openOrCreateDatabase(getResources().getString(R.string.db_name), Context.MODE_PRIVATE, null);
        db.execSQL(delete_query);
    }

    private void manage_incompelete_tasks() {
        Calendar c =Calendar.getInstance();
        SimpleDateFormat sdf_day = new SimpleDateFormat("dd");
        SimpleDateFormat sdf_month = new SimpleDateFormat("MM");
        String day= sdf_day.format(c.getTime());
        // Today's day and month as ints, e.g. 7 and 3 on 07/03, for the comparison in formatedate.
        int curr_date = Integer.parseInt(day);
        String month= sdf_month.format(c.getTime());
        int curr_month = Integer.parseInt(month);
        // Only non-repeating pending tasks are candidates; pending tasks with any other RepeatType
        // stay pending here.
        String task_incomplele="SELECT * FROM "+getResources().getString(R.string.db_task_sched)+" WHERE TaskStatus='"+getResources().getString(R.string.pending)+"' AND RepeatType='"+getResources().getString(R.string.no_repeat)+"'";
        // The handle from onCreateView is closed before this one replaces it.
        db.close();
        db = getActivity().openOrCreateDatabase(getResources().getString(R.string.db_name), Context.MODE_PRIVATE, null);
        Cursor cur = db.rawQuery(task_incomplele,null);
        if(cur != null) {
            if (cur.moveToFirst()) {
                do {
                    int tid = cur.getInt(cur.getColumnIndex("Id"));
                    String ttitle = cur.getString(cur.getColumnIndex("TaskTitle"));
                    String tdate = cur.getString(cur.getColumnIndex("TaskDate"));
                    formatedate(tdate,curr_date,curr_month,tid,ttitle);
                }
                while(cur.moveToNext());
            }
            cur.close();
        }

    }

    private void formatedate(String tdate, int curr_date, int curr_month,int tid,String ttitle) {

        int task_date=0,task_month=0;
        String activity_status="Incomplete Task Dumped";
        // Expects the two-digit "dd/MM" layout, with the day at positions 0-1 and the month at
        // 3-4. Without a "/" both values stay 0, and since month 0 never equals the current month,
        // the task is dumped.
        if (tdate.contains("/"))
        {
            char [] day = new char[2];
            char [] mon = new char[2];
            tdate.getChars(0,2,day,0);
            tdate.getChars(3,5,mon,0);
            task_date = Integer.parseInt(new String(day));
            task_month = Integer.parseInt(new String(mon));
        }
        Calendar c =Calendar.getInstance();
        SimpleDateFormat df2 = new SimpleDateFormat("dd MMM");
        // The activity log date uses "dd MMM", e.g. "07 Mar" in an English locale, unlike the
        // "dd/MM" form of TaskDate.
        String dbdatetoday=df2.format(c.getTime());
        // Single quotes are doubled so the title stays one SQL string literal inside the INSERT.
        String fttitle=ttitle.replaceAll("'", "''");
        String task_incomp_resolve="UPDATE "+getResources().getString(R.string.db_task_sched)+" SET TaskStatus='"+getResources().getString(R.string.dump)+"' WHERE Id="+tid;
        String task_activity_dump = "INSERT INTO "+getResources().getString(R.string.db_task_activity)+"(ActivityType, TaskTitle, Date) VALUES ('"+activity_status+"','"+fttitle+"','"+dbdatetoday+"')";
        // A task is dumped when its day is earlier than today in the same month, or when it is
        // dated in another month: a pending task is dated today or earlier, so another month is a
        // past one. For example, on 15/06 a task dated 20/05 is dumped and one dated 15/06 is not,
        // and on 05/01 one dated 20/12 is dumped.
        if (task_date<curr_date && task_month==curr_month) {
            // The status change and the activity entry are two separate statements, run in this
            // order.
            db.execSQL(task_incomp_resolve);
            db.execSQL(task_activity_dump);
        } else if (task_month!=curr_month)  {
            db.execSQL(task_incomp_resolve);
            db.execSQL(task_activity_dump);
        }

    }

    /**
     * Deadline and current time are both minutes since midnight. Dividing by 100 truncates toward
     * zero, and priority is added when time remains or subtracted when the task is overdue, even
     * by less than 100 minutes. For example, deadline 1080, now 600, priority 3 gives 4 + 3 = 7.
     * Deadline 540, now 900, priority 3 gives -3 - 3 = -6, and deadline 540, now 590 gives -3.
     */
    private void calculate_schedule_value(int tid, String ttile, int tpriority, int tdeadline, int count,String trepeat) {
        Calendar cal =Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH/mm");
        String dbcurrenttime=df.format(cal.getTime());
        int value,current_time,time_offset,time_left;
        // "HH/mm" gives a 24-hour time such as "14/35", which timeconvt turns into 875 minutes.
        current_time=timeconvt(dbcurrenttime);
        time_left= tdeadline-current_time;
        time_offset= time_left/100;
        if(time_offset>0)
        {
            value= time_offset+tpriority;
        }
        else if(time_left<0){
            value=time_offset-tpriority;
        }
        else
        {
            // Reached when 0 to 99 minutes remain, so the score is the priority alone: deadline
            // 600, now 550, priority 2 gives 0 + 2 = 2.
            value=time_offset+tpriority;
        }
        schedule(tid,value,ttile,time_left,tdeadline, tpriority,count,trepeat);

    }

    private void schedule(final int tid, final int value, final String ttile, final int ttimeleft, final int tdeadline, final int tpriority, final int count, String trepeat) {
        // count is the number of today's pending rows, so the sort below runs once, right after
        // the last item is appended.
        mListItems.add(new ListItem(tid,ttile,tdeadline,ttimeleft,tpriority,value,trepeat));
        int size = mListItems.size();
        if (size==count){
            switch(smart_t){
                // Highest score first.
                case "DayMan Smart Sort":
                    Collections.sort(mListItems, new Comparator<ListItem>() {
                        @Override
                        public int compare(ListItem o1, ListItem o2) {
                            return o2.getvalue() - o1.getvalue();
                        }
                    });
                    break;
                // Least time left first, so overdue tasks, whose time left is negative, lead with
                // the most overdue at the top.
                case "Time left to complete Task":
                    Collections.sort(mListItems, new Comparator<ListItem>() {
                        @Override
                        public int compare(ListItem o1, ListItem o2) {
                            return o1.gettimeleft() - o2.gettimeleft();
                        }
                    });
                    break;
                // Highest priority first. Equal priorities keep query order because
                // Collections.sort is stable.
                case "Priority of Task":
                    Collections.sort(mListItems, new Comparator<ListItem>() {
                        @Override
                        public int compare(ListItem o1, ListItem o2) {
                            return o2.getpriority() - o1.getpriority();
                        }
                    });
                    break;
                // Any other setting value sorts the same way as the score sort.
                default:
                    Collections.sort(mListItems, new Comparator<ListItem>() {
                        @Override
                        public int compare(ListItem o1, ListItem o2) {
                            return o2.getvalue() - o1.getvalue();
                        }
                    });
                    break;
            }
        }
    }

    private int timeconvt(String dbdatetoday) {
        int hours=0,minutes=0,time = 0;
        // Expects "HH/mm" with two-digit fields. A string without "/" yields 0, the same as
        // midnight.
        if (dbdatetoday.contains("/"))
        {
            char [] hr = new char[2];
            char [] min = new char[2];
            dbdatetoday.getChars(0,2,hr,0);
            dbdatetoday.getChars(3,5,min,0);
            hours = Integer.parseInt(new String(hr));
            minutes = Integer.parseInt(new String(min));
            // For example, "14/35" gives 14*60 + 35 = 875.
            time=(hours*60) + minutes;
        }
        return time;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}

/*
 * Builds a list of every task time row whose status is "Forward", joined with its parent task, and
 * shows it in a vertical RecyclerView. onCreateView inflates the layout and configures the list.
 * It then reads the rows into TaskInfo objects, closes the database, sorts the list by date and
 * only then hands it to a ForwardTaskAdapter. The list and adapter are kept in public static
 * fields, so each new view replaces what the previous one stored.
 */
package com.elvara.kronosmanager.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.adapters.ForwardTaskAdapter;
import com.elvara.kronosmanager.data_model.TaskInfo;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.ui_elements.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ForwardFragment extends Fragment {

    /**
     * Replaced with a fresh list on every onCreateView; it belongs to the class rather than an
     * instance, so the most recently created view's data wins.
     */
    public static ArrayList<TaskInfo> task_list;
    public static RecyclerView.Adapter rv_adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frag_view = inflater.inflate(R.layout.fragment_forward, container, false);

        //Initialize recycler view and its attributes
        RecyclerView rv = (RecyclerView) frag_view.findViewById(R.id.forward_task_view);
        rv.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
        // relaying out itself on updates.
        rv.setHasFixedSize(true);
        RecyclerView.LayoutManager rv_layout_manager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(rv_layout_manager);

        //Read from database and populate task_list
        task_list = new ArrayList<>();
        SQLiteHelper db = new SQLiteHelper(getActivity());
        SQLiteDatabase dbr = db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The inner join keeps only time rows that point at an existing task; a task with no time
        // row never appears.
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Task_Time.Time_Task_Id = Task.Task_Id");
        // A null projection returns every column of both joined tables, which the getColumnIndex
        // lookups below rely on.
        Cursor cursor = queryBuilder.query(dbr, null, "Status = ? ", new String[]{"Forward"}, null, null, null);
        if (cursor != null){
            while (cursor.moveToNext()){
                int tid = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                String ttitle = cursor.getString(cursor.getColumnIndex("Title"));
                int tpriority = cursor.getInt(cursor.getColumnIndex("Priority"));
                String ttype = cursor.getString(cursor.getColumnIndex("Type"));
                // The task status is set to the filter value rather than read from a column.
                String tstatus = "Forward";
                int aid = cursor.getInt(cursor.getColumnIndex("Time_Id"));
                String atime = cursor.getString(cursor.getColumnIndex("Time"));
                String adate = cursor.getString(cursor.getColumnIndex("Date"));
                String arepeat = cursor.getString(cursor.getColumnIndex("Repeat"));
                String astatus = cursor.getString(cursor.getColumnIndex("Status"));
                task_list.add(new TaskInfo(tid, ttitle, tpriority, ttype, tstatus,
                        aid, atime, adate, astatus, arepeat));
            }
            // Closed before the database below, because a cursor cannot be read once its database
            // is closed.
            cursor.close();
        }
        dbr.close();
        db.close();

        //Sort tasks based on date in increasing order
        Collections.sort(task_list, new Comparator<TaskInfo>() {
            @Override
            public int compare(TaskInfo taskInfo1, TaskInfo taskInfo2) {
                // Compares the parsed dates, so the order is chronological. A date that does not
                // parse gives null, and comparing it throws.
                return taskInfo1.getTaskDate().compareTo(taskInfo2.getTaskDate());
            }
        });

        //Populate recycler view
        rv_adapter = new ForwardTaskAdapter(task_list, getActivity());
        rv.setAdapter(rv_adapter);
        rv.setItemAnimator(new DefaultItemAnimator());

        return frag_view;
    }
}

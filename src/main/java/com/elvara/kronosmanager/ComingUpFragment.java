/*
 * Builds the list of tasks whose TaskStatus is 'Forward'. It reads each row from the
 * Kronos_Task_Sched table of the Kronos_Manager database and turns its day/month TaskDate into a
 * Date for sorting. The sorted ListComingup items go to a ListComingupAdapter on a vertical
 * RecyclerView. All the work happens in onCreateView: the database is opened there and closed once
 * the adapter is set, so the list is rebuilt each time the view is created.
 */
package com.elvara.kronosmanager;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ComingUpFragment extends Fragment {

    SQLiteDatabase db = null;
    ArrayList<ListComingup> mListComingup;
    RecyclerView rv;
    RecyclerView.Adapter rvadpter;
    RecyclerView.LayoutManager rvlayoutmanager;
    Intent in;
    Date datesort;

    public ComingUpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_coming_up, container, false);
        mListComingup = new ArrayList<>();

        // The pattern has no year, so every parsed date falls in the same year and the order goes
        // by month, then day: 20/12 sorts after 05/01.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
        String db_name = "Kronos_Manager";
        String db_task_tablename = "Kronos_Task_Sched";
        String task_status="Forward";
        // Rows arrive newest Id first. Collections.sort is stable, so tasks with the same date
        // keep that Id-descending order after sorting.
        String get_task_query="SELECT * FROM "+db_task_tablename+" WHERE TaskStatus='"+task_status+"' ORDER BY Id DESC";
        db = getActivity().openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery(get_task_query, null);

        rv = (RecyclerView)view.findViewById(R.id.task_list);
        rv.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        rv.setHasFixedSize(true);
        rvlayoutmanager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(rvlayoutmanager);
        mListComingup = new ArrayList<>();

        if(c != null) {
            if (c.moveToFirst()) {
                do {
                    int tid = c.getInt(c.getColumnIndex("Id"));
                    String ttile = c.getString(c.getColumnIndex("TaskTitle"));
                    String tdate = c.getString(c.getColumnIndex("TaskDate"));
                    int tdeadline = c.getInt(c.getColumnIndex("Deadline"));
                    int priority = c.getInt(c.getColumnIndex("Priority"));
                    String trepeat = c.getString(c.getColumnIndex("RepeatType"));
                    try {
                        // Each row overwrites the shared datesort field before it is copied into
                        // the new ListComingup item.
                        datesort = sdf.parse(tdate);
                    }catch (ParseException pe){
                        // A TaskDate not in day/month form sorts last.
                        datesort = new Date(Long.MAX_VALUE);
                    }
                    mListComingup.add(new ListComingup(tid, ttile, tdeadline, priority, tdate, datesort, trepeat));
                    // The list is sorted again after each add, so once the last row is in, the
                    // whole list runs from earliest date to latest through ComingupComparator.
                    Collections.sort(mListComingup, new ComingupComparator());

                } while (c.moveToNext());
            }
            c.close();
        }
        else {
            // Reached only when rawQuery returns null. A query that matches no rows leaves the
            // list empty and shows no toast.
            Toast.makeText(getActivity(), "Add a New Task!", Toast.LENGTH_LONG).show();
        }
        rvadpter = new ListComingupAdapter(getActivity(),mListComingup,getActivity());
        rv.setAdapter(rvadpter);
        rv.setItemAnimator(new DefaultItemAnimator());

        // The cursor is already closed and the adapter holds only the built list, so the database
        // can close here.
        db.close();
        return view;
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

/*
 * Shows, in a vertical RecyclerView, every task time row that carries one label and is not marked
 * "Dumped", joined with its task. The label is chosen through arguments: newInstance stores a
 * position and the full label list, and onCreate copies them into fields. onCreateView then picks
 * the label at that position, queries the database, builds TaskInfo objects and gives them to a
 * ForwardTaskAdapter. The built list and adapter are published in static fields that each new view
 * overwrites.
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

public class LabelFragment extends Fragment {

    /**
     * Index into task_label_set naming the label this page shows.
     */
    private int label_pos;
    ArrayList<String> task_label_set;
    public static ArrayList<TaskInfo> task_list;
    public static RecyclerView.Adapter rv_adapter;

    public LabelFragment() {
        // Required empty public constructor
    }

    /**
     * Packs both values into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so the page can rebuild its label; pages should be created only through here so
     * that onCreate finds them.
     */
    public static LabelFragment newInstance(int position, ArrayList<String> task_label_set) {
        LabelFragment fragment = new LabelFragment();
        Bundle args = new Bundle();
        args.putInt("Bundle Label", position);
        args.putStringArrayList("Bundle Label List", task_label_set);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay unset, and onCreateView then has no label list to
        // look up.
        if (getArguments() != null) {
            label_pos = getArguments().getInt("Bundle Label");
            task_label_set = getArguments().getStringArrayList("Bundle Label List");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View frag_view = inflater.inflate(R.layout.fragment_label, container, false);

        //Initialize recycler view and its attributes
        RecyclerView rv = (RecyclerView) frag_view.findViewById(R.id.label_task_view);
        rv.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        rv.setHasFixedSize(true);
        RecyclerView.LayoutManager rv_layout_manager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(rv_layout_manager);

        //Read from database and populate task_list
        task_list = new ArrayList<>();
        // For example, with the list ["Home", "Work"] and position 1, this page shows "Work"; the
        // position must be within the list's bounds.
        String label = task_label_set.get(label_pos);

        SQLiteHelper db = new SQLiteHelper(getActivity());
        SQLiteDatabase dbr = db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("Task_Time INNER JOIN Task ON Task_Time.Time_Task_Id = Task.Task_Id");
        // Excludes dumped rows and passes no ordering, so rows appear in whatever order SQLite
        // returns them.
        Cursor cursor = queryBuilder.query(dbr, null, "Label = ? AND Status <> ?",
                new String[]{label, "Dumped"}, null, null, null);
        if (cursor != null){
            while (cursor.moveToNext()){
                int tid = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                String ttitle = cursor.getString(cursor.getColumnIndex("Title"));
                int tpriority = cursor.getInt(cursor.getColumnIndex("Priority"));
                String ttype = cursor.getString(cursor.getColumnIndex("Type"));
                int aid = cursor.getInt(cursor.getColumnIndex("Time_Id"));
                String atime = cursor.getString(cursor.getColumnIndex("Time"));
                String adate = cursor.getString(cursor.getColumnIndex("Date"));
                String arepeat = cursor.getString(cursor.getColumnIndex("Repeat"));
                String astatus = cursor.getString(cursor.getColumnIndex("Status"));
                // The row's Status value fills both the task status and the time status slots of
                // TaskInfo.
                task_list.add(new TaskInfo(tid, ttitle, tpriority, ttype, astatus,
                        aid, atime, adate, astatus, arepeat));
            }
            cursor.close();
        }

        dbr.close();
        db.close();

        //Populate recycler view
        rv_adapter = new ForwardTaskAdapter(task_list, getActivity());
        rv.setAdapter(rv_adapter);
        rv.setItemAnimator(new DefaultItemAnimator());

        return frag_view;
    }
}

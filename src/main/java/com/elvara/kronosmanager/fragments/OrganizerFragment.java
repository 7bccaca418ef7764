/*
 * Builds one tab for each task label that still has at least one non-dumped task time row, with
 * the pages supplied by a SectionsPagerAdapterLabel. Labels come from shared preferences, and each
 * is checked against the database. The surviving list feeds the pager, and the tab bar then
 * mirrors the pager.
 */
package com.elvara.kronosmanager.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.adapters.SectionsPagerAdapterLabel;
import com.elvara.kronosmanager.data_model.TaskInfo;
import com.elvara.kronosmanager.helper.SQLiteHelper;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class OrganizerFragment extends Fragment {

    public static ArrayList<TaskInfo> task_list;
    public static RecyclerView.Adapter rv_adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frag_view = inflater.inflate(R.layout.fragment_organizer, container, false);

        //Read task label SharedPreferences
        SharedPreferences task_label_sp = getActivity().getSharedPreferences("Task Label Set", Context.MODE_PRIVATE);
        // If nothing is stored, the empty default set yields no tabs; for a stored set, the
        // iteration order is that of whatever set getStringSet returns.
        Set<String> task_label_set = task_label_sp.getStringSet("Task Labels", new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));

        //Keep only labels that still have tasks which are not dumped
        ArrayList<String> task_labels_list = new ArrayList<>();
        for (String label: task_label_set) {
            // A helper and a database are opened and closed for each label, so each check is an
            // independent query.
            SQLiteHelper db = new SQLiteHelper(getActivity());
            SQLiteDatabase dbr = db.getReadableDatabase();
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("Task_Time INNER JOIN Task ON Task_Time.Time_Task_Id = Task.Task_Id");
            Cursor cursor = queryBuilder.query(dbr, null, "Label = ? AND Status <> ?",
                    new String[]{label, "Dumped"}, null, null, null);
            // Only the row count matters: for the labels "Home" and "Work", where Home has only
            // Dumped rows, the list becomes ["Work"].
            if (cursor.getCount()>0) {
                task_labels_list.add(label);
            }
            cursor.close();
            dbr.close();
            db.close();
        }

        // The child fragment manager is used because the pages live inside this fragment, not
        // directly in the activity.
        SectionsPagerAdapterLabel mSectionsPagerAdapter = new SectionsPagerAdapterLabel(getChildFragmentManager(), task_labels_list);
        ViewPager mViewPager = (ViewPager) frag_view.findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) frag_view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        return frag_view;
    }
}

package com.elvara.kronosmanager;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

//Fragment class to display latest 20 activities of KM

public class ActivityFragment extends ListFragment {

    //Variable for storing list of activities
    ArrayList<ListActivity> mListActivity;
    SQLiteDatabase db = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new list on each onCreate keeps rows from an earlier creation from being listed twice.
        mListActivity = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd MMM");
        String date = df.format(cal.getTime());

        //SQL Table Information
        String db_name = "Kronos_Manager";
        String db_activity_tablename = "Kronos_Activity";
        //Query to get the list of Activities
        String get_activity_query = "SELECT * FROM " + db_activity_tablename + " ORDER BY Id DESC"
                + " LIMIT 20;";
        //Open the database
        db  = getActivity().openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        //Execute the Query
        Cursor c = db.rawQuery(get_activity_query, null);
        //If any tasks present
        if (c != null) {
            // An empty table leaves the list empty; the adapter below is still set, so an empty
            // list is shown.
            if (c.moveToFirst()) {
                do {
                    //For each tasks get the task Title, tasktype and date
                    String ttile = c.getString(c.getColumnIndex("TaskTitle"));
                    String tactivity = c.getString(c.getColumnIndex("ActivityType"));
                    String tdate = c.getString(c.getColumnIndex("Date"));
                    //Add the activity to the list
                    mListActivity.add(new ListActivity(ttile, tactivity, tdate));

                } while (c.moveToNext());
            }
        } else { //If no tasks present add a new task
            Toast.makeText(getActivity(), "Add a New Task!", Toast.LENGTH_LONG).show();
        }
        ListActivityAdapter mAdapter = new ListActivityAdapter(getActivity(), mListActivity);
        setListAdapter(mAdapter);
        // Closing is safe here because every row has already been copied into mListActivity, and
        // the adapter holds that list, not the cursor.
        c.close();
        db.close();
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

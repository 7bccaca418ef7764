package com.elvara.kronosmanager.fragments;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.elvara.kronosmanager.adapters.DashboardTaskAdapter;
import com.elvara.kronosmanager.data_model.TaskInfo;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.ui_elements.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists pending tasks, one entry per Task_Time row joined to its Task, sorted by a stored
 * preference.
 */
public class DashboardFragment extends Fragment
{
    public static ArrayList<TaskInfo> task_list;
	public static RecyclerView.Adapter rv_adapter;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		//Linking the dashboard fragment view.
		View frag_view = inflater.inflate( R.layout.fragment_dashboard, container, false );

		//Initializing the Recyclerview content
		RecyclerView rv = ( RecyclerView ) frag_view.findViewById( R.id.dashboard_task_view );

        //Adding the custom divider for task blocks.
        rv.addItemDecoration( new DividerItemDecoration( getActivity(), LinearLayoutManager.VERTICAL ));

        rv.setHasFixedSize( true );
        RecyclerView.LayoutManager rv_layout_manager = new LinearLayoutManager( getActivity() );
        rv.setLayoutManager( rv_layout_manager );
        task_list = new ArrayList<TaskInfo>();

        //Connecting to the SQLite database where task records are stored.
        SQLiteHelper db = new SQLiteHelper( getActivity() );
        SQLiteDatabase dbr = db.getReadableDatabase();

        //Setting the query builder for selective search.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables( "Task_Time INNER JOIN Task ON Time_Task_Id = Task_Id" );

        //Querying the pending task records.
        Cursor cursor = queryBuilder.query( dbr, null,"Status = ? ", new String[]{"Pending"}, null, null, null);

        if ( cursor != null )
        {
            //Scrolling through the queries and storing them in the ArrayList.
            while ( cursor.moveToNext() )
            {
                int tid = cursor.getInt( cursor.getColumnIndex( "Task_Id" ) );
                String ttitle = cursor.getString( cursor.getColumnIndex( "Title" ) );
                int tpriority = cursor.getInt( cursor.getColumnIndex( "Priority" ) );
                String ttype = cursor.getString( cursor.getColumnIndex( "Type" ) );
                // Hard-coded because the query returns only rows whose Status is Pending.
                String ttask_status = "Pending";
                int aid = cursor.getInt( cursor.getColumnIndex( "Time_Id" ) );
                String atime = cursor.getString( cursor.getColumnIndex( "Time" ) );
                String adate = cursor.getString( cursor.getColumnIndex( "Date" ) );
                String arepeat = cursor.getString( cursor.getColumnIndex( "Repeat" ) );
                String astatus = cursor.getString( cursor.getColumnIndex( "Status" ) );

                //Adds the fetched task into task_list arraylist.
                task_list.add( new TaskInfo( tid, ttitle, tpriority, ttype, ttask_status,
                                                aid, atime, adate, astatus, arepeat
                ) );
            }

            //Closing the Cursor after use.
            cursor.close();
        }

        //Closing the database after use.
        dbr.close();
        db.close();

        //Obtaining the stored shared preferences for task sort method.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences( "DayMan_Preferences", Context.MODE_PRIVATE );
        // When no value is stored, sorting falls back to time left.
        String task_sort = sharedPreferences.getString( "Task_Sort", "Task_Sort_Time_Left" );

        //Sorts the task according to time left or priority.
        if ( task_sort.equals( "Task_Sort_Time_Left" ) )
        {
            Collections.sort(task_list, new Comparator<TaskInfo>() {
                @Override
                public int compare(TaskInfo o1, TaskInfo o2) {
                    // Earliest time of day first, and times already past today are negative, so
                    // they come first. Collections.sort is stable, so ties keep the query order.
                    return o1.getTimeLeft().compareTo(o2.getTimeLeft());
                }
            });
        }
        else
        {
            Collections.sort(task_list, new Comparator<TaskInfo>() {
                @Override
                public int compare(TaskInfo lhs, TaskInfo rhs) {
                    // Descending priority: a priority of 3 sorts before a priority of 1.
                    return rhs.tpriority - lhs.tpriority;
                }
            });
        }

        //Initializing the adapter and setting it to the recyclerview.
        rv_adapter = new DashboardTaskAdapter( task_list, getActivity() );
        rv.setAdapter( rv_adapter );
        rv.setItemAnimator( new DefaultItemAnimator() );

		return frag_view;
	}
}

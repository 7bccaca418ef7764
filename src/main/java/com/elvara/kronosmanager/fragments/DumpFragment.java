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

/**
 * Lists dumped tasks joined with their time rows, capped at 20.
 */
public class DumpFragment extends Fragment
{
    /**
     * Static and rebuilt on each onCreateView, so it holds only the latest query result.
     */
    public static ArrayList<TaskInfo> task_list ;
    public static RecyclerView.Adapter rv_adapter;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        //Linking the forward fragment view.
        View frag_view = inflater.inflate( R.layout.fragment_forward, container, false );

        //Initializing the Recyclerview content
        RecyclerView rv = (RecyclerView) frag_view.findViewById( R.id.forward_task_view );

        //Adding the custom divider for task blocks.
        rv.addItemDecoration( new DividerItemDecoration( getActivity(), LinearLayoutManager.VERTICAL ));

        rv.setHasFixedSize( true );
        RecyclerView.LayoutManager rv_layout_manager_forward = new LinearLayoutManager( getActivity() );
        rv.setLayoutManager( rv_layout_manager_forward );
        task_list = new ArrayList<TaskInfo>();

        //Connecting to the SQLite database where task records are stored.
        SQLiteHelper db = new SQLiteHelper( getActivity() );
        SQLiteDatabase dbr = db.getReadableDatabase();

        //Setting the query builder for selective search.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The limit is appended to the order-by string, so the query ends in ORDER BY Time_Id
        // LIMIT 20 and returns the 20 lowest Time_Id values in ascending order.
        String limit = "20";
        queryBuilder.setTables( "Task_Time INNER JOIN Task ON Task_Time.Time_Task_Id = Task.Task_Id" );

        //Querying the top 20 dumped task records.
        Cursor cursor = queryBuilder.query( dbr, null,"Status = ? ",
                new String[]{"Dumped"}, null, null, "Time_Id LIMIT " + limit );

        if ( cursor != null )
        {
            //Scrolling through the queries and storing them in the ArrayList.
            while ( cursor.moveToNext() )
            {
                int tid = cursor.getInt( cursor.getColumnIndex( "Task_Id" ) );
                String ttitle = cursor.getString( cursor.getColumnIndex( "Title" ) );
                int tpriority = cursor.getInt( cursor.getColumnIndex( "Priority" ) );
                String ttype = cursor.getString( cursor.getColumnIndex( "Type" ) );
                // Hard-coded because the selection returns only Dumped rows; astatus below still
                // reads the column.
                String ttask_status = "Dumped";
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
        // Rows were copied into TaskInfo objects before closing, so the list outlives the database
        // handle.
        db.close();

        //Initializing the adapter and setting it to the recyclerview.
        rv_adapter = new ForwardTaskAdapter( task_list, getActivity() );
        rv.setAdapter( rv_adapter );
        rv.setItemAnimator( new DefaultItemAnimator() );

        //Returns the inflated fragment layout.
        return frag_view;
    }
}

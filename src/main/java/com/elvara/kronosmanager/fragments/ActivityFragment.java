package com.elvara.kronosmanager.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.adapters.ActivityTaskAdapter;
import com.elvara.kronosmanager.data_model.ActivityInfo;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.ui_elements.DividerItemDecoration;
import com.elvara.kronosmanager.ui_elements.LineMarkerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows a seven-day chart of total and completed tasks above a list of the latest task activity
 * entries.
 */
public class ActivityFragment extends Fragment
{
    /**
     * Static, and replaced with a new list each time the view is created, so it holds only the
     * rows of the latest query.
     */
    public static ArrayList<ActivityInfo> task_list ;
    public static RecyclerView.Adapter rv_adapter;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        //Linking the activity fragment view.
        View frag_view = inflater.inflate( R.layout.fragment_activity, container, false );

        //Displays the task activity chart in the frag view.
        setLineChart( frag_view );

        //Initializing the Recyclerview content
        RecyclerView rv = (RecyclerView) frag_view.findViewById( R.id.activity_task_view );

        //Adding the custom divider for task blocks.
        rv.addItemDecoration( new DividerItemDecoration( getActivity(), LinearLayoutManager.VERTICAL ));

        rv.setHasFixedSize( true );
        RecyclerView.LayoutManager rv_layout_manager = new LinearLayoutManager( getActivity() );
        rv.setLayoutManager( rv_layout_manager );
        task_list = new ArrayList<ActivityInfo>();

        //Connecting to the SQLite database where task records are stored.
        SQLiteHelper db = new SQLiteHelper( getActivity() );
        SQLiteDatabase dbr = db.getReadableDatabase();

        //Task_Activity table attributes.
        String[] columns = { "Activity_Id", "Title", "Detail", "Time" };
        // Row cap for the activity query. Combined with Activity_Id DESC, it keeps the 20 rows
        // with the highest ids, in descending id order.
        String limit = "20";

        //Querying the top 20 task records from Task_Activity table.
        Cursor cursor = dbr.query( "Task_Activity", columns, null, null, null, null, "Activity_Id DESC", limit );

        if ( cursor != null )
        {
            //Scrolling through the queries and storing them in the ArrayList.
            while ( cursor.moveToNext() )
            {
                // Columns are looked up by name, so the order of the columns array does not
                // matter.
                int aid = cursor.getInt( cursor.getColumnIndex( "Activity_Id" ) );
                String atitle = cursor.getString( cursor.getColumnIndex( "Title" ) );
                String adetail = cursor.getString( cursor.getColumnIndex( "Detail" ) );
                String atime = cursor.getString( cursor.getColumnIndex( "Time" ) );
                task_list.add( new ActivityInfo( aid, atitle, adetail, atime ) );
            }

            //Closing the Cursor after use.
            cursor.close();
        }

        //Closing the database after use.
        dbr.close();
        // Every row was copied into an ActivityInfo first, so task_list stays usable after the
        // database is closed.
        db.close();

        //Initializing the adapter and setting it to the recyclerview.
        rv_adapter = new ActivityTaskAdapter( task_list , getActivity() );
        rv.setAdapter( rv_adapter );
        rv.setItemAnimator( new DefaultItemAnimator() );

        return frag_view;
    }

    //Displays the task activity chart in the frag view.
    private void setLineChart( View frag_view )
    {
        //Linking the Line chart.
        LineChart mLineChart = (LineChart) frag_view.findViewById( R.id.chart_line );

        //Turning off background grid and description.
        mLineChart.setDrawGridBackground( false );
        mLineChart.getDescription().setEnabled( false );

        //Enabling touch gestures.
        mLineChart.setTouchEnabled( true );

        //Enabling dragging & scaling. and pinch zoom.
        mLineChart.setDragEnabled( true );
        mLineChart.setScaleEnabled( true );
        mLineChart.setPinchZoom( true );

        //Creating a custom marker for the chart.
        LineMarkerView mv = new LineMarkerView( getActivity(), R.layout.custom_marker_view );
        mv.setChartView( mLineChart ); // For drawing the bounds on the chart

        //Setup the X-Axis.
        XAxis xAxis = mLineChart.getXAxis();

        //Setting the X-axis to bottom.
        xAxis.setPosition( XAxis.XAxisPosition.BOTTOM );

        //Modifying text size and color.
        xAxis.setTextSize( 12f );
        xAxis.setDrawAxisLine( true );
        xAxis.setDrawGridLines( false );

        //Setting the granularity of the X-Axis bars.
        xAxis.setGranularity( 1f );
        xAxis.setTextColor( Color.WHITE );

        //Setup the Y-Axis
        YAxis left = mLineChart.getAxisLeft();

        //Hiding Y-Axis labels, lines and gridlines.
        left.setDrawLabels( false );
        left.setDrawAxisLine( false );
        left.setDrawGridLines( false );
        // The zero line stays visible while the other left-axis lines are hidden, giving a
        // baseline for days with no tasks.
        left.setDrawZeroLine( true );

        //Disabling the right side axes.
        mLineChart.getAxisRight().setEnabled( false );

        //Get and Set data for the chart.
        List<ILineDataSet> dataSets = setData();
        LineData data = new LineData( dataSets );
        mLineChart.setData( data );

        //Sets the changes made to the chart.
        mLineChart.invalidate();
    }

    //Get and Set data for the chart.
    private List<ILineDataSet> setData()
    {
        //Initialising the total and completed task list.
        List<Entry> total_task = new ArrayList<>();
        List<Entry> done_task = new ArrayList<>();

        //Gets the task data of the last 7 days.
        get_stats_data( total_task, done_task );


        ///Setting data for total tasks.
        LineDataSet total_task_dt = new LineDataSet( total_task, "Total Tasks" );
        // Both series use the left axis, the only one enabled, so totals and completed counts
        // share one scale.
        total_task_dt.setAxisDependency( YAxis.AxisDependency.LEFT );

        //Modifying the dataset settings.
        total_task_dt.setColor(  ContextCompat.getColor( getActivity(),R.color.deep_blue) );
        total_task_dt.setDrawFilled( true );
        total_task_dt.setFillColor( ContextCompat.getColor( getActivity(),R.color.fade_blue) );
        total_task_dt.setCircleColor( ContextCompat.getColor( getActivity(),R.color.deep_blue) );
        total_task_dt.setCircleRadius( 5f );
        total_task_dt.setDrawCircleHole( false );
        total_task_dt.setLineWidth( 2f );

        //Formating the text on the chart.
        total_task_dt.setValueTextSize( 12f );
        total_task_dt.setValueTextColor( Color.WHITE );
        total_task_dt.setValueFormatter( new IValueFormatter()
        {
            @Override
            public String getFormattedValue( float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler )
            {
                // Chart values are floats. Rounding prints 3 instead of 3.0, and 2.6 prints as 3.
                return "" + Math.round( value );
            }
        });

        //Setting data for completed tasks.
        LineDataSet task_done_dt = new LineDataSet( done_task, "Completed" );
        task_done_dt.setAxisDependency( YAxis.AxisDependency.LEFT );

        //Modifying the dataset settings.
        task_done_dt.setColor( ContextCompat.getColor( getActivity(), R.color.aqua ));
        task_done_dt.setDrawFilled( true );
        task_done_dt.setCircleColor( ContextCompat.getColor( getActivity(), R.color.aqua ));
        task_done_dt.setDrawCircleHole( false );
        task_done_dt.setValueTextColor( Color.WHITE );

        //Adding gradient fill to the chart.
        if ( Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
        {
            //Sets the gradient drawable to the chart background.
            Drawable drawable = ContextCompat.getDrawable( getActivity(), R.drawable.stats_grad_task_done );
            // Drawable fills are used only from API 18 onward; older devices get the flat aqua
            // fill below.
            task_done_dt.setFillDrawable(drawable);
        }
        else
        {
            //Sets the background color.
            task_done_dt.setFillColor( ContextCompat.getColor( getActivity(), R.color.aqua ));
        }

        //Modifying further chart dataset settings.
        task_done_dt.setCircleRadius( 5f );
        task_done_dt.setLineWidth( 2f );

        //Formating the text on the chart.
        task_done_dt.setValueTextSize( 12f );
        task_done_dt.setValueFormatter( new IValueFormatter()
        {
            @Override
            public String getFormattedValue( float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler )
            {
                return "" + Math.round( value );
            }
        });

        //Adding the data to the chart.
        List<ILineDataSet> dataSets = new ArrayList<>();
        // Data sets are drawn in list order, so the completed series is drawn over the totals.
        dataSets.add( total_task_dt );
        dataSets.add( task_done_dt );

        return ( dataSets );
    }

    //Gets the task data of the last 7 days.
    private void get_stats_data( List<Entry> total_task, List<Entry> done_task )
    {
        //Connecting to the SQLite database where the task stats records are stored.
        SQLiteHelper db = new SQLiteHelper( getActivity() );
        SQLiteDatabase dbr = db.getReadableDatabase();

        //Querying the table records.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("Task_Stats");

        //Setting the query parameters.
        int today = Calendar.getInstance().get( Calendar.DATE );
        // X values are days of the month. Example: on the 10th the query starts from day 4; on day
        // 7 or earlier it starts from day 1.
        int start_date_last_week = 1;

        //Creating start date for querying the data in the table.
        if ( today > 7 )
            start_date_last_week = today - 6;

        //Querying the table for the values of Total Tasks and Completed Tasks for the LAST 7 DAYS,
        Cursor cursor = queryBuilder.query( dbr, null, "Month_Date >= ?",
                new String[]{ "" + start_date_last_week }, null, null, null, "7" );

        //Storing the number of rows in the queried table.
        int count = cursor.getCount();

        //If there is no data available, then adds 0 value at the day's entry and returns.
        if ( count == 0 )
        {
            //Creating the entry point for the day.
            Entry total_task_entry = new Entry( today, 0 );
            // A single zero point at today keeps both series non-empty, so the chart still has
            // something to draw.
            total_task.add( total_task_entry );

            //Creating the entry point for the done task.
            Entry done_task_entry = new Entry( today, 0 );
            done_task.add( done_task_entry );

            cursor.close();
        }
        else
        {
            while( cursor.moveToNext() )
            {
                // Both lists receive the same x values in the same order, one point per row.
                int tdate = cursor.getInt( cursor.getColumnIndex( "Month_Date" ) );
                int ttask_total = cursor.getInt( cursor.getColumnIndex( "Task_Today" ) );
                int ttask_done = cursor.getInt( cursor.getColumnIndex( "Task_Done_Today" ) );

                //If there are lesser than 7 records, padds the chart with 0 values from the first day to improve readability.
                if ( cursor.isFirst() )
                {
                    if ( count < 7 && tdate >= 7 )
                    {
                        //Calculates the offset range.
                        int start_range = tdate - 6;

                        for( int offset_date = count - 1 + start_range; offset_date != tdate; offset_date++ )
                        {
                            //Creating the entry point for the day.
                            Entry total_task_entry = new Entry( offset_date, 0 );
                            total_task.add( total_task_entry );

                            //Creating the entry point for the done task.
                            Entry done_task_entry = new Entry( offset_date, 0 );
                            done_task.add( done_task_entry );
                        }
                    }
                    else if ( count < 7 && tdate < 7 )
                    {
                        for( int offset_date = 1; offset_date != tdate; offset_date++ )
                        {
                            //Creating the entry point for the day.
                            Entry total_task_entry = new Entry( offset_date, 0 );
                            total_task.add( total_task_entry );

                            //Creating the entry point for the done task.
                            Entry done_task_entry = new Entry( offset_date, 0 );
                            done_task.add( done_task_entry );
                        }
                    }
                }

                //Creating the entry point for the day.
                Entry total_task_entry = new Entry( tdate, ttask_total );
                // The row's own point is added after any zero padding, so the padded days come
                // before it.
                total_task.add( total_task_entry );

                //Creating the entry point for the done task.
                Entry done_task_entry = new Entry( tdate, ttask_done );
                done_task.add( done_task_entry );
            }

            //Closing the cursor.
            cursor.close();
        }

        //Closing the database after use.
        dbr.close();
        db.close();
    }
}

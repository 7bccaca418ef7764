package com.elvara.kronosmanager.data_model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One task joined with one of its time rows. Equality uses both ids, so a task with several time
 * rows gives several distinct entries.
 */
public class TaskInfo
{
	//Variable declarations
	public int tid;
	public String ttitle;
	public int tpriority;
	public String ttype;
    public String tstatus;
	public int aid;
	public String atime;
	public String adate;
	public String astatus;
	public String arepeat;

	//Stores the Task data into the model class.
	public TaskInfo( int tid, String ttitle, int tpriority, String ttype, String tstatus,
                     int aid, String atime, String adate, String astatus, String arepeat )
	{
		this.tid = tid;
		this.ttitle = ttitle;
		this.tpriority = tpriority;
		this.ttype = ttype;
        this.tstatus = tstatus;
		this.aid = aid;
		this.atime = atime;
		this.adate = adate;
		this.astatus = astatus;
		this.arepeat = arepeat;
	}

	//Gets the task date, or null if it cannot be parsed.
	public Date getTaskDate()
	{
		// With a two-digit year, SimpleDateFormat places the year within 80 years before and 20
		// years after the current date.
		SimpleDateFormat sdt_date = new SimpleDateFormat( "dd/MM/yy" );
		Date task_date = null;

		try
		{
			task_date = sdt_date.parse( this.adate );
		}
		catch ( ParseException e )
		{
			e.printStackTrace();
		}

		return ( task_date );
	}

	//Gets the task time, or null if it cannot be parsed.
	public Date getTaskTime()
	{
		SimpleDateFormat sdt_time = new SimpleDateFormat( "HH:mm" );
		Date task_time = null;

		try
		{
			task_time = sdt_time.parse( this.atime );
		}
		catch ( ParseException e )
		{
			e.printStackTrace();
		}

		return ( task_time );
	}

    //Gets the time left for particular task.
    public Date getTimeLeft()
    {
        SimpleDateFormat std_time = new SimpleDateFormat( "HH:mm" );
        long diff_time = 0;

        try
        {
            Date task_time = std_time.parse( this.atime );
            // Formatting now as HH:mm and parsing it back drops the date and seconds, so both
            // times fall on the same base day. Example: task 14:30 and now 13:00 give 5,400,000
            // ms. A time already past today gives a negative value, and a parse failure gives 0.
            String time_now = std_time.format( new Date() );
            Date current_time = std_time.parse( time_now );

            diff_time = task_time.getTime() - current_time.getTime();
        }
        catch ( ParseException e )
        {
            e.printStackTrace();
        }

        return ( new Date( diff_time ) );
    }


    //Comparing Task entries with their Ids
    @Override
	public boolean equals( Object obj )
	{
		return ( this.aid == ( (TaskInfo) obj).aid && this.tid == ( (TaskInfo) obj).tid );
	}
}

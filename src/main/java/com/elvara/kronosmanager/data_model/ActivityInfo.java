package com.elvara.kronosmanager.data_model;

/**
 * Plain holder for one row of the Task_Activity table; every field is public and set once by the
 * constructor.
 */
public class ActivityInfo
{
	//Variable declarations
	public int aid;
    public String atitle;
	public String adetial;
	public String atime;

    //Stores the Activity data into the model class.
	public ActivityInfo( int aid, String atitle, String adetail, String atime )
	{
		this.aid = aid;
        this.atitle = atitle;
		this.adetial = adetail;
		this.atime = atime;
	}
}

/*
 * Pairs one task's fields (id, title, priority, type) with one location's id, place id, name,
 * address and coordinates, in public fields the constructor fills; equality rests on the two ids
 * alone.
 */
package com.elvara.kronosmanager.data_model;

public class LocationInfo
{
    //Variable declarations
    public int tid;
    public String ttitle;
    public int tpriority;
    public String ttype;
    public int lid;
    public String lplace_id;
    public String lname;
    public String laddress;
    public double llatitude;
    public double llogitude;

    //Stores the Location data into the model class.
    public LocationInfo( int tid, String ttitle, int tpriority, String ttype,
                         int lid, String lplace_id, String lname, String laddress, double llatitude, double llogitude )
    {
        this.tid = tid;
        this.ttitle = ttitle;
        this.tpriority = tpriority;
        this.ttype = ttype;
        this.lid = lid;
        this.lplace_id = lplace_id;
        this.lname = lname;
        this.laddress = laddress;
        this.llatitude = llatitude;
        this.llogitude = llogitude;
    }

    //Comparing Location entries by their location and task Ids.
    @Override
    public boolean equals(Object obj)
    {
        // The same place under a different task is unequal, and title, name, address and
        // coordinates play no part in the match.
        return (this.lid == ((LocationInfo)obj).lid && this.tid == ((LocationInfo)obj).tid);
    }
}

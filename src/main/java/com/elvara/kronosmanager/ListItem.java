/*
 * Holds one task's id, title, deadline, time left, priority, value and repeat setting; getters
 * expose value, time left and priority, while other fields are read directly within the package.
 */
package com.elvara.kronosmanager;

class ListItem{

    String mTitle;
    int mdeadline;
    int mtimeleft;
    int mpriority;
    int mvalue;
    int mtid;
    String mtrepeat;

    /**
     * Stores each argument unchanged, without range or null checks.
     */
    public ListItem(int tid, String title, int deadline,int timeleft, int priority, int value, String trepeat)
    {
        mtid = tid;
        mTitle = title;
        mdeadline = deadline;
        mtimeleft = timeleft;
        mpriority = priority;
        mvalue = value;
        mtrepeat = trepeat;
    }

    public int getvalue()
    {
        return mvalue;
    }

    public int gettimeleft()
    {
        return mtimeleft;
    }

    public int getpriority()
    {
        return mpriority;
    }

}

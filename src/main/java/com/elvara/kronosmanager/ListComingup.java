/*
 * Holds one upcoming task for the coming-up list: id, title, deadline in minutes, priority, a
 * day/month date string, a Date and a repeat string.
 */
package com.elvara.kronosmanager;

import java.util.Date;

class ListComingup
{

    int mtid;
    String mTitle;
    int mdeadline;
    int mpriority;
    String mdate;
    Date msortdate;
    String mtrepeat;

    public ListComingup(int tid, String title, int deadline, int priority, String date, Date sortdate, String trepeat)
    {
        mtid = tid;
        mTitle = title;
        mdeadline = deadline;
        mpriority = priority;
        mdate = date;
        msortdate = sortdate;
        mtrepeat = trepeat;
    }
}

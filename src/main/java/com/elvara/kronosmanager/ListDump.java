/*
 * Plain data holder for one task: id, title, deadline, priority, a date string and a Date, each
 * stored unchanged from the constructor.
 */
package com.elvara.kronosmanager;

import java.util.Date;

class ListDump
{

    int mtid;
    String mTitle;
    int mdeadline;
    int mpriority;
    String mdate;
    Date msortdate;

    public ListDump(int tid, String title, int deadline, int priority, String date, Date sortdate)
    {
        mtid = tid;
        mTitle = title;
        mdeadline = deadline;
        mpriority = priority;
        mdate = date;
        msortdate = sortdate;
    }

}

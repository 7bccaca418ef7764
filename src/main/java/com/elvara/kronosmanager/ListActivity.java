/*
 * Holds one activity entry's task title, activity type and date for the activity list.
 */
package com.elvara.kronosmanager;

class ListActivity {
    String mTitle, mtactvity, mdate;

    public ListActivity(String title, String tactivity, String date){
        this.mTitle = title;
        this.mtactvity = tactivity;
        this.mdate = date;
    }
}

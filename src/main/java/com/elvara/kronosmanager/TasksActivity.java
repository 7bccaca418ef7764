/*
 * Shows every row of the task schedule table as one text line each, appended to a single TextView
 * when the screen is created. It also inflates an options menu whose settings item is consumed
 * without further action.
 */
package com.elvara.kronosmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class TasksActivity extends AppCompatActivity {

    TextView taskv;
    SQLiteDatabase db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);
        taskv = (TextView)findViewById(R.id.taskv);
        // Opened on the application context, with the table name taken from the db_task_sched
        // string resource.
        db = getApplicationContext().openOrCreateDatabase("Kronos_Manager", Context.MODE_PRIVATE, null);

        String viewtasks = "SELECT * FROM " + getResources().getString(R.string.db_task_sched);
        Cursor cur = db.rawQuery(viewtasks,null);
        if( cur!=null ){
            if (cur.moveToFirst()) {
                do{
                    int id = cur.getInt (cur.getColumnIndex("Id"));
                    String title = cur.getString (cur.getColumnIndex("TaskTitle"));
                    String desc = cur.getString (cur.getColumnIndex("TaskDesc"));
                    String date = cur.getString (cur.getColumnIndex("TaskDate"));
                    String deadline = cur.getString (cur.getColumnIndex("Deadline"));
                    int priority = cur.getInt (cur.getColumnIndex("Priority"));
                    String status = cur.getString (cur.getColumnIndex("TaskStatus"));
                    String repeat = cur.getString (cur.getColumnIndex("RepeatType"));
                    // Each line reads like "3) Pay rent -   06/03 : 10/03 : Daily : Pending", with
                    // Id, title, date, deadline, repeat type and status in that order.
                    taskv.append(id + ") " + title + " -   " +date+" : "+deadline+" : "+repeat+" : "+status+ "\n");
                }while(cur.moveToNext());
            }
            cur.close();
        }
        // The cursor is closed before the database so nothing reads from a closed connection.
        db.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tasks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true marks the settings item as handled, so selecting it does nothing
            // else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

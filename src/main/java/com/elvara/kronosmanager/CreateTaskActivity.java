package com.elvara.kronosmanager;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.elvara.kronosmanager.fragments.LocationbasedTaskFragment;
import com.elvara.kronosmanager.fragments.TimebasedTaskFragment;

/**
 * Screen for a new task. The title field and the insert FAB live in this layout; the time form or
 * the location form below them binds the FAB. The time form is shown first, and the toolbar
 * switches between the two.
 */
public class CreateTaskActivity extends AppCompatActivity {

    Fragment shown_form;
    MenuItem remind_places, remind_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_task);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        show_form(new TimebasedTaskFragment());
    }

    private void show_form(Fragment form) {
        shown_form = form;
        getFragmentManager().beginTransaction().replace(R.id.create_task_form, form).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_task, menu);
        // Only the switch to the form not shown is visible.
        remind_places = menu.findItem(R.id.action_task_location);
        remind_time = menu.findItem(R.id.action_task_time);
        remind_time.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_task_location) {
            show_form(new LocationbasedTaskFragment());
            remind_places.setVisible(false);
            remind_time.setVisible(true);
            return true;
        } else if (id == R.id.action_task_time) {
            show_form(new TimebasedTaskFragment());
            remind_time.setVisible(false);
            remind_places.setVisible(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The location form asks for the permission through this activity (request code 20), so the
     * answer is handed on to the form shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        shown_form.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

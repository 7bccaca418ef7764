package com.elvara.kronosmanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

/**
 * Power-saving advice for the devices MainActivity names. Once the user says it is done,
 * Power_Saver is stored false and MainActivity posts its notification no more.
 */
public class CompatibilityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compatibility);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button compat_done = (Button) findViewById(R.id.compat_done);
        compat_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSharedPreferences("DayMan_Preferences", Context.MODE_PRIVATE).edit().putBoolean("Power_Saver", false).apply();
                finish();
            }
        });
    }
}

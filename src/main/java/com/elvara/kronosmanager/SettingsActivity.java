package com.elvara.kronosmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * The settings screen over the default SharedPreferences. The keys and values of
 * res/xml/preferences.xml are the ones the alarm and notification code reads.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Show Back Button in ActionBar, it goes up to the parent named in the manifest
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Alarms already armed keep their old time and repeat, so MainActivity re-arms them
            // all on its next start.
            if (key.equals("daily_reminder") || key.equals("remind_time") || key.equals("snooze_time")) {
                SharedPreferences parent_alarm_sp = getActivity().getSharedPreferences("DayMan_Preferences", Context.MODE_PRIVATE);
                parent_alarm_sp.edit().putString("Alarm_Reset_All", "Alarm_Reset_All_Yes").apply();
            }
        }
    }
}

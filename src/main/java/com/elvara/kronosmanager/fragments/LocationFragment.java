/*
 * Lists every task that has a saved place, one row per Task_Location record joined with its task.
 * The list goes to a LocationTaskAdapter together with a Google API client for Places and location
 * services. onCreateView builds the client, configures the RecyclerView, converts the rows into
 * LocationInfo objects and attaches the adapter. The client's connection follows the fragment's
 * visible lifetime: onStart connects it and onStop disconnects it, which depends on onCreateView
 * having built it first.
 */
package com.elvara.kronosmanager.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.adapters.LocationTaskAdapter;
import com.elvara.kronosmanager.data_model.LocationInfo;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.ui_elements.DividerItemDecoration;

import java.util.ArrayList;

public class LocationFragment extends Fragment {

    public static ArrayList<LocationInfo> task_list;
    public static RecyclerView.Adapter rv_adapter;
    /**
     * Created in onCreateView and shared with the adapter; it is connected by onStart and
     * disconnected by onStop.
     */
    GoogleApiClient mGoogleApiClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frag_view = inflater.inflate(R.layout.fragment_location, container, false);

        //Create google api client to connect to places api
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .build();

        //Initialize recycler view and its attributes
        RecyclerView rv = (RecyclerView) frag_view.findViewById(R.id.location_task_view);
        rv.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        rv.setHasFixedSize(true);
        RecyclerView.LayoutManager rv_layout_manager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(rv_layout_manager);

        //Read from database and populate task_list
        task_list = new ArrayList<>();
        SQLiteHelper db = new SQLiteHelper(getActivity());
        SQLiteDatabase dbr = db.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("Task_Location INNER JOIN Task ON Location_Task_Id = Task_Id");
        // No selection or ordering is given, so every location record with a matching task is
        // loaded.
        Cursor cursor = queryBuilder.query(dbr, null, null, null, null, null, null);
        if (cursor != null){
            while (cursor.moveToNext()){
                int tid = cursor.getInt(cursor.getColumnIndex("Task_Id"));
                String ttitle = cursor.getString(cursor.getColumnIndex("Title"));
                int tpriority = cursor.getInt(cursor.getColumnIndex("Priority"));
                String ttype = cursor.getString(cursor.getColumnIndex("Type"));
                int lid = cursor.getInt(cursor.getColumnIndex("Location_Id"));
                String lplace_id = cursor.getString(cursor.getColumnIndex("Place_Id"));
                String lname = cursor.getString(cursor.getColumnIndex("Name"));
                String laddress = cursor.getString(cursor.getColumnIndex("Address"));
                // Coordinates are stored as text and parsed, so "12.5" becomes 12.5; a value that
                // is not a number throws NumberFormatException, and a null value throws
                // NullPointerException.
                double place_latitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Latitude")));
                double place_longitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Longitude")));
                task_list.add(new LocationInfo(tid, ttitle, tpriority, ttype, lid, lplace_id, lname, laddress, place_latitude, place_longitude));
            }
            cursor.close();
        }
        dbr.close();
        db.close();

        // The adapter receives the same client instance, so its requests depend on the connection
        // managed in onStart and onStop.
        rv_adapter = new LocationTaskAdapter(task_list, getActivity(), mGoogleApiClient);
        rv.setAdapter(rv_adapter);
        rv.setItemAnimator(new DefaultItemAnimator());

        return frag_view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check covers a start that happens before any view has been created, when the
        // field is still unset.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // stop google api client connection
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
}

/*
 * Builds the screen for creating a task tied to a place: the user enters a title, description,
 * label and a one-to-five-star priority, and picks a place either from the device's likely current
 * places or from the Places picker. Once connected, the Google API client fills two parallel
 * lists, one of display strings for the dialog and one of place details, and pre-selects the most
 * likely place; a dialog choice or a picker result overwrites the same place fields. Saving checks
 * the title and location, then queues two background tasks: one logs an activity row, the other
 * inserts the task and its place row. After those inserts the place gets a geofence that starts
 * GeofenceService, LocationFragment's list gets the new item, and the activity closes. The client
 * is built in onCreateView only when fine-location permission is held, is connected in onStart and
 * is disconnected in onStop.
 */
package com.elvara.kronosmanager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.elvara.kronosmanager.R;
import com.elvara.kronosmanager.data_model.LocationInfo;
import com.elvara.kronosmanager.data_model.PlaceInfo;
import com.elvara.kronosmanager.helper.Constants;
import com.elvara.kronosmanager.helper.SQLiteHelper;
import com.elvara.kronosmanager.services.GeofenceService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Acts as its own connection listener, so the client built in onCreateView reports to onConnected,
 * onConnectionFailed and onConnectionSuspended here.
 */
public class LocationbasedTaskFragment extends Fragment
        implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Selected priority, 1 to 5 from the star buttons; starts at 3 and is read by the save handler
     * and again by CreateLocationTask when it finishes.
     */
    int dtask_priority;
    /**
     * Label stored with the task; starts as Personal and on save is replaced by the typed label
     * with its quotes doubled.
     */
    String dtask_label;
    /**
     * Title as prepared on save; both background tasks read this field when they run instead of
     * receiving it as an argument.
     */
    String dtask_title;
    /**
     * The place fields are written by three paths: pre-selection in onConnected, a dialog choice,
     * and the picker result in onActivityResult. A non-null dplace_id is what stops onConnected
     * from pre-selecting again.
     */
    String dplace_address;
    String dplace_name;
    String dplace_id;
    /**
     * Centre of the chosen place; stored in the place row and used as the geofence centre.
     */
    LatLng task_latLng;
    /**
     * Plain copies of task_latLng's coordinates. They stay 0.0 until a place is chosen, and the
     * save handler treats 0 and 0 as no place selected.
     */
    double llatitdue;
    double llogitude;

    TextView vtask_place_name;
    TextView vtask_place_add;

    /**
     * Display strings for the place dialog, such as "Cafe - 73%", kept index for index with
     * places_list and followed by the picker entry.
     */
    ArrayAdapter<String> places_adapter;
    ArrayList<PlaceInfo> places_list;
    ListView dialog_list;

    /**
     * Stays null when fine-location permission was missing on Marshmallow or later at view
     * creation; onStart and onStop check for that.
     */
    private GoogleApiClient mGoogleApiClient;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_create_task_locaion, container, false);

        // The save button lives in the activity's layout, not in this fragment's view, so it is
        // looked up through the activity.
        View fab_insert_task = getActivity().findViewById(R.id.fab_create_task_insert);

        vtask_place_name = (TextView) view.findViewById(R.id.task_sched_place_pick);
        vtask_place_add = (TextView) view.findViewById(R.id.task_place_add);

        ImageView priority_1 = (ImageView) view.findViewById(R.id.img_priority_1);
        ImageView priority_2 = (ImageView) view.findViewById(R.id.img_priority_2);
        ImageView priority_3 = (ImageView) view.findViewById(R.id.img_priority_3);
        ImageView priority_4 = (ImageView) view.findViewById(R.id.img_priority_4);
        ImageView priority_5 = (ImageView) view.findViewById(R.id.img_priority_5);

        final AutoCompleteTextView vtask_label = (AutoCompleteTextView) view.findViewById(R.id.task_label);
        SharedPreferences task_label_sp = getActivity().getSharedPreferences("Task Label Set", Context.MODE_PRIVATE);
        Set<String> task_label_set = task_label_sp.getStringSet("Task Labels"
                , new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
        // Copied into a case-insensitive TreeSet so the suggestions come sorted and labels
        // differing only in case show once; the set returned by getStringSet must not be changed
        // in place.
        Set<String> task_label_set_duplicate = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        task_label_set_duplicate.addAll(task_label_set);
        ArrayAdapter<String> label_adapter = new ArrayAdapter<>(getActivity()
                , R.layout.select_dialog_item, new ArrayList<>(task_label_set_duplicate));
        vtask_label.setAdapter(label_adapter);

        vtask_place_name.setText(getString(R.string.select_place_title));

        dtask_label = "Personal";


        // From Marshmallow on, permission is checked at run time. Without it the client is not
        // built; a request with code 20 is made only when no rationale is due, and otherwise
        // nothing is requested here. Before Marshmallow the permission is granted at install, so
        // the client is always built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            20);
                }
            } else {
                mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(Places.GEO_DATA_API)
                        .addApi(Places.PLACE_DETECTION_API)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                // Asked only once the client exists; refusing in the GPS dialog closes the
                // activity.
                ask_to_enable_gps();
            }
        } else {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            ask_to_enable_gps();
        }

        //Adapter is initialised
        places_adapter = new ArrayAdapter<>(getActivity(), R.layout.select_dialog_item);
        // Both lists start empty and are filled only in onConnected, so the dialog shows nothing
        // until the client connects and a place result arrives.
        places_list = new ArrayList<>();

        AlertDialog.Builder vtask_place_dialog = new AlertDialog.Builder(getActivity());
        View dialog_view = getActivity().getLayoutInflater().inflate(R.layout.dialog_layout, null);
        TextView dialog_title = (TextView) dialog_view.findViewById(R.id.title);
        dialog_title.setText(getString(R.string.select_place_title));
        dialog_list = (ListView) dialog_view.findViewById(R.id.dialog_list);
        dialog_list.setAdapter(places_adapter);
        vtask_place_dialog.setView(dialog_view);
        // The dialog is built once and reused on every tap of the place text.
        AlertDialog vselect_place = vtask_place_dialog.create();

        vtask_place_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vselect_place.show();
            }
        });

        dialog_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                String selected_place = places_adapter.getItem(position);
                vselect_place.dismiss();
                // The picker entry is recognised by its text. Any other position indexes
                // places_list directly, which relies on the two lists being filled in step.
                if (selected_place.equals(getString(R.string.select_google_place))) {

                    // The picker is started only on a connected client; otherwise the tap just
                    // closes the dialog.
                    if (mGoogleApiClient.isConnected()) {
                        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                        try {
                            Intent intent = builder.build(getActivity());
                            // Request code 30 is what onActivityResult matches; starting it from
                            // the fragment brings the result back to this fragment.
                            startActivityForResult(intent, 30);
                        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                            // If Play services are missing or need repair, the trace is printed
                            // and no picker opens.
                            e.printStackTrace();
                        }
                    }
                } else {
                    vtask_place_name.setText(selected_place);
                    dplace_id = places_list.get(position).place_id;
                    dplace_name = places_list.get(position).place_name;
                    dplace_address = places_list.get(position).place_address;
                    task_latLng = places_list.get(position).place_latlng;
                    // These copies must be kept in step, since the save check reads them and not
                    // task_latLng.
                    llatitdue = task_latLng.latitude;
                    llogitude = task_latLng.longitude;
                    vtask_place_add.setText(dplace_address);
                }
            }
        });

        // The title field sits in the activity's layout, like the save button, while the
        // description is in this fragment's view.
        final EditText vtask_title = (EditText) getActivity().findViewById(R.id.task_title);
        final EditText vtask_descp = (EditText) view.findViewById(R.id.task_description);

        // Default priority 3 shows the first three stars selected.
        dtask_priority = 3;
        set_priority(dtask_priority, priority_1, priority_2, priority_3, priority_4, priority_5);

        // Each star stores its priority and redraws all five, so clicking star 2 after star 4
        // greys stars 3 and 4 again.
        priority_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 1;
                set_priority(1, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });

        priority_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 2;
                set_priority(2, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 3;
                set_priority(3, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 4;
                set_priority(4, priority_1, priority_2, priority_3, priority_4, priority_5);
            }
        });
        priority_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dtask_priority = 5;
                set_priority(5, priority_1, priority_2, priority_3, priority_4, priority_5);

            }
        });


        fab_insert_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String stask_title = vtask_title.getText().toString();
                String stask_descp = vtask_descp.getText().toString();
                String stask_label = vtask_label.getText().toString();
                // Lower-casing and then capitalising each word gives one spelling per label, so
                // "wORK list" becomes "Work List"; this spelling is also what goes into the label
                // set below.
                stask_label = WordUtils.capitalize(stask_label.toLowerCase());


                // Each single quote in title, description and label is doubled, so "it's" is
                // stored as "it''s".
                dtask_title = stask_title.replaceAll("'", "''");
                String dtask_descp = stask_descp.replaceAll("'", "''");
                // A blank label falls back to Personal, the same as the starting value.
                if (stask_label.equals("")) {
                    dtask_label = "Personal";
                } else {
                    dtask_label = stask_label.replaceAll("'", "''");
                }

                // Each asterisk in the description becomes "[]", so "milk * eggs" becomes "milk []
                // eggs"; replaceAll takes a regex, hence the escaped asterisk.
                if (dtask_descp.contains("*")) {
                    dtask_descp = dtask_descp.replaceAll("\\*", "[]");
                }


                // The label is saved before the checks below, so it is kept even when the task
                // itself is refused.
                SharedPreferences task_label_sp = getActivity()
                        .getSharedPreferences("Task Label Set", Context.MODE_PRIVATE);
                SharedPreferences.Editor task_label_editor = task_label_sp.edit();
                Set<String> task_label_set = task_label_sp.getStringSet("Task Labels"
                        , new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
                // A new set is written because the returned one must not be changed. A TreeSet
                // built from a plain Set uses natural, case-sensitive order, so one entry per
                // label here depends on the capitalisation above.
                Set<String> task_label_modified = new TreeSet<>(task_label_set);
                task_label_modified.add(stask_label);
                task_label_editor.putStringSet("Task Labels", task_label_modified);
                // commit writes synchronously, so the label is stored before the save goes on.
                task_label_editor.commit();

                // matches("") is true only for an empty string, so a title made of spaces passes.
                if (stask_title.matches("")) {
                    Snackbar.make(view, "Task's title cannot be empty...!", Snackbar.LENGTH_LONG).show();
                } else if (llatitdue == 0 && llogitude == 0) {
                    Snackbar.make(view, "Task's location not selected...!", Snackbar.LENGTH_LONG).show();
                } else {
                    // Task row values; the place row gets this task's id later, inside
                    // CreateLocationTask.
                    ContentValues task_values = new ContentValues();
                    task_values.put("Title", dtask_title);
                    task_values.put("Description", dtask_descp);
                    task_values.put("Type", "Location");
                    task_values.put("Priority", dtask_priority);
                    task_values.put("Label", dtask_label);

                    ContentValues places_values = new ContentValues();
                    places_values.put("Place_Id", dplace_id);
                    places_values.put("Name", dplace_name);
                    places_values.put("Address", dplace_address);
                    // Coordinates are stored as strings, so 12.5 becomes "12.5".
                    places_values.put("Latitude", task_latLng.latitude + "");
                    places_values.put("Longitude", task_latLng.longitude + "");
                    // Each new place row starts with Geo_Status Active.
                    places_values.put("Geo_Status", "Active");

                    // Both tasks read fragment fields such as dtask_title, task_latLng and
                    // dplace_name when they run, not when they are queued. CreateLocationTask also
                    // fills in the place row's task id. They run one after the other, so the
                    // activity row is written before CreateLocationTask closes the screen.
                    new InsertActivity().execute();
                    new CreateLocationTask().execute(task_values, places_values);
                    // The toast shows as soon as the tasks are queued, before either insert has
                    // run.
                    Toast.makeText(getActivity(), getString(R.string.string_task_add), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }


    /**
     * Registers one circular geofence around latlng for task geo_id. The request id and the
     * PendingIntent request code are both the task id, so each task gets its own fence and intent,
     * and FLAG_UPDATE_CURRENT refreshes the extras if the same task id comes again.
     * GeofenceService receives the task and location ids as extras.
     */
    private void set_geo_fence(int geo_id, int lid, LatLng latlng) {
        Geofence.Builder geo_build = new Geofence.Builder();
        geo_build.setRequestId(geo_id + "");
        geo_build.setCircularRegion(latlng.latitude, latlng.longitude, Constants.geofence_radius_meters);
        // The fence never expires and fires both on entering and on staying inside.
        geo_build.setExpirationDuration(Geofence.NEVER_EXPIRE);
        geo_build.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL);
        // Six hours inside the circle before a DWELL transition fires.
        geo_build.setLoiteringDelay(Constants.geofence_loiter_milli);
        Geofence geo_fence = geo_build.build();

        GeofencingRequest.Builder geo_request_builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER the fence fires at once if the device is already inside when
        // it is added.
        geo_request_builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        geo_request_builder.addGeofence(geo_fence);
        GeofencingRequest geo_request = geo_request_builder.build();

        Intent geo_intent = new Intent(getActivity(), GeofenceService.class);
        geo_intent.putExtra("Geo_Task_Id", geo_id);
        geo_intent.putExtra("Geo_Location_Id", lid);

        PendingIntent geo_pending_intent = PendingIntent.getService(getActivity(), geo_id, geo_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The permission is checked again before addGeofences; without it only a toast appears and
        // no fence is set.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, geo_request, geo_pending_intent);
            Log.d("DayMan:GeoFence", "GeoFence set for " + geo_id);
        } else {
            Toast.makeText(getActivity(), getString(R.string.fine_location_permission_not_granted), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks only the GPS provider. If it is off, a dialog that back or an outside touch cannot
     * dismiss offers the location settings or closes the activity. No second check is made after
     * returning from settings, since this runs only from onCreateView.
     */
    private void ask_to_enable_gps() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGPSEnabled) {
            AlertDialog.Builder gpsDialogBuilder = new AlertDialog.Builder(getActivity());

            gpsDialogBuilder.setTitle(getString(R.string.enable_gps_title));
            gpsDialogBuilder
                    .setMessage(getString(R.string.ask_enable_gps))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.enable_gps)
                            , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Loading Options to Enable GPS on the Phone
                                    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(gpsOptionsIntent);
                                }
                            });
            gpsDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    getActivity().finish();
                }
            });

            //This is to show the Dialog Box
            AlertDialog alert = gpsDialogBuilder.create();
            alert.show();
        }
    }


    /**
     * Shows the priority as stars: for 1 to 5 the first n stars are selected and the rest grey, so
     * 4 gives four selected and one grey. 0 and any value outside 1 to 5 grey all five. The
     * parameter shadows the field, and only the images change.
     */
    private void set_priority(int dtask_priority, ImageView priority_1, ImageView priority_2, ImageView priority_3
            , ImageView priority_4, ImageView priority_5) {

        switch (dtask_priority) {
            case 0:
                priority_1.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;

            case 1:
                priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;

            case 2:
                priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;

            case 3:
                priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;

            case 4:
                priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;

            case 5:
                priority_1.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_selected_24dp);
                break;
            default:
                priority_1.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_2.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_3.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_4.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                priority_5.setImageResource(R.drawable.ic_priority_star_grey_24dp);
                break;
        }
    }

    /**
     * Appends the new task to LocationFragment's static list and reports one insert at the old
     * end, so a list of 3 gets the item at position 3. Nothing happens while that list is null.
     * Ids are narrowed to int, and the fields not known here are passed as empty strings and
     * zeros.
     */
    private void notify_adapter(long dtask_id, long dlocation_id, String dtask_title, int dtask_priority, String dtask_type, String dtask_place_name) {

        if (LocationFragment.task_list != null) {
            int position = LocationFragment.task_list.size();
            LocationFragment.task_list.add(new LocationInfo((int) dtask_id, dtask_title, dtask_priority,
                    dtask_type, (int) dlocation_id, "", dtask_place_name, "", 0, 0));
            LocationFragment.rv_adapter.notifyItemInserted(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity()
                , android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

        }
    }

    /**
     * The client connects each time the fragment starts; a null client means permission was
     * missing at view creation.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // isConnected keeps this from disconnecting a client that never connected, such as after a
        // failed connection.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    /**
     * Code 20 is the fine-location request from onCreateView. When it is granted the activity is
     * closed, since this fragment built no client; when it is denied a toast is shown and the
     * process exits with status 10.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 20: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.premission_not_granted), Toast.LENGTH_LONG).show();
                    System.exit(10);
                }
            }
        }
    }

    /**
     * A connection failure is only logged and shown. The place list then stays empty, without
     * even the picker entry, since that is added in onConnected.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("DayMan:Places", "Google Places API connection failed with error code: " + connectionResult.getErrorCode());
        Toast.makeText(getActivity(), "Google Places API connection failed with error code:" +
                connectionResult.getErrorCode(), Toast.LENGTH_LONG).show();


    }

    /**
     * Asks for the likely current places with no filter, and only when fine-location permission is
     * held; without it the lists stay empty.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("DayMan:Places", "Google Places API connection successful ");
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi.getCurrentPlace(mGoogleApiClient, null);
            result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
                @Override
                public void onResult(@NonNull PlaceLikelihoodBuffer likelyPlaces) {
                    // Each connect (again after the picker or the settings) answers anew, so both
                    // lists start over.
                    places_adapter.clear();
                    places_list.clear();
                    for (PlaceLikelihood placeLikelihood : likelyPlaces) {
                        String place_name = placeLikelihood.getPlace().getName().toString();
                        String place_address = placeLikelihood.getPlace().getAddress().toString();
                        String place_id = placeLikelihood.getPlace().getId();
                        LatLng place_latlng = placeLikelihood.getPlace().getLatLng();
                        // Likelihood is a fraction from 0 to 1; multiplied by 100 and cast to int
                        // it truncates, so 0.738 shows as 73%.
                        int likely_hood = (int) (placeLikelihood.getLikelihood() * 100);
                        places_adapter.add(place_name + " - " + likely_hood + "%");
                        places_list.add(new PlaceInfo(place_id, place_name, place_address, place_latlng));
                    }
                    // The Places-picker entry is appended after all detected places. So every
                    // earlier position in places_adapter is also the matching index into
                    // places_list.
                    places_adapter.add(getString(R.string.select_google_place));
                    places_adapter.notifyDataSetChanged();

                    // The most likely place is pre-selected, so a task can be saved without
                    // opening the dialog. The visible place text is left unchanged.
                    // With no place detected nothing is pre-selected, and saving asks for one. A
                    // place already chosen or pre-selected is kept.
                    if (places_list.isEmpty() || dplace_id != null) { likelyPlaces.release(); return; }
                    PlaceLikelihood placeLikelihood = likelyPlaces.get(0);
                    dplace_name = placeLikelihood.getPlace().getName().toString();
                    dplace_address = placeLikelihood.getPlace().getAddress().toString();
                    dplace_id = placeLikelihood.getPlace().getId();
                    task_latLng = placeLikelihood.getPlace().getLatLng();
                    llatitdue = task_latLng.latitude;
                    llogitude = task_latLng.longitude;

                    // The buffer must be released once read, which happens on both exits of this
                    // callback.
                    likelyPlaces.release();
                }
            });
        }

    }

    @Override
    public void onConnectionSuspended(int code) {
        // Suspension is only logged and shown; no state here is reset.
        Log.e("DayMan:Places", "Google Places API connection suspended with error code: " + code);
        Toast.makeText(getActivity(), "Google Places API connection suspended with error code:" + code, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with code 30 is handled, so a cancelled picker keeps the
        // previous place. Unlike a dialog choice, the visible name is the bare place name without
        // a percentage.
        if (requestCode == 30 && resultCode == Activity.RESULT_OK) {
            Place place = PlacePicker.getPlace(getActivity(), data);
            dplace_name = place.getName().toString();
            dplace_address = place.getAddress().toString();
            dplace_id = place.getId();
            task_latLng = place.getLatLng();
            llatitdue = task_latLng.latitude;
            llogitude = task_latLng.longitude;

            vtask_place_name.setText(dplace_name);
            vtask_place_add.setText(dplace_address);
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes one Task_Activity row recording that a task was created, with the title and today's
     * date as "dd MMM" in the default locale, such as "07 Mar". It reads dtask_title when it runs;
     * insert returns the row id or -1, and that value is only logged.
     */
    private class InsertActivity extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... strings) {
            SQLiteHelper db = new SQLiteHelper(getActivity());
            final SQLiteDatabase dbw = db.getWritableDatabase();

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat disp_fmt = new SimpleDateFormat("dd MMM");
            String ddate_today = disp_fmt.format(cal.getTime());

            ContentValues activity_val = new ContentValues();
            activity_val.put("Title", dtask_title);
            activity_val.put("Time", ddate_today);
            activity_val.put("Detail", getString(R.string.activity_task_created));
            long resid = dbw.insert("Task_Activity", null, activity_val);
            dbw.close();
            db.close();
            return resid;
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d("DayMan:Database", "Activity Inserted " + result);
        }
    }

    /**
     * Inserts the task row, then the place row carrying that task's id as Location_Task_Id, and
     * returns both ids in that order. values[0] must be the task values and values[1] the place
     * values. insert returns -1 on failure, and that value is passed on as it is.
     */
    private class CreateLocationTask extends AsyncTask<ContentValues, Void, long[]> {
        @Override
        protected long[] doInBackground(ContentValues... values) {
            long[] resid = new long[2];

            SQLiteHelper db = new SQLiteHelper(getActivity());
            final SQLiteDatabase dbw = db.getWritableDatabase();

            resid[0] = dbw.insert("Task", null, values[0]);
            // The place insert needs the task id, which is why the two inserts run in this order.
            values[1].put("Location_Task_Id", resid[0]);

            resid[1] = dbw.insert("Task_Location", null, values[1]);
            return resid;
        }

        @Override
        protected void onPostExecute(long[] result) {

            for (long resid : result)
                Log.d("DayMan:Database", "Activity Inserted " + resid);

            // The task id becomes the fence's request id and PendingIntent code, and the place row
            // id goes into the service intent.
            set_geo_fence((int) result[0], (int) result[1], task_latLng);
            notify_adapter(result[0], result[1], dtask_title, dtask_priority, "Location", dplace_name);

            // The screen closes only now: the fence above needs this fragment attached and its
            // client still connected (onStop disconnects it). finishAfterTransition exists only
            // from Lollipop on; older versions finish directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().finishAfterTransition();
            } else {
                getActivity().finish();
            }
        }
    }
}

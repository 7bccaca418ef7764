/*
 * Opens the app's SQLite database, named DayMan at schema version 4, and defines its six tables
 * through column-name constants. SQLiteOpenHelper calls onCreate when no database file exists and
 * onUpgrade when the stored version is below db_version, each the first time a readable or
 * writable database is requested. onCreate builds the full current schema, while onUpgrade only
 * adds the task label column and the stats table for the version pairs it lists. insert_log is a
 * self-contained static write that opens, inserts one row and closes.
 */
package com.elvara.kronosmanager.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

    public static final String db_task = "Task";
    public static final String db_task_id = "Task_Id";
    public static final String db_task_title = "Title";
    public static final String db_task_description = "Description";
    public static final String db_task_type = "Type";
    public static final String db_task_priority = "Priority";
    public static final String db_task_label = "Label";

    public static final String db_time = "Task_Time";
    public static final String db_time_id = "Time_Id";
    /**
     * Time and location rows point to a task only by storing its id here or in Location_Task_Id;
     * no foreign key is declared, so the tables neither check nor delete each other's rows.
     */
    public static final String db_time_task_id = "Time_Task_Id";
    public static final String db_time_time = "Time";
    public static final String db_time_date = "Date";
    public static final String db_time_repeat = "Repeat";
    public static final String db_time_task_status = "Status";
    public static final String db_time_alarm_status = "Alarm_Status";

    public static final String db_location = "Task_Location";
    public static final String db_location_id = "Location_Id";
    public static final String db_location_task_id = "Location_Task_Id";
    public static final String db_location_place_id = "Place_Id";
    public static final String db_location_name = "Name";
    public static final String db_location_latitude = "Latitude";
    public static final String db_location_longitude = "Longitude";
    public static final String db_location_address = "Address";
    public static final String db_location_place_status = "Geo_Status";

    public static final String db_activity = "Task_Activity";
    public static final String db_activity_id = "Activity_Id";
    /**
     * Title and Time reuse column names of Task and Task_Time; allowed since the tables differ,
     * but a join must qualify them.
     */
    public static final String db_activity_title = "Title";
    public static final String db_activity_detail = "Detail";
    public static final String db_activity_time = "Time";

    public static final String db_logs = "DayMan_Logs";
    public static final String db_logs_id = "Id";
    public static final String db_logs_logs = "Logs";

    public static final String db_stats = "Task_Stats";
    /**
     * INTEGER PRIMARY KEY without AUTOINCREMENT: the caller supplies the key, each value has at
     * most one row, and inserting an existing value fails.
     */
    public static final String db_stats_date = "Month_Date";
    public static final String db_stats_task_today = "Task_Today";
    public static final String db_stats_task_done = "Task_Done_Today";

    /**
     * Raising this makes the next open call onUpgrade with the stored and new versions.
     */
    private static final int db_version = 4;
    private static final String db_database = "DayMan";

    /**
     * Null selects the default cursor factory; constructing the helper does not open the file.
     */
    public SQLiteHelper(Context context) {
        super(context, db_database, null, db_version);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String create_db_task = "CREATE TABLE " + db_task +
                " ( " + db_task_id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + db_task_title + " VARCHAR " + "NOT NULL, " +
                db_task_description + " TEXT NOT NULL, " + db_task_type + " VARCHAR NOT " +
                "NULL, " + db_task_priority + " INTEGER NOT NULL, " + db_task_label + " VARCHAR NOT NULL)";

        String create_db_time = "CREATE TABLE " + db_time + " ( " + db_time_id +
                " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + db_time_task_id + " INTEGER NOT NULL ," + db_time_time + " VARCHAR NOT NULL," +
                " " + db_time_date + " VARCHAR NOT NULL," +
                " " + db_time_repeat + " VARCHAR NOT NULL," +
                " " + db_time_task_status + " VARCHAR NOT NULL , " + db_time_alarm_status +
                " VARCHAR NOT NULL )";

        // Coordinates are VARCHAR, so numeric use needs parsing and text ordering differs from
        // numeric ordering.
        String create_db_location = "CREATE TABLE " + db_location + " ( " + db_location_id + " " +
                "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + db_location_task_id + " INTEGER" +
                " NOT NULL ," +
                db_location_place_id + " VARCHAR NOT NULL," + " " + db_location_name + " VARCHAR" +
                " NOT NULL, " +
                db_location_latitude + " VARCHAR NOT NULL, " +
                db_location_longitude + " VARCHAR NOT NULL, " +
                db_location_address + " TEXT NOT NULL, " + db_location_place_status + " VARCHAR" +
                " NOT NULL )";

        String create_db_activity = "CREATE TABLE "
                + db_activity + " ( " + db_activity_id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT" +
                " " +
                "NULL, " + db_activity_title + " VARCHAR NOT NULL, " + db_activity_detail + " " +
                "VARCHAR NOT NULL, " + db_activity_time + " VARCHAR NOT NULL )";

        String create_db_stats = "CREATE TABLE " + db_stats + " ( " + db_stats_date + " INTEGER " +
                "PRIMARY KEY NOT NULL, " + db_stats_task_today + " INTEGER NOT NULL, " +
                db_stats_task_done + " INTEGER NOT NULL )";

        // No table references another, so creation order does not matter; SQLiteOpenHelper runs
        // onCreate in a transaction, so a failing statement leaves no partial schema.
        database.execSQL(create_db_task);
        database.execSQL(create_db_time);
        database.execSQL(create_db_location);
        database.execSQL(create_db_activity);
        database.execSQL(create_db_stats);

        String create_db_logs = "CREATE TABLE " + db_logs + " ( " + db_logs_id + " INTEGER PRIMARY" +
                " KEY AUTOINCREMENT NOT NULL, " + db_logs_logs + " VARCHAR NOT NULL )";
        database.execSQL(create_db_logs);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int old_version, int new_version) {
        // onUpgrade runs once with the stored and target versions, not once per step, so each jump
        // needs its own branch: 2 to 4 repeats the work of 2 to 3 and 3 to 4, and any other pair,
        // such as 1 to 4, changes nothing.
        if (new_version == 3 && old_version == 2) {
            // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given;
            // existing rows take that default.
            String alter = "ALTER TABLE " + db_task + " ADD COLUMN " + db_task_label
                    + " VARCHAR NOT NULL DEFAULT '" + Constants.task_label_defualt + "'";
            database.execSQL(alter);
        } else if (new_version == 4 && old_version == 3) {
            // Same DDL as onCreate's stats table; all three copies must match so upgraded and
            // fresh databases agree.
            String create_db_stats = "CREATE TABLE " + db_stats + " ( " + db_stats_date + " " +
                    "INTEGER PRIMARY KEY NOT NULL, " + db_stats_task_today + " INTEGER NOT NULL, " +
                    "" + db_stats_task_done + " INTEGER NOT NULL )";
            database.execSQL(create_db_stats);
        } else if (new_version == 4 && old_version == 2) {
            String alter = "ALTER TABLE " + db_task + " ADD COLUMN " + db_task_label
                    + " VARCHAR NOT NULL DEFAULT '" + Constants.task_label_defualt + "'";

            String create_db_stats = "CREATE TABLE " + db_stats + " ( " + db_stats_date + " " +
                    "INTEGER PRIMARY KEY NOT NULL, " + db_stats_task_today + " INTEGER NOT NULL, " +
                    "" + db_stats_task_done + " INTEGER NOT NULL )";

            // The statements touch different tables, so their order is free.
            database.execSQL(alter);
            database.execSQL(create_db_stats);
        }
    }

    /**
     * Each call builds a new helper and opens a writable database, which may first run onCreate or
     * onUpgrade, then closes both. SQLiteDatabase.insert returns -1 rather than throwing when a
     * row is rejected, for example a null string against the NOT NULL Logs column; the result is
     * not checked here, so the caller gets no signal.
     */
    public static void insert_log(String log_string, Context context) {

        SQLiteHelper helper = new SQLiteHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(db_logs_logs, log_string);

        database.insert(db_logs, null, values);
        database.close();
        helper.close();
    }
}

/*
 * Holds the app's shared literals in one place: fba event and property names, intent and bundle
 * keys, preference names, fixed alarm and request ids, display strings, date and time patterns,
 * and the status, type, repeat, remind and snooze values. Nothing here runs; other classes read
 * the fields, and SQLiteHelper uses the default label as a column default during a schema upgrade.
 * Every field except the label array is a static final primitive or String, so javac inlines its
 * value into each class that reads it, and a changed value is only seen once those classes are
 * compiled again.
 */
package com.elvara.kronosmanager.helper;

public class Constants {

    /* Geofence Notification loitering time */
    public static final int geofence_loiter_milli = 6 * 60 * 60 * 1000;
    /**
     * Declared float; 1000 metres is one kilometre.
     */
    public static final float geofence_radius_meters = 1000;

    public static final String fba_task_event = "task_event";
    public static final String fba_event_location_task_create = "location_task_create";
    public static final String fba_event_time_task_create = "time_task_create";
    public static final String fba_event_task_dumped = "task_dumped";
    public static final String fba_event_task_deleted = "task_deleted";
    public static final String fba_event_task_edited = "task_edited";
    public static final String fba_event_task_completed = "task_completed";
    public static final String fba_event_task_notified = "task_notified";
    public static final String fba_event_task_shared = "task_shared";
    public static final String fba_event_task_forward = "task_forwarded";
    public static final String fba_event_task_rescheduled = "task_rescheduled";

    public static final String fba_event_app_rated = "app_rated";
    public static final String fba_event_app_feedback = "app_feedback";

    /**
     * fba_prop_remind_time and fba_prop_snooze_time hold the same strings as
     * preferences_remind_time and preferences_snooze_time, while the daily pair differs
     * (remind_daily against daily_reminder); they are separate constants, so changing one leaves
     * the other as it was.
     */
    public static final String fba_prop_remind_time = "remind_time";
    public static final String fba_prop_snooze_time = "snooze_time";
    public static final String fba_prop_remind_daily = "remind_daily";
    public static final String fba_prop_notification_tone = "notification_tone";
    public static final String fba_prop_task_sort = "task_sort";

    public static final String fba_admin_event = "admin_event";
    public static final String fba_admin_event_parent_alarm_set = "parent_alarm_set";

    public static final String dayman_task_labels_set = "Task Label Set";
    /**
     * Five built-in labels; task_label_defualt equals the first, Personal.
     */
    public static final String[] task_labels_str_array = {"Personal", "Work", "Shopping", "Errands", "Private"};

    /**
     * Task_Id, Time_Id and Location_Task_Id equal SQLiteHelper's db_task_id, db_time_id and
     * db_location_task_id, but each value is declared twice, so renaming one does not rename the
     * other.
     */
    public static final String task_id_key = "Task_Id";
    public static final String time_id_key = "Time_Id";
    public static final String location_id_key = "Location_Place_Id";
    public static final String edit_task_id_key = "Edit_Task_Id";
    public static final String edit_time_id_key = "Edit_Time_Id";
    public static final String location_task_id_key = "Location_Task_Id";

    public static final String geo_task_id_key = "Geo_Task_Id";
    public static final String geo_location_id_key = "Geo_Location_Id";
    public static final String notify_geo_task_id_key = "Notify_Geo_Task_Id";
    public static final String notify_geo_location_id_key = "Notify_Geo_Location_Id";

    public static final String alarm_id_key = "Alarm_Id";

    public static final String parent_alarm_id_key = "Parent_Alarm_Id";
    public static final String parent_alarm_date_key = "Parent_Alarm_Date";
    /**
     * The three fixed alarm ids, 983535 here, 983537 and 983536 below, are distinct from each
     * other.
     */
    public static final int parent_alarm_id = 983535;

    public static final String protocol_alarm_id_key = "Protocol_Alarm_Id";
    public static final int protocol_alarm_id = 983537;

    public static final String notify_task_id_key = "Notify_Task_Id";
    public static final String notify_time_id_key = "Notify_Time_Id";
    public static final String notify_task_title_key = "Notify_Task_Title";
    public static final String notify_task_repeat_key = "Notify_Task_Repeat";
    public static final String notify_task_date_key = "Notify_Task_Date";

    public static final String reminder_alarm_id_key = "Remind_Alarm_Id";
    public static final int reminder_alarm_id = 983536;

    public static final String dayman_preferences = "DayMan_Preferences";
    public static final String preferences_notification_ringtone = "notifications_ringtone";
    public static final String preferences_notification_tone_status = "notification_tone_status";
    public static final String preferences_remind_time = "remind_time";
    public static final String preferences_snooze_time = "snooze_time";
    public static final String preferences_remind_daily = "daily_reminder";
    public static final String preferences_input_type = "input_type";

    public static final String notification_tone_default = "Default";

    public static final String input_type_voice = "Voice Input";
    public static final String input_type_text = "Text Input";

    /**
     * Each flag key is paired with explicit yes and no strings instead of a boolean; the same
     * shape repeats for the tutorial and alarm reset keys.
     */
    public static final String first_install_key = "First_Install";
    public static final String first_install_yes = "First_Install_Yes";
    public static final String first_install_no = "First_Install_No";

    public static final String first_tutorial = "First_Tutorial";
    public static final String first_tutorial_yes = "First_Tutorial_Yes";
    public static final String first_tutorial_no = "First_Tutorial_No";

    public static final String alarm_reset = "Alarm_Reset_All";
    public static final String alarm_reset_yes = "Alarm_Reset_All_Yes";
    public static final String alarm_reset_no = "Alarm_Reset_All_No";

    public static final String power_saver_mode = "Power_Saver";
    public static final String rate_app_key = "Rate_App";
    public static final String ga_tracker_id = "UA-00000000-0";

    public static final String label_bundle_key = "Bundle Label";
    public static final String label_list_bundle_key = "Bundle Label List";

    /**
     * Codes 30 and 20 differ, so a result or permission callback can tell the two requests apart
     * by code alone.
     */
    public static final int REQUEST_PLACE_PICKER = 30;
    public static final int REQUEST_FINE_LOCATION = 20;

    /**
     * Manufacturer names in lower case; a string comparison only matches when the other side is
     * lower case too.
     */
    public static final String samsung_man = "samsung";
    public static final String xiaomi_man = "xiaomi";
    public static final String asus_man = "asus";
    public static final String huawei_man = "huawei";

    public static final String select_date = "Select Date";
    public static final String today = "Today";
    public static final String tomorrow = "Tomorrow";
    public static final String selected_weekdays = "Selected weekdays";
    /**
     * BCP 47 language tag for US English.
     */
    public static final String voice_recognition_english = "en-US";
    public static final String task_repeat_no = "No Repeat";
    public static final String task_repeat_daily = "Daily";
    public static final String task_repeat_weekly = "Weekly";
    public static final String task_repeat_monthly = "Monthly";

    /**
     * Patterns in date-format letters: hh:mm a is 12-hour time with a marker, so 14:05 shows as
     * 02:05 PM in an English locale, while time_24hr and time_std share HH:mm and keep 14:05.
     */
    public static final String time_12hr = "hh:mm a";
    public static final String time_24hr = "HH:mm";
    public static final String time_std = "HH:mm";
    /**
     * d gives an unpadded day, MMM a short month name and EEEE the full weekday; date_std uses two
     * digits each for day, month and year.
     */
    public static final String date_weekday_display = "d MMM, EEEE";
    public static final String date_display_month = "dd MMM";
    public static final String date_std = "dd/MM/yy";

    /**
     * SQLiteHelper.onUpgrade writes this into the DEFAULT clause of the added Label column, so
     * existing tasks get Personal.
     */
    public static final String task_label_defualt = "Personal";

    public static final String task_status_dumped = "Dumped";
    public static final String task_status_forward = "Forward";
    public static final String task_status_pending = "Pending";

    public static final String task_type_time = "Time";
    public static final String task_type_location = "Location";

    /**
     * Geo and alarm statuses use the same two strings, so a stored value alone does not show which
     * kind of status it is.
     */
    public static final String geo_status_active = "Active";
    public static final String geo_status_inactive = "Inactive";

    public static final String alarm_status_active = "Active";
    public static final String alarm_status_inactive = "Inactive";

    public static final String alarm_remind_on_time = "On Time";
    public static final String alarm_remind_15_time = "15 minutes before";
    public static final String alarm_remind_30_time = "30 minutes before";
    public static final String alarm_remind_1_time = "1 hour before";

    public static final String alarm_snooze_no_snooze = "No Snooze";
    public static final String alarm_snooze_15_snooze = "15 minutes";
    public static final String alarm_snooze_30_snooze = "30 minutes";
    public static final String alarm_snooze_1_snooze = "1 hour";

    public static final String service_status_enabled = "Enabled";
    public static final String service_status_disabled = "Disabled";

    /**
     * A compile-time false constant: javac drops if-blocks that test it, so switching it needs the
     * reading classes rebuilt.
     */
    public static final boolean debug_flag = false;

    public static final String task_sort_priority = "Task_Sort_Priority";
    public static final String task_sort_time_left = "Task_Sort_Time_Left";
    public static final String task_sort_key = "Task_Sort";
}

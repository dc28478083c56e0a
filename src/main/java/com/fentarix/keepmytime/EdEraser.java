package com.fentarix.keepmytime;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.GregorianCalendar;

/**
 * Static helpers for add/edit/delete of timers, notifications, and widget settings.
 */
public class EdEraser {

    /**
     * Updates the timer record, refreshes widgets or notifications when needed.
     *
     * @param _id      timer row id
     * @param bValues  field values
     * @return {@code true} if the row was saved
     */
    static boolean edit(Context c, SQLiteDatabase db, long _id, Bundle bValues) {
        try {
            Cursor cursor = db.query("timers",
                    new String[]{"name", "startpoint", "alarm", "refocus", "description", "format"},
                    "_ID = " + String.valueOf(_id), null, null, null, null);
            // Assumes a timer row with this id exists; the cursor starts before the first row.
            cursor.moveToNext();
            // When every field matches the stored row, nothing is written, no toast is shown and
            // the alarm is left as it is.
            if (cursor.getString(0).contentEquals(bValues.getCharSequence("name"))
                    && cursor.getLong(1) == bValues.getLong("target")
                    && (cursor.getInt(2) == 1) == bValues.getBoolean("alarm")
                    && (cursor.getInt(3) == 1) == bValues.getBoolean("refocus")
                    && cursor.getString(4).contentEquals(bValues.getCharSequence("description"))
                    && cursor.getInt(5) == bValues.getInt("format")) {
                cursor.close();
                return false;
            }
            cursor.close();
            // Uses the update variant of getValues, so an empty name is stored as given and not
            // replaced by a default name.
            db.update("timers", getValues(bValues), "_ID = " + _id, null);
            // The service is restarted only when at least one widget shows this timer.
            cursor = db.query("widgets", new String[]{"chronometrID"},
                    "chronometrID = " + String.valueOf(_id), null, null, null, null);
            if (cursor.getCount() > 0)
                TimekeeperService.restartService(c);
            cursor.close();
        } catch (SQLException e) {
            Toast.makeText(c,
                    R.string.errorDBUpdtStr,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // Runs only after a successful update, so the alarm state always follows the saved "alarm"
        // flag.
        if (bValues.getBoolean("alarm"))
            EdEraser.setNotification(c, _id, bValues.getString("name"), bValues.getLong("target"));
        else
            EdEraser.cancelNotification(c, _id, bValues.getString("name"));
        Toast.makeText(c,
                R.string.saveStr,
                Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Deletes the timer and any widget instances pointing at it.
     *
     * @param _id timer row id
     * @return {@code true} if the row was removed
     */
    static boolean delete(Context c, SQLiteDatabase db, long _id) {
        String name;
        // The name is read before the row is deleted, because it is passed to cancelNotification
        // below.
        Cursor cursor = db.query("timers", new String[]{"name"}, "_ID = " + _id, null, null, null, null);
        cursor.moveToNext();
        // RuntimeException also covers cursor errors, such as a missing row, as well as
        // SQLException.
        try {
            name = cursor.getString(0);
            cursor.close();
            db.delete("timers", "_ID = " + _id, null);
            cursor = db.query("widgets", new String[]{"_id"}, "chronometrID = "
                    + String.valueOf(_id), null, null, null, null);
            if (cursor.getCount() > 0) {
                int[] appWidgetIds = new int[cursor.getCount()];
                // The cursor starts at position -1, so getPosition() fills indices 0 to count-1.
                while (cursor.moveToNext())
                    appWidgetIds[cursor.getPosition()] = cursor.getInt(0);
                // Lets the widget provider clean up the widget instances that pointed at the
                // deleted timer.
                new TimekeeperAppWidgetProvider().onDeleted(c, appWidgetIds);
            }
            cursor.close();
        } catch (RuntimeException e) {
            Toast.makeText(c,
                    R.string.errorDBDelStr,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        EdEraser.cancelNotification(c, _id, name);
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) _id);
        return true;
    }

    /**
     * Schedules a one-shot alarm for the timer end time.
     *
     * @param _id      timer row id
     * @param name     timer name
     * @param target   target time epoch millis
     */
    static void setNotification(Context c, long _id, String name, long target) {
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock target time; a target already in the past
        // fires right away.
        alarmManager.set(AlarmManager.RTC_WAKEUP, target, getPendingIntent(c, _id, name));
    }

    /**
     * Cancels a pending alarm for this timer.
     */
    static void cancelNotification(Context c, long _id, String name) {
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(c, _id, name));
    }

    private static PendingIntent getPendingIntent(Context c, long _id, String name) {
        Intent i = new Intent(c, AlarmNotificationService.class);
        i.putExtra("_id", _id);
        i.putExtra("name", name);
        // The request code (int)_id gives each timer its own PendingIntent. Building it the same
        // way in setNotification and cancelNotification lets cancel match the alarm that was set.
        // FLAG_UPDATE_CURRENT puts the current name into a PendingIntent made before.
        return PendingIntent.getService(c, (int) _id, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds {@link ContentValues} for insert, applying default name when empty.
     *
     * @param bValues timer fields from UI
     * @return values for DB
     */
    static ContentValues getValues(Context c, Bundle bValues) {
        String name = bValues.getString("name");

        // A null name would throw here; only an empty name gets the default.
        if (name.isEmpty())
            name = EdEraser.getDefaultName(c, bValues.getLong("target"));

        return getValues(bValues, name);
    }

    /**
     * Builds {@link ContentValues} for update using the name as given, without a default name.
     *
     * @param bValues timer fields from UI
     * @return values for DB
     */
    static ContentValues getValues(Bundle bValues) {
        return getValues(bValues, bValues.getString("name"));
    }

    private static ContentValues getValues(Bundle bValues, String name) {
        ContentValues values = new ContentValues();
        long target = bValues.getLong("target");

        values.put("name", name);
        values.put("startpoint", target);
        values.put("alarm", bValues.getBoolean("alarm") ? 1 : 0);
        values.put("refocus", bValues.getBoolean("refocus") ? 1 : 0);
        values.put("description", bValues.getString("description"));
        values.put("format", bValues.getInt("format"));

        GregorianCalendar grC = new GregorianCalendar();
        grC.setTimeInMillis(target);
        // Stores 1 when the rounded current time is before the target, that is, when the target
        // still lies ahead.
        values.put("before", TimeCalculator.getRoundCurrent().before(grC) ? 1 : 0);

        return values;
    }

    private static String getDefaultName(Context c, long target) {
        SharedPreferences sSP = PreferenceManager.getDefaultSharedPreferences(c);
        String name;

        // The date-time name is the default when the preference has never been set; it is
        // formatted in the device's default locale.
        if (sSP.getBoolean("default_name_is_date_time", true)) {
            GregorianCalendar tt = new GregorianCalendar();
            tt.setTimeInMillis(target);
            DateFormat dF = DateFormat.getDateInstance();
            DateFormat tF = DateFormat.getTimeInstance();
            name = dF.format(tt.getTime()) + " " + tF.format(tt.getTime());
        } else
            name = sSP.getString("default_name", c.getResources().
                    getString(R.string.pref_default_timekeeper_name));

        return name;
    }

    /**
     * Inserts a new timer row and optionally schedules an alarm.
     *
     * @param bValues timer fields
     * @return new row id, or {@code -1} on error
     */
    static long newTimekeeper(Context c, Bundle bValues, SQLiteDatabase db) {
        long _id;

        try {
            // "name" is the null-column hack, so an otherwise empty row can still be inserted.
            ContentValues values = getValues(c, bValues);
            _id = db.insertOrThrow("timers", "name", values);
            // The alarm is scheduled only after the insert succeeds, with the new row id as its
            // key.
            if (bValues.getBoolean("alarm"))
                EdEraser.setNotification(c, _id, values.getAsString("name"),
                        bValues.getLong("target"));
        } catch (SQLException e) {
            Toast.makeText(c,
                    R.string.errorDBInsStr,
                    Toast.LENGTH_SHORT).show();
            // -1 matches the value SQLite's insert returns on failure, so callers can test one
            // sentinel.
            _id = -1;
        }
        return _id;
    }

    /**
     * Saves widget shape and colours and restarts the service when values changed.
     */
    static boolean editWidgetSettings(Context c, SQLiteDatabase db, long _id, int widgetShape,
                                      int textColor, int altTextColor) {
        boolean save = false;

        try {
            Cursor cursor = db.query("widgets",
                    new String[]{"widgetShape", "textColor", "altTextColor"}, "_ID = " + String.valueOf(_id), null, null, null, null);
            cursor.moveToNext();
            // Writes and restarts the service only when at least one value differs; otherwise
            // false is returned.
            if (cursor.getInt(0) != widgetShape
                    || cursor.getInt(1) != textColor
                    || cursor.getInt(2) != altTextColor) {
                ContentValues newValues = new ContentValues();
                newValues.put("widgetShape", widgetShape);
                newValues.put("textColor", textColor);
                newValues.put("altTextColor", altTextColor);
                db.update("widgets", newValues, "_ID = " + _id, null);
                TimekeeperService.restartService(c);
                save = true;
            }
            cursor.close();
        } catch (SQLException e) {
            Toast.makeText(c,
                    R.string.errorDBUpdtStr,
                    Toast.LENGTH_SHORT).show();
        }

        return save;
    }

}

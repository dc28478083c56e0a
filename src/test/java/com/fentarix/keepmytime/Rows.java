/*
 * Shared helpers for the Robolectric tests. They provide a database handle tied to the current
 * application, timekeeper seeding through EdEraser, times relative to TimeCalculator's rounded
 * clock, small table queries, and control of the paused main looper for ticks and dialogs.
 */
package com.fentarix.keepmytime;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import static android.os.Looper.getMainLooper;

/**
 * Test data: timekeepers stored the way the create screen's result stores them.
 */
final class Rows {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms.
     */
    static final long DAY = 24 * 3600 * 1000L;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric gives each test a new Application. db() reopens the database whenever app()
     * differs from the application it was opened for, so a handle from an earlier test is not
     * reused.
     */
    private static Application dbApp;
    private static SQLiteDatabase db;

    static SQLiteDatabase db() {
        if (dbApp != app()) {
            dbApp = app();
            db = new TimerDbHelper(dbApp).getWritableDatabase();
        }
        return db;
    }

    /**
     * Keys as in the create screen's result. The description is always "about " followed by the
     * name, which several tests read back.
     */
    static Bundle values(String name, long target, boolean alarm, boolean refocus, int format) {
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putLong("target", target);
        b.putBoolean("alarm", alarm);
        b.putBoolean("refocus", refocus);
        b.putString("description", "about " + name);
        b.putInt("format", format);
        return b;
    }

    static long add(String name, long target, int format) {
        // Returns the new row's id. alarm and refocus are both false here, so rows added this way
        // stop at their target instead of counting on.
        return EdEraser.newTimekeeper(app(), values(name, target, false, false, format), db());
    }

    /**
     * Offsets from TimeCalculator's rounded current time, so targets line up with the instant the
     * calculators count from. For example, in(DAY) is exactly 86,400,000 ms after that rounded
     * instant.
     */
    static long in(long ms) {
        return TimeCalculator.getRoundCurrent().getTimeInMillis() + ms;
    }

    static String name(long id) {
        Cursor c = db().query("timers", new String[]{"name"}, "_id = " + id, null, null, null, null);
        // Returns null when no row has the id, which the delete tests use as proof of removal.
        return c.moveToNext() ? c.getString(0) : null;
    }

    static int count(String table) {
        return db().query(table, null, null, null, null, null, null).getCount();
    }

    static void idle() {
        // Runs the tasks already due on the paused main looper, such as fragment commits and
        // posted view updates.
        Shadows.shadowOf(getMainLooper()).idle();
    }

    /** Lets the once-a-second timers tick: the first tick comes up to 1.5 s after the start. */
    static void tick() throws InterruptedException {
        // A real two-second sleep outlasts the 1.5 s before the first tick, so at least one tick
        // is due when idle runs.
        Thread.sleep(2000);
        idle();
    }

    /** A context menu item chosen on the list row at this position. */
    static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Only the position is filled in; the target view is null and the id 0.
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }
}

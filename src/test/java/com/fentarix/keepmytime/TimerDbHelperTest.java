/*
 * Checks TimerDbHelper's upgrade path. A version 1 or 2 database is written by hand at the
 * helper's database path, together with a file under the cache dir. Opening it through the helper
 * must bring it to version 3 and keep widget 5 linked to its timer. widgetsView must then give the
 * look columns their defaults, and the cached file must be gone.
 */
package com.fentarix.keepmytime;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimerDbHelperTest {

    /** Writes an old database with one timer shown by widget 5, and a cached file. */
    private static File oldDatabase(int version, String widgetColumns, String viewColumns) throws Exception {
        // Uses the very file the helper opens, so the helper finds the old schema instead of
        // creating a new database.
        File file = Rows.app().getDatabasePath(TimerDbHelper.DB_TIMERS);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE timers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, startpoint INTEGER, "
                + "alarm INTEGER, refocus INTEGER, description TEXT, format INTEGER NOT NULL DEFAULT (0), before INTEGER)");
        // widgetColumns and viewColumns extend the base tables per version; version 1 passes no
        // extra columns, so it lacks the look columns.
        db.execSQL("CREATE TABLE widgets (_id INTEGER PRIMARY KEY, chronometrID INTEGER" + widgetColumns + ")");
        db.execSQL("CREATE VIEW widgetsView AS SELECT widgets._id, timers.name" + viewColumns
                + " FROM widgets, timers WHERE widgets.chronometrID = timers._id");
        db.execSQL("INSERT INTO timers (name, startpoint, alarm, refocus, description, format, before) "
                + "VALUES ('Old', 0, 0, 0, '', 7, 0)");
        db.execSQL("INSERT INTO widgets (_id, chronometrID) VALUES (5, 1)");
        // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its own
        // version to decide whether to run onUpgrade.
        db.setVersion(version);
        db.close();
        File cached = new File(Rows.app().getCacheDir(), "img/cached.png");
        cached.getParentFile().mkdirs();
        // createNewFile returns true only if the file was new, so its later absence shows the
        // upgrade removed it.
        assertTrue(cached.createNewFile());
        return cached;
    }

    private static void assertUpgraded(File cached) {
        SQLiteDatabase db = new TimerDbHelper(Rows.app()).getWritableDatabase();
        assertEquals(3, db.getVersion());
        // Columns are read by index in the version 2 view's order: 0 is the widget id, 1 the name,
        // and 8, 9 and 10 the shape, text colour and alt text colour.
        Cursor row = db.query(TimerDbHelper.WIDGETS_VIEW, null, null, null, null, null, null);
        assertTrue(row.moveToNext());
        assertEquals(5, row.getInt(0));
        assertEquals("Old", row.getString(1));
        assertEquals(R.drawable.shape_30, row.getInt(8));
        // As ints, 0xFFFFFFFF is -1 and 0xFFFF0000 is -65536, the defaults in the version 2
        // schema.
        assertEquals(0xFFFFFFFF, row.getInt(9));
        assertEquals(0xFFFF0000, row.getInt(10));
        assertFalse(cached.exists());
        db.close();
    }

    @Test
    public void aVersionTwoDatabaseOpensAsVersionThreeWithItsWidgets() throws Exception {
        File cached = oldDatabase(2, ", widgetShape INTEGER DEFAULT (" + R.drawable.shape_30
                + "), textColor INTEGER DEFAULT (-1), altTextColor INTEGER DEFAULT (-65536)", ", timers.startpoint, "
                + "timers.alarm, timers.refocus, timers.description, timers.format, timers.before, "
                + "widgets.widgetShape, widgets.textColor, widgets.altTextColor");
        assertUpgraded(cached);
    }

    @Test
    public void aVersionOneDatabaseGetsTheWidgetLookColumns() throws Exception {
        // A version 1 database must gain the look columns with the same defaults as a version 2
        // one.
        assertUpgraded(oldDatabase(1, "", ""));
    }
}

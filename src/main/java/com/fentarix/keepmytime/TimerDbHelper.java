/*
 * Creates and migrates the SQLite database behind the timers and their widgets. It holds a timers
 * table, a widgets table that maps each widget id to a timer through chronometrID along with its
 * background shape and text colours, and widgetsView, which joins the two. The service reads the
 * view by column position, so other code relies on the select order in createView. onCreate builds
 * the version 3 schema, and onUpgrade brings older stored versions up to it.
 */
package com.fentarix.keepmytime;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

public class TimerDbHelper extends SQLiteOpenHelper {
    public static final String DB_TIMERS = "Timers.db";
    public static final String TABLE_NAME = "timers";
    public static final String WIDGETS_TABLE = "widgets";
    public static final String WIDGETS_VIEW = "widgetsView";
    private Context context;

    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String STARTPOINT = "startpoint";
    public static final String ALARM = "alarm";
    public static final String REFOCUS = "refocus";
    public static final String DESCRIPTION = "description";
    public static final String FORMAT = "format";
    public static final String BEFORE = "before";

    public static final String ORDER_BY_NAME_ASC = NAME + " ASC";
    public static final String ORDER_BY_NAME_DESC = NAME + " DESC";
    public static final String ORDER_BY_STARTPOINT_ASC = STARTPOINT + " ASC";
    public static final String ORDER_BY_STARTPOINT_DESC = STARTPOINT + " DESC";
    public static final String ORDER_BY_ID_ASC = ID + " ASC";
    public static final String ORDER_BY_ID_DESC = ID + " DESC";

    public static final String CHRONOMETR_ID = "chronometrID";
    public static final String WIDGET_SHAPE = "widgetShape";
    public static final String TEXT_COLOR = "textColor";
    public static final String ALT_TEXT_COLOR = "altTextColor";
    /**
     * Prefix for where clauses built by appending a number, e.g. "_ID = 7"; SQLite column names
     * are case-insensitive, so this matches _id.
     */
    public static final String WHEREID = "_ID = ";

    public TimerDbHelper(Context context) {
        // Schema version 3; raising it makes onUpgrade run with the stored version.
        super(context, DB_TIMERS, null, 3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    NAME + " TEXT, " + STARTPOINT + " INTEGER, " +
                    ALARM + " INTEGER, " + REFOCUS + " INTEGER, " +
                    DESCRIPTION + " TEXT, " + FORMAT + " INTEGER NOT NULL DEFAULT (0), " +
                    BEFORE + " INTEGER);");
        // Widget rows use the widget id itself as the primary key. The defaults give the shape_30
        // background, white text and red overdue text, with colours stored as ARGB ints.
        db.execSQL("CREATE TABLE " + WIDGETS_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " +
                CHRONOMETR_ID + " INTEGER, " + WIDGET_SHAPE + " INTEGER NOT NULL DEFAULT (" +
                String.valueOf(R.drawable.shape_30) + "), " + TEXT_COLOR + " INTEGER NOT NULL DEFAULT (" +
                String.valueOf(Color.WHITE) +"), " + ALT_TEXT_COLOR + " INTEGER NOT NULL DEFAULT (" +
                String.valueOf(Color.RED) + "));");
        createView(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 0 and 1 lack the three style columns. They are added, every existing row is set
        // to the defaults, and the view is rebuilt to include them.
        switch (oldVersion) {
            case 0:
            case 1:
                db.execSQL("ALTER TABLE " + WIDGETS_TABLE + " ADD " + WIDGET_SHAPE + " INTEGER NOT NULL DEFAULT (" +
                    String.valueOf(R.drawable.shape_30) + ")");
                db.execSQL("ALTER TABLE " + WIDGETS_TABLE + " ADD " + TEXT_COLOR + " INTEGER NOT NULL DEFAULT (" +
                    String.valueOf(Color.WHITE) + ")");
                db.execSQL("ALTER TABLE " + WIDGETS_TABLE + " ADD " + ALT_TEXT_COLOR + " INTEGER NOT NULL DEFAULT (" +
                    String.valueOf(Color.RED) + ")");
                ContentValues cv = new ContentValues();
                cv.put(WIDGET_SHAPE, R.drawable.shape_30);
                cv.put(TEXT_COLOR, Color.WHITE);
                cv.put(ALT_TEXT_COLOR, Color.RED);
                // A null where clause updates every row.
                db.update(WIDGETS_TABLE, cv, null, null);
                // DROP VIEW has no IF EXISTS here, so the view must already exist.
                db.execSQL("DROP VIEW " + WIDGETS_VIEW);
                createView(db);
                Utility.deleteCache(context);
                break;
            case 2:
                // Rename, create, copy with INSERT ... SELECT, then drop: this replaces the table
                // definition while keeping its rows, since SQLite's ALTER TABLE cannot redefine
                // existing columns.
                db.execSQL("ALTER TABLE " + WIDGETS_TABLE + " RENAME TO tmp_" + WIDGETS_TABLE);
                db.execSQL("CREATE TABLE " + WIDGETS_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " +
                    CHRONOMETR_ID + " INTEGER, " + WIDGET_SHAPE + " INTEGER NOT NULL DEFAULT (" +
                    String.valueOf(R.drawable.shape_30) + "), " + TEXT_COLOR + " INTEGER NOT NULL DEFAULT (" +
                    String.valueOf(Color.WHITE) +"), " + ALT_TEXT_COLOR + " INTEGER NOT NULL DEFAULT (" +
                    String.valueOf(Color.RED) + "));");
                db.execSQL("INSERT INTO " + WIDGETS_TABLE + " (" + ID + ", " + CHRONOMETR_ID + ", " +
                    WIDGET_SHAPE + ", " + TEXT_COLOR + ", " + ALT_TEXT_COLOR + ") SELECT " + ID + ", " +
                    CHRONOMETR_ID + ", " + WIDGET_SHAPE + ", " + TEXT_COLOR + ", " + ALT_TEXT_COLOR +
                    " FROM tmp_" + WIDGETS_TABLE);
                db.execSQL("DROP TABLE tmp_" + WIDGETS_TABLE);
                Utility.deleteCache(context);
                break;
        }
    }

    private void createView(SQLiteDatabase db) {
        // An inner join on chronometrID = timers._id, so a widget whose timer row is gone drops
        // out of the view.
        db.execSQL("CREATE VIEW " + WIDGETS_VIEW + " AS SELECT widgets._id," + TABLE_NAME + "." + NAME +
                "," + TABLE_NAME + "." + STARTPOINT + "," + TABLE_NAME + "." + ALARM + "," +
                TABLE_NAME + "." + REFOCUS + "," + TABLE_NAME + "." + DESCRIPTION + "," +
                TABLE_NAME + "." + FORMAT + "," + TABLE_NAME + "." + BEFORE + "," +
                WIDGETS_TABLE + "." + WIDGET_SHAPE + "," + WIDGETS_TABLE + "." + TEXT_COLOR + "," +
                WIDGETS_TABLE + "." + ALT_TEXT_COLOR + " FROM " + WIDGETS_TABLE + "," + TABLE_NAME +
                " WHERE " + WIDGETS_TABLE + "." + CHRONOMETR_ID + "=" + TABLE_NAME + "." + ID);
    }
}

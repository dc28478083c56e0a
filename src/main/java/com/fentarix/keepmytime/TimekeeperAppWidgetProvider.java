/*
 * Drives the home-screen timer widgets from broadcasts sent by TimekeeperService. An INIT
 * broadcast sets each widget's name, colours, background and settings icon, and the per-second
 * update broadcast pushes new timer text. Both are partial updates, so views set earlier stay in
 * place. onUpdate binds each widget's body and settings button to the details and settings
 * activities, and it runs again on screen-on and after a restore. Deleting widgets removes their
 * rows from the widgets table, frees their ids from the host and cancels their pending intents,
 * then restarts the service if any widget remains.
 */
package com.fentarix.keepmytime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class TimekeeperAppWidgetProvider extends AppWidgetProvider {
    /**
     * Custom broadcast actions handled in onReceive: the service sends INIT and ACTION, and its
     * screen receiver sends SCREEN_ON.
     */
    static final String INIT = "com.fentarix.keepmytime.init";
    static final String ACTION = "com.fentarix.keepmytime.update";
    static final String SCREEN_ON = "com.fentarix.keepmytime.screen_on";

    public TimekeeperAppWidgetProvider() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<String> timers;
        int i;
        // After the switch, every action reaches super.onReceive, which dispatches the standard
        // widget callbacks such as onUpdate and onDeleted; only the deleted case can return early.
        switch (intent.getAction()) {
            case ACTION:
                // The extras are parallel lists read with the same index i: the widget id as a
                // string, the formatted timer text, an overdue flag and the overdue text colour.
                timers = intent.getStringArrayListExtra("timer");
                ArrayList<String> idArray = intent.getStringArrayListExtra("_id");
                RemoteViews updateViews;
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                boolean[] overdueList = intent.getBooleanArrayExtra("overdue");
                ArrayList<Integer> altTextColorList = intent.getIntegerArrayListExtra("altTextColor");
                for (i = 0; i < idArray.size(); i++) {
                    // A RemoteViews of its own, so one widget's colour action reaches no other.
                    updateViews = new RemoteViews(context.getPackageName(), R.layout.timekeeper_widget);
                    // The timer string is parsed as HTML, so it may carry markup.
                    updateViews.setTextViewText(R.id.chronometer, Html.fromHtml(timers.get(i)));
                    // The service sets this flag only on the tick where a timer's overdue state
                    // changed, so the colour action is sent once rather than every second.
                    if (overdueList[i]) {
                        updateViews.setTextColor(R.id.chronometer, altTextColorList.get(i));
                    }
                    // Widget ids travel as strings and are parsed back here; a partial update
                    // merges into the widget's existing views.
                    manager.partiallyUpdateAppWidget(Integer.parseInt(idArray.get(i)), updateViews);
                }
                break;
            case INIT:
                ArrayList<String> names = intent.getStringArrayListExtra("name");
                idArray = intent.getStringArrayListExtra("_id");
                overdueList = intent.getBooleanArrayExtra("overdue");
                ArrayList<Integer> widgetShapeList = intent.getIntegerArrayListExtra("widgetShape");
                ArrayList<Integer> textColorList = intent.getIntegerArrayListExtra("textColor");
                altTextColorList = intent.getIntegerArrayListExtra("altTextColor");
                // One RemoteViews is reused for every widget here; each pass sets the same five
                // properties again, so the later actions for widget i override what earlier passes
                // left before its update goes out.
                updateViews = new RemoteViews(context.getPackageName(), R.layout.timekeeper_widget);
                manager = AppWidgetManager.getInstance(context);
                for (i = 0; i < idArray.size(); i++) {
                    updateViews.setTextViewText(R.id.name, names.get(i));
                    updateViews.setTextColor(R.id.name, textColorList.get(i));
                    // A timer that is already overdue at start shows its chronometer in the
                    // alternate colour from the first frame.
                    updateViews.setTextColor(R.id.chronometer,
                            (overdueList[i] ? altTextColorList.get(i) : textColorList.get(i)));
                    // setInt calls the named setter on the remote layout, so the background comes
                    // from the drawable id stored in the widgetShape column; the settings icon is
                    // picked to suit that background.
                    updateViews.setInt(R.id.LinearLayout1, "setBackgroundResource", widgetShapeList.get(i));
                    updateViews.setImageViewResource(R.id.settingsImageButton,
                            getSettingsImage(widgetShapeList.get(i), context));
                    manager.partiallyUpdateAppWidget(Integer.parseInt(idArray.get(i)), updateViews);
                }
                break;
            // When the widgets table has no row for this id, the early return skips
            // super.onReceive, so onDeleted does not run for it.
            case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                TimerDbHelper dbh = new TimerDbHelper(context);
                SQLiteDatabase db = dbh.getWritableDatabase();
                if (widgetIdIsNull(db, intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID))) {
                    dbh.close();
                    return;
                }
                dbh.close();
                break;
            // Rebinds the click intents of every widget of this provider once the screen is back
            // on.
            case SCREEN_ON:
                manager = AppWidgetManager.getInstance(context);
                onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
                break;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDisabled(Context context) {
        // The system calls this when the last widget of this provider is removed, so the service
        // has no widget left to update.
        context.stopService(new Intent(context, TimekeeperService.class));
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SQLiteDatabase db = new TimerDbHelper(context).getWritableDatabase();
        // For ids {5, 9} this builds "_ID = 5 OR _ID = 9"; the first id is read without a check,
        // so appWidgetIds must be non-empty.
        String where = TimerDbHelper.WHEREID + String.valueOf(appWidgetIds[0]);
        if(appWidgetIds.length > 1) {
            for (int i : Arrays.copyOfRange(appWidgetIds, 1, appWidgetIds.length)) {
                where += " OR " + TimerDbHelper.WHEREID + String.valueOf(i);
            }
        }
        try {
            // A failed delete shows a short toast and the method carries on with the remaining
            // cleanup.
            db.delete(TimerDbHelper.WIDGETS_TABLE, where, null);
        } catch (SQLException e) {
            Toast t = Toast.makeText(context, R.string.errorDBDelStr, Toast.LENGTH_SHORT);
            t.show();
        }
        db.close();
        for (int i : appWidgetIds) {
            // Only ids the manager still reports are freed from host 1 and have their intents
            // cancelled.
            if (AppWidgetManager.getInstance(context).getAppWidgetInfo(i) != null) {
                new AppWidgetHost(context, 1).deleteAppWidgetId(i);

                Intent intent = new Intent();
                intent.setClass(context, WidgetDetailsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
                // Rebuilding with the same request code (the widget id) and an equal intent gets
                // the PendingIntent that onUpdate registered, so cancel() revokes that one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent.cancel();

                Intent setIntent = new Intent();
                setIntent.setClass(context, WidgetSettingsActivity.class);
                setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                setIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
                PendingIntent setPendingIntent = PendingIntent.getActivity(context, i, setIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                setPendingIntent.cancel();
            }
        }
        // The restart makes the service reload its widget list without the removed widgets, and it
        // happens only while at least one widget remains.
        if(AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, getClass())).length > 0) {
            TimekeeperService.restartService(context);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One RemoteViews serves all ids; each pass replaces both click intents before calling
        // updateAppWidget, so each widget gets intents that carry its own id.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.timekeeper_widget);
        for(int id : appWidgetIds) {
            Intent intent = new Intent();
            intent.setClass(context, WidgetDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // Extras do not make PendingIntents distinct, so the widget id is used as the request
            // code. With flags 0, an existing match is reused as it is.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.LinearLayout1, pendingIntent);

            Intent setIntent = new Intent();
            setIntent.setClass(context, WidgetSettingsActivity.class);
            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            setIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            PendingIntent setPendingIntent = PendingIntent.getActivity(context, id, setIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.settingsImageButton, setPendingIntent);

            // A full update replaces the widget's views, so text and colours come back with the
            // next INIT or per-second broadcast.
            appWidgetManager.updateAppWidget(id, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * True when the widgets table has no row whose _id equals this widget id.
     */
    private static boolean widgetIdIsNull(SQLiteDatabase db, int id) {
        Cursor cursor = db.query(TimerDbHelper.WIDGETS_TABLE, new String[]{TimerDbHelper.ID},
                "_ID = " + String.valueOf(id), null, null, null, null);
        boolean isNull = cursor.getCount() < 1;
        cursor.close();
        return isNull;
    }

    /**
     * Frees from the host every widget id of this provider that has no row in the widgets table;
     * the caller supplies the database and keeps ownership of it.
     */
    public static void clearWidgets(Context context, SQLiteDatabase db) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, TimekeeperAppWidgetProvider.class));
        for(int id : appWidgetIds) {
            if (widgetIdIsNull(db, id)) {
                AppWidgetHost host = new AppWidgetHost(context,1);
                host.deleteAppWidgetId(id);
            }
        }
    }

    /**
     * Returns the black palette icon when the background is one of the listed white, red or yellow
     * shapes, and the white icon otherwise.
     */
    private int getSettingsImage(int widgetShape, Context context) {
        int[] colorsForBlack = {R.drawable.shape_white_0, R.drawable.shape_white_10, R.drawable.shape_white_20,
                R.drawable.shape_white_30, R.drawable.shape_white_40, R.drawable.shape_white_50,
                R.drawable.shape_white_60, R.drawable.shape_white_70, R.drawable.shape_white_80,
                R.drawable.shape_white_90, R.drawable.shape_white,R.drawable.shape_red_0, R.drawable.shape_red_10, R.drawable.shape_red_20,
                R.drawable.shape_red_30, R.drawable.shape_red_40, R.drawable.shape_red_50,
                R.drawable.shape_red_60, R.drawable.shape_red_70, R.drawable.shape_red_80,
                R.drawable.shape_red_90, R.drawable.shape_red, R.drawable.shape_yellow_0,
                R.drawable.shape_yellow_10, R.drawable.shape_yellow_20, R.drawable.shape_yellow_30,
                R.drawable.shape_yellow_40, R.drawable.shape_yellow_50, R.drawable.shape_yellow_60,
                R.drawable.shape_yellow_70, R.drawable.shape_yellow_80, R.drawable.shape_yellow_90,
                R.drawable.shape_yellow};
        // binarySearch needs ascending order, and resource ids in the list are not guaranteed to
        // be in order, so the array is sorted first.
        Arrays.sort(colorsForBlack);

        if(Arrays.binarySearch(colorsForBlack, widgetShape) >= 0) {
            return R.drawable.ic_palette_black_24dp;
        }
        else {
            return R.drawable.ic_palette_white_24dp;
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // After a restore, the new widget ids get their click intents bound just as on a normal
        // update.
        onUpdate(context, AppWidgetManager.getInstance(context), newWidgetIds);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }
}

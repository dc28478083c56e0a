/*
 * Opens the details screen for a widget's timer: it looks up the widget's chronometrID in the
 * widgets table and passes it to setID before the parent's onResume runs.
 */
package com.fentarix.keepmytime;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;

public class WidgetDetailsActivity extends NotificationDetailsActivity {
    @Override
    protected void onResume() {
        Intent intent = getIntent();
        Cursor cursor = getDb().query(TimerDbHelper.WIDGETS_TABLE, new String[]{TimerDbHelper.CHRONOMETR_ID},
                TimerDbHelper.WHEREID + String.valueOf(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)), null, null, null, null);
        // If no row matches, for instance when the query used INVALID_APPWIDGET_ID, setID is not
        // called.
        if(cursor.moveToNext()) {
            setID(cursor.getLong(0));
        }
        cursor.close();
        super.onResume();
    }
}

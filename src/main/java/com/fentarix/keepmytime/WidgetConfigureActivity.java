package com.fentarix.keepmytime;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Asks which timekeeper a new home-screen widget shows and stores the pair in the widgets table.
 */
public class WidgetConfigureActivity extends ListActivity {
    private SQLiteDatabase db;
    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        db = new TimerDbHelper(getApplicationContext()).getWritableDatabase();
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
                db.query(TimerDbHelper.TABLE_NAME, new String[]{TimerDbHelper.ID, TimerDbHelper.NAME},
                        null, null, null, null, TimerDbHelper.ORDER_BY_NAME_ASC),
                new String[]{TimerDbHelper.NAME}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ContentValues values = new ContentValues();
        values.put(TimerDbHelper.ID, appWidgetId);
        values.put(TimerDbHelper.CHRONOMETR_ID, id);
        db.insert(TimerDbHelper.WIDGETS_TABLE, null, values);
        // The provider's onUpdate attaches the widget's click intents.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, TimekeeperAppWidgetProvider.class);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        sendBroadcast(update);
        TimekeeperService.restartService(this);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }

    @Override
    public void onBackPressed() {
        TimekeeperAppWidgetProvider.clearWidgets(this, db);
        super.onBackPressed();
    }
}

/*
 * A DetailsActivity that stores changes itself and then broadcasts ACTION_NOTIFY so MainActivity
 * refreshes its list. It opens its own writable database after the parent's onCreate. Any returned
 * result closes the screen; only an OK result is saved, as an edit of the entry getID() names.
 * delete removes that entry, shows a toast and closes only when EdEraser reports success.
 */
package com.fentarix.keepmytime;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

public class NotificationDetailsActivity extends DetailsActivity
{
	private SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		db = new TimerDbHelper(getApplicationContext()).getWritableDatabase();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		finish();
		if(resultCode == Activity.RESULT_OK)
		{
			if(EdEraser.edit(getApplicationContext(), db, getID(), data.getExtras()))
			{
				Intent notifyIntent = new Intent(MainActivity.ACTION_NOTIFY);
				sendBroadcast(notifyIntent);
			}
		}
	}

	protected void delete()
	{
		if(EdEraser.delete(getApplicationContext(), db, getID()))
		{
			Intent notifyIntent = new Intent(MainActivity.ACTION_NOTIFY);
			sendBroadcast(notifyIntent);
			Toast t = Toast.makeText(getApplicationContext(), R.string.deleteStr, Toast.LENGTH_SHORT);
			t.show();
			finish();
		}
	}

	protected SQLiteDatabase getDb()
	{
		return db;
	}
}

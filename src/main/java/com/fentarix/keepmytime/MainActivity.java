/*
 * Lists timekeepers from the "timers" table in the order stored under the "sort" preference and
 * refreshes them once a second. onResume rebuilds timeCalcList through
 * SettingsActivity.fillCalcList and starts a Timer whose CalcTimerTask recalculates the entries on
 * the timer thread, then messages the Handler so the views are redrawn on the main thread; onPause
 * cancels both. On large landscape screens a side pane shows the selected entry in eleven formats,
 * held in altTimeCalcList; elsewhere a click opens DetailsActivity. Results of the add, edit and
 * details screens come back through onActivityResult and are written with EdEraser.
 */
package com.fentarix.keepmytime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Action that NotificationDetailsActivity broadcasts after it saves or deletes an entry; the
	 * receiver below refreshes the list when it arrives.
	 */
	public static final String ACTION_NOTIFY = "com.krud.nevertime.notify";
	public static final String INDEXSTR = "index";
	/**
	 * Preference key holding an SQL ORDER BY clause such as "_id DESC", which onResume passes
	 * straight to db.query.
	 */
	private final String SORT = "sort";
	private CalcTimerTask calcThread;
	private Timer timer;
	/**
	 * Rows of the main list; CalcTimerTask iterates it on the timer thread, so clearing, removing
	 * and iterating all lock on it.
	 */
	private ArrayList<TimeCalculator> timeCalcList = new ArrayList<TimeCalculator>();
	/**
	 * One view per format in the side pane, filled only on large landscape screens; formats[i]
	 * shows altTimeCalcList entry i.
	 */
	private TextView[] formats = new TextView[11];
	/**
	 * Index of the selected row; being static it keeps its value in the new instance started after
	 * a sort or theme change.
	 */
	private static int currentPosition = 0;
	private SQLiteDatabase db;
	/**
	 * Eleven copies of the selected entry, one per format index, rebuilt by setCurrentPosition and
	 * recalculated on every tick.
	 */
	private ArrayList<TimeCalculator> altTimeCalcList = new ArrayList<TimeCalculator>();
	private boolean largeLandscape;
	private TextView time, description;
	private ImageView alarm, refocus;
	/**
	 * Id of the entry last added or edited, or -1; setPositionById uses it once to select that row
	 * after the reload.
	 */
	long lastID = -1;
	/**
	 * Normal text color of the pane, put back on format views that are not overdue.
	 */
	int mainColor;
	private String themeName;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			synchronized(timeCalcList)
			{
				((SimpleAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		themeName = SettingsActivity.setThemeAndContentView(this, R.layout.super_main);
		mainListView = (ListView)findViewById(R.id.list);
		mainListView.setOnItemClickListener(this);
		// Stores newest-first as the sort on first run so later reads of SORT find a value; commit
		// writes it before continuing.
		if(pref.getString(SORT, new String()).isEmpty())
		{
			SharedPreferences.Editor prEditor = pref.edit();
			prEditor.putString(SORT, "_id DESC");
			prEditor.commit();
		}
		AdLoader.loadAd((AdView)findViewById(R.id.adView), this);
		db = new TimerDbHelper(getApplicationContext()).getWritableDatabase();
		// Each row binds an entry's "name" and "timer" values to R.id.name and R.id.chronometer.
		setListAdapter(new ColorAdapter(this, timeCalcList, R.layout.activity_main, new String[]
		{ "name", "timer" }, new int[]
		{ R.id.name, R.id.chronometer }));
		registerForContextMenu(getListView());
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(ACTION_NOTIFY);
		registerReceiver(receiver, iFilter);
		largeLandscape = isLargeLandscape();
		// The pane views exist only in this layout; otherwise they stay null, and every later use
		// of them is guarded by largeLandscape.
		if(largeLandscape)
		{
			time = (TextView)findViewById(R.id.timeTextView);
			alarm = (ImageView)findViewById(R.id.alarmImageView);
			refocus = (ImageView)findViewById(R.id.stopImageView);
			description = (TextView)findViewById(R.id.descriptionTextView);
			formats[0] = (TextView)findViewById(R.id.format0TextView);
			formats[1] = (TextView)findViewById(R.id.format1TextView);
			formats[2] = (TextView)findViewById(R.id.format2TextView);
			formats[3] = (TextView)findViewById(R.id.format3TextView);
			formats[4] = (TextView)findViewById(R.id.format4TextView);
			formats[5] = (TextView)findViewById(R.id.format5TextView);
			formats[6] = (TextView)findViewById(R.id.format6TextView);
			formats[7] = (TextView)findViewById(R.id.format7TextView);
			formats[8] = (TextView)findViewById(R.id.format8TextView);
			formats[9] = (TextView)findViewById(R.id.format9TextView);
			formats[10] = (TextView)findViewById(R.id.format10TextView);
			// Read before any view is turned red, so it is the layout's own color.
			mainColor = time.getCurrentTextColor();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(largeLandscape ? R.menu.large_landscape_main : R.menu.main, menu);
		int id;
		// Maps the stored clause back to its menu item so the current sort shows checked; any
		// other value checks the newest-first item.
		String sort = PreferenceManager.getDefaultSharedPreferences(this).getString(SORT, "_id DESC");
		switch(sort)
		{
			case "_id DESC":
				id = R.id.desc;
				break;
			case "_id ASC":
				id = R.id.asc;
				break;
			case "name DESC":
				id = R.id.nameDesc;
				break;
			case "name ASC":
				id = R.id.nameAsc;
				break;
			case "startpoint DESC":
				id = R.id.timeDesc;
				break;
			case "startpoint ASC":
				id = R.id.timeAsc;
				break;
			default:
				id = R.id.desc;
				break;
		}
		menu.findItem(id).setChecked(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch(item.getItemId())
		{
			case R.id.action_settings:
				Intent intent = new Intent();
				intent.setClass(this, SettingsActivity.class);
				startActivity(intent);
				break;
			case R.id.action_new:
				AddEditActivity.startCreateTimekeeper(this);
				break;
			case R.id.action_edit:
				// Edit and delete here act on currentPosition, the row last clicked.
				startEditActivity(this, (TimeCalculator)getListView().getItemAtPosition(currentPosition));
				break;
			case R.id.action_delete:
				startDelete(currentPosition);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Turns the chosen sort item into an ORDER BY clause; an unknown id gives "_id DESC". Only
	 * when it differs from the stored value is it saved and the activity restarted, so onResume
	 * queries in the new order.
	 */
	public void onGroupItemClick(MenuItem item)
	{
		String sort = "_id DESC";
		switch(item.getItemId())
		{
			case R.id.desc:
				sort = "_id DESC";
				break;
			case R.id.asc:
				sort = "_id ASC";
				break;
			case R.id.nameDesc:
				sort = "name DESC";
				break;
			case R.id.nameAsc:
				sort = "name ASC";
				break;
			case R.id.timeDesc:
				sort = "startpoint DESC";
				break;
			case R.id.timeAsc:
				sort = "startpoint ASC";
				break;
			default:
				break;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if(!sort.equals(pref.getString(SORT, "_id ASC")))
		{
			SharedPreferences.Editor prEditor = pref.edit();
			prEditor.putString(SORT, sort);
			prEditor.apply();
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.context, menu);
	}

	@SuppressWarnings("null")
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = null;
		try
		{
			// A menu raised by something other than an adapter view carries other info; the failed
			// cast leaves the item unhandled.
			info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		}
		catch(ClassCastException ex)
		{
			return false;
		}
		// info.position is the long-pressed row, not currentPosition.
		TimeCalculator tc = (TimeCalculator)getListView().getItemAtPosition(info.position);
		switch(item.getItemId())
		{
			case R.id.action_edit:
				startEditActivity(this, tc);
				break;
			case R.id.action_send:
				break;
			case R.id.action_delete:
				startDelete(info.position);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Copies the entry into extras; request code 1 makes onActivityResult treat the reply as an
	 * edit of "_id".
	 */
	static void startEditActivity(Activity act, TimeCalculator tc)
	{
		Intent intent = new Intent();
		intent.setClass(act.getApplicationContext(), AddEditActivity.class);
		intent.putExtra("name", tc.get("name"));
		intent.putExtra("target", tc.getTarget());
		intent.putExtra("alarm", tc.getAlarmAboutNull());
		// the edit screen expects the inverted refocus flag
		intent.putExtra("refocus", !tc.getRefocus());
		intent.putExtra("description", tc.getDescription());
		intent.putExtra("format", tc.getFormatIndex());
		intent.putExtra("_id", tc.getId());
		act.startActivityForResult(intent, 1);
	}

	private void startDelete(int index)
	{
		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(getString(R.string.app_name), getString(R.string.sureString), index);
		dialog.show(getFragmentManager(), "confirm dialog");
	}

	protected void delete(int index)
	{
		// The id is read before the row can be removed.
		long id = timeCalcList.get(index).getId();
		if(EdEraser.delete(getApplicationContext(), db, id))
		{
			synchronized(timeCalcList)
			{
				// Removed only after the database delete succeeded, so list and table stay in
				// step.
				timeCalcList.remove(index);
			}
			((SimpleAdapter)getListAdapter()).notifyDataSetChanged();
			// The old index may now be past the end or point at another entry, so selection
			// returns to the first row.
			currentPosition = 0;
			if(largeLandscape)
			{
				// An empty list has no item to read; setCurrentPosition then hides the pane.
				TimeCalculator tc = timeCalcList.isEmpty() ? null : (TimeCalculator)getListView().getItemAtPosition(currentPosition);
				setCurrentPosition(tc, TimeCalculator.getRoundCurrent());
				setSelection(currentPosition);
			}
			Toast t = Toast.makeText(getApplicationContext(), R.string.deleteStr, Toast.LENGTH_SHORT);
			t.show();
		}
	}

	/**
	 * Removes only the database row; onActivityResult is delivered before onResume, which rebuilds
	 * the list from the table.
	 */
	private void delete(long id)
	{
		if(EdEraser.delete(getApplicationContext(), db, id))
		{
			((SimpleAdapter)getListAdapter()).notifyDataSetChanged();
			Toast t = Toast.makeText(getApplicationContext(), R.string.deleteStr, Toast.LENGTH_SHORT);
			t.show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
	{
		TimeCalculator tc = (TimeCalculator)parent.getItemAtPosition(position);
		// Kept for the options menu and for restoring the pane after a reload.
		currentPosition = position;
		if(largeLandscape)
			setCurrentPosition(tc, TimeCalculator.getRoundCurrent());
		else
		{
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DetailsActivity.class);
			intent.putExtra("_id", tc.getId());
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 is handled as a new entry and 1 as an edit of the "_id" extra.
		switch(resultCode)
		{
			case Activity.RESULT_OK:
				Bundle extras = data.getExtras();
				switch(requestCode)
				{
					case 0:
						// On success lastID holds the new row id, so setPositionById selects it
						// after onResume reloads; -1 means nothing was stored.
						lastID = EdEraser.newTimekeeper(getApplicationContext(), extras, db);
						if(lastID != -1)
						{
							((SimpleAdapter)getListAdapter()).notifyDataSetChanged();
							super.onActivityResult(requestCode, resultCode, data);
						}
						break;
					case 1:
						lastID = extras.getLong("_id");
						if(EdEraser.edit(getApplicationContext(), db, lastID, extras))
						{
							((SimpleAdapter)getListAdapter()).notifyDataSetChanged();
							super.onActivityResult(requestCode, resultCode, data);
						}
						break;
					default:
						super.onActivityResult(requestCode, resultCode, data);
						break;
				}
				break;
			case Activity.RESULT_CANCELED:
				// With no entries, onResume would open the create screen again, so cancelling it
				// closes this screen.
				if(requestCode == 0 && timeCalcList.isEmpty())
					finish();
				super.onActivityResult(requestCode, resultCode, data);
				break;
			// RESULT_FIRST_USER asks to delete the entry in "_id".
			case Activity.RESULT_FIRST_USER:
				delete(data.getExtras().getLong("_id"));
			// No break, so after deleting it also runs this branch.
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		String userTheme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "tint");
		// A theme changed in settings takes effect only by restarting, since the theme is set in
		// onCreate.
		if(!userTheme.equals(themeName))
		{
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		if(!timeCalcList.isEmpty())
			synchronized(timeCalcList)
			{
				timeCalcList.clear();
			}
		// The whole table is read again on every resume, ordered by the stored clause.
		Cursor cursor = db.query("timers", null, null, null, null, null, PreferenceManager.getDefaultSharedPreferences(this).getString(SORT, "_id ASC"));
		// One rounded instant is shared by the list, the pane and the timer's first tick.
		GregorianCalendar current = TimeCalculator.getRoundCurrent();
		SettingsActivity.fillCalcList(this, timeCalcList, cursor, current);
		if(!timeCalcList.isEmpty())
		{
			if(largeLandscape)
			{
				setPositionById();
				// The stored index can exceed a shorter list, so it falls back to row 0.
				if(currentPosition >= timeCalcList.size())
					currentPosition = 0;
				TimeCalculator tc = (TimeCalculator)getListView().getItemAtPosition(currentPosition);
				setCurrentPosition(tc, current);
				setSelection(currentPosition);
			}
			timer = new Timer();
			calcThread = new CalcTimerTask();
			// First tick one second after the rounded time, then every 1000 ms. A new Timer and task
			// are made on each resume and cancelled in onPause.
			timer.scheduleAtFixedRate(calcThread, new Date(current.getTimeInMillis() + 1000), 1000);
		} else
		{
			// With no entries the pane is hidden and the create screen is opened.
			if(largeLandscape)
				findViewById(R.id.spec).setVisibility(View.GONE);
			((SimpleAdapter)getListAdapter()).notifyDataSetChanged();
			AddEditActivity.startCreateTimekeeper(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// A task that cancelled itself already reports not running; the Timer is cancelled in
		// either case.
		if(calcThread != null && calcThread.isRun())
			calcThread.cancel();
		if(timer != null)
			timer.cancel();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private boolean isLargeLandscape()
	{
		Configuration cfg = getResources().getConfiguration();
		// Size classes are ordered numbers, so large and xlarge pass while small and normal fail;
		// landscape orientation is also required.
		boolean result = ((cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		result = result && (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE);
		return result;
	}

	/**
	 * Fills the pane for tc: eleven copies of it in altTimeCalcList, its target as a date and
	 * time, the icons, the description, and the highlighted row.
	 */
	private void setCurrentPosition(TimeCalculator tc, GregorianCalendar current)
	{
		// When the list is empty tc may be null and is not read.
		if(timeCalcList.isEmpty())
			findViewById(R.id.spec).setVisibility(View.GONE);
		else
		{
			findViewById(R.id.spec).setVisibility(View.VISIBLE);
			if(!altTimeCalcList.isEmpty())
			{
				synchronized(altTimeCalcList)
				{
					altTimeCalcList.clear();
				}
			}
			String[] formatsStr = getResources().getStringArray(R.array.full_format_strings);
			synchronized(altTimeCalcList)
			{
				// i runs over format indices 0 to 10, matching the eleven views setChronometers
				// writes.
				for(int i = 0; i < 11; i++)
				{
					SettingsActivity.addItem(altTimeCalcList, formatsStr, current, tc.getId(), tc.get("name"), tc.getTarget(), tc.getAlarmAboutNull(), tc.getRefocus(), tc.getDescription(), i, tc.getBefore());
				}
			}
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(tc.getTarget());
			time.setText(DateFormat.getDateTimeInstance().format(gc.getTime()));
			SettingsActivity.setDrawable(this, alarm, tc.getAlarmAboutNull(), true);
			SettingsActivity.setDrawable(this, refocus, !tc.getRefocus(), false);
			description.setText(tc.getDescription());
			setChronometers();
			ColorAdapter adapter = (ColorAdapter)getListAdapter();
			adapter.setSelectedItem(currentPosition);
			adapter.notifyDataSetChanged();
		}
	}

	private void setChronometers()
	{
		for(int i = 0; i < 11; i++)
		{
			// getTime returns HTML; the color is set on each pass, so a view turns red once its
			// copy is overdue.
			formats[i].setText(Html.fromHtml(altTimeCalcList.get(i).getTime()));
			if(altTimeCalcList.get(i).isOverdue())
				formats[i].setTextColor(Color.RED);
			else
				formats[i].setTextColor(mainColor);
		}
	}

	/**
	 * Created with the activity on the main thread, so messages from CalcTimerTask are handled
	 * there, where views may be changed.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			synchronized(timeCalcList)
			{
				((SimpleAdapter)getListAdapter()).notifyDataSetChanged();
			}
			if(largeLandscape)
				setChronometers();
		}
	};

	/**
	 * Set in onCreate before any helper below is used.
	 */
	ListView mainListView;

	ListAdapter getListAdapter()
	{
		return mainListView.getAdapter();
	}

	void setListAdapter(ListAdapter adapter)
	{
		mainListView.setAdapter(adapter);
	}

	ListView getListView()
	{
		return mainListView;
	}

	void setSelection(int position)
	{
		mainListView.setSelection(position);
	}

	/**
	 * If lastID names a row in the reloaded list, that row becomes current; otherwise
	 * currentPosition is kept. lastID is reset either way.
	 */
	void setPositionById()
	{
		if(lastID != -1L)
		{
			for(int i = 0; i < timeCalcList.size(); i++)
			{
				if(timeCalcList.get(i).getId() == lastID)
				{
					currentPosition = i;
					break;
				}
			}
			lastID = -1L;
		}
	}

	/**
	 * Runs on the Timer's thread once a second; it only recalculates values and leaves all view
	 * work to the handler.
	 */
	private class CalcTimerTask extends TimerTask
	{
		/**
		 * Cleared by cancel, including the task's own cancel in run; onPause reads it.
		 */
		private boolean calcIsRun = true;

		@Override
		public void run()
		{
			boolean dontStop = false;
			synchronized(timeCalcList)
			{
				Iterator<TimeCalculator> itr = timeCalcList.iterator();
				TimeCalculator tc;
				while(itr.hasNext())
				{
					tc = itr.next();
					// The non-short-circuit | runs calc on every entry; for results false, true,
					// false dontStop ends true and ticking goes on.
					dontStop = dontStop | tc.calc();
				}
			}
			if(largeLandscape)
			{
				synchronized(altTimeCalcList)
				{
					Iterator<TimeCalculator> itr = altTimeCalcList.iterator();
					TimeCalculator tc;
					while(itr.hasNext())
					{
						tc = itr.next();
						tc.calc();
					}
				}
			}
			if(dontStop == false)
			{
				// No entry changed on this tick, so the task stops itself.
				this.cancel();
			}
			// Sent even after cancelling, so the last values are still drawn.
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}

		@Override
		public boolean cancel()
		{
			calcIsRun = false;
			return super.cancel();
		}

		public boolean isRun()
		{
			return calcIsRun;
		}
	}
}

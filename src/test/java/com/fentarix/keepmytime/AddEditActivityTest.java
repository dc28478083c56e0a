package com.fentarix.keepmytime;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static com.fentarix.keepmytime.Rows.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddEditActivityTest {

    /** Runs the started AddEditActivity, lets it be filled in, saves and hands the result back. */
    static AddEditActivity runEditor(Activity caller, String name, boolean alarm) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        AddEditActivity editor = Robolectric.buildActivity(AddEditActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.nameEditText)).setText(name);
        ((CheckBox) editor.findViewById(R.id.alarmCheckBox)).setChecked(alarm);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(caller).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        return editor;
    }

    private static MainActivity mainWithOneRow() {
        Rows.add("first", Rows.in(DAY), 7);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newWithANameAndAnAlarmStoresTheRowAndSchedulesTheAlarm() {
        MainActivity main = mainWithOneRow();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        AddEditActivity editor = runEditor(main, "Holiday", true);
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(2, Rows.count("timers"));
        assertEquals("Holiday", Rows.name(main.lastID));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        assertEquals(result.getLongExtra("target", 0), alarms.getNextScheduledAlarm().getTriggerAtMs());
        // A new timekeeper starts as one that stops at its target.
        assertFalse(result.getBooleanExtra("refocus", true));
    }

    @Test
    public void anEmptyNameGetsTheDefaultName() {
        MainActivity main = mainWithOneRow();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        Intent result = shadowOf(runEditor(main, "", false)).getResultIntent();
        GregorianCalendar target = new GregorianCalendar();
        target.setTimeInMillis(result.getLongExtra("target", 0));
        assertEquals(DateFormat.getDateInstance().format(target.getTime()) + " "
                + DateFormat.getTimeInstance().format(target.getTime()), Rows.name(main.lastID));

        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("default_name_is_date_time", false).commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        runEditor(main, "", false);
        assertEquals("Timekeeper", Rows.name(main.lastID));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("default_name", "Mine").commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        runEditor(main, "", false);
        assertEquals("Mine", Rows.name(main.lastID));
    }

    @Test
    public void theContextEditItemChangesTheStoredRowAndLeavesAnUnchangedOne() {
        long id = Rows.add("Old", Rows.in(DAY), 7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onContextItemSelected(Rows.contextItem(R.id.action_edit, 0));
        runEditor(main, "Old", false);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        main.onContextItemSelected(Rows.contextItem(R.id.action_edit, 0));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        AddEditActivity editor = Robolectric.buildActivity(AddEditActivity.class, started.intent).setup().get();
        EditText name = (EditText) editor.findViewById(R.id.nameEditText);
        assertEquals("Old", name.getText().toString());
        assertEquals(7, ((Spinner) editor.findViewById(R.id.formatSpinner)).getSelectedItemPosition());
        // Stored without refocus, so the screen shows it as stopping at the target.
        assertTrue(((CheckBox) editor.findViewById(R.id.refocusCheckBox)).isChecked());
        name.setText("New");
        editor.onTimeSet(null, 6, 30);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("New", Rows.name(id));
        assertEquals("Timekeeper saved", ShadowToast.getTextOfLatestToast());
        Cursor row = Rows.db().query("timers", new String[]{"startpoint", "refocus"}, null, null, null, null, null);
        row.moveToFirst();
        GregorianCalendar target = new GregorianCalendar();
        target.setTimeInMillis(row.getLong(0));
        assertEquals(6, target.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, target.get(Calendar.MINUTE));
        assertEquals(0, row.getInt(1));
    }
}

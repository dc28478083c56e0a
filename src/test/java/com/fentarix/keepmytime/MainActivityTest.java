/*
 * Robolectric tests of the list screen. They cover rows and their live times, the overdue colour,
 * the sort menu and its saved choice, the large-landscape pane, deletion inside that pane, and the
 * creation screen opened for an empty table. Every test seeds the database before building the
 * activity, because setup already reads the rows. rowText and menu are helpers that other test
 * classes reuse.
 */
package com.fentarix.keepmytime;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static com.fentarix.keepmytime.Rows.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Asks the adapter for a fresh row view with no convertView instead of reading an on-screen
     * child, so rows that are not laid out can still be read.
     */
    static String rowText(ListView list, int position, int viewId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /**
     * The sort and action items live on the support toolbar found by the appcompat action_bar id,
     * so the menu is taken from that toolbar.
     */
    static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void listsEveryRowWithItsTicking() throws Exception {
        // The target is 1 day, 2 h, 3 min and 4 s ahead. Format 7 reads 1d 02:03:04, or 02:03:03
        // if a second passes before binding.
        Rows.add("Launch", Rows.in(DAY + 2 * 3600_000L + 3 * 60_000L + 4_000L), 7);
        Rows.add("Deadline", Rows.in(-DAY), 8);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Both rows are on the screen, not only in the adapter.
        assertEquals(2, list.getChildCount());
        // The default order is the newest first.
        assertEquals("Deadline", rowText(list, 0, R.id.name));
        // Deadline's target is a day past and Rows.add sets refocus off, so its time has stopped.
        // The row shows just "0", as the stopped case in TimeCalculatorTest does.
        assertEquals("0", rowText(list, 0, R.id.chronometer));
        assertEquals("Launch", rowText(list, 1, R.id.name));
        String first = rowText(list, 1, R.id.chronometer);
        assertTrue(first, first.matches("1d 02:03:0[34]"));
        Rows.tick();
        assertFalse(first.equals(rowText(list, 1, R.id.chronometer)));
        // Building the list must write at least one log line under the AdView tag.
        assertTrue(ShadowLog.getLogsForTag("AdView").size() > 0);
    }

    @Test
    public void anOverdueRowIsRed() {
        // Inserted with refocus on, unlike Rows.add. The raw UPDATE then moves startpoint a minute
        // into the past, so the row is already past its target when the list binds it, and its
        // time must be Color.RED.
        Rows.db().insert("timers", null, EdEraser.getValues(Rows.app(), Rows.values("Late", Rows.in(DAY), false, true, 10)));
        Rows.db().execSQL("UPDATE timers SET startpoint = " + Rows.in(-60_000));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        TextView time = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.chronometer);
        assertEquals(android.graphics.Color.RED, time.getCurrentTextColor());
    }

    @Test
    public void aSortItemReordersTheListAndIsRemembered() {
        Rows.add("b", Rows.in(DAY), 7);
        Rows.add("a", Rows.in(2 * DAY), 7);
        Rows.add("c", Rows.in(3 * DAY), 7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The newest-first default corresponds to the desc item being checked.
        assertTrue(menu(activity).findItem(R.id.desc).isChecked());
        // Choosing name ascending must store "name ASC" under the "sort" preference, finish this
        // activity and start a new one. The test builds that new one from the captured intent.
        menu(activity).performIdentifierAction(R.id.nameAsc, 0);
        assertEquals("name ASC", PreferenceManager.getDefaultSharedPreferences(activity).getString("sort", null));
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        Intent restart = shadow.getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        ListView list = (ListView) again.findViewById(R.id.list);
        // Insertion order was b, a, c, so reading a first and c last proves the stored sort is
        // applied after the restart.
        assertEquals("a", rowText(list, 0, R.id.name));
        assertEquals("c", rowText(list, 2, R.id.name));
        assertTrue(menu(again).findItem(R.id.nameAsc).isChecked());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void aLargeLandscapeScreenShowsTheSelectedRowInElevenFormats() {
        // Far targets 400 days with format 0 and is added first, so newest-first puts it at
        // position 1, which the click selects.
        Rows.add("Far", Rows.in(400 * DAY), 0);
        Rows.add("Near", Rows.in(DAY + 3_600_000L), 7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        list.performItemClick(list, 1, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spec).getVisibility());
        assertEquals("about Far", ((TextView) activity.findViewById(R.id.descriptionTextView)).getText().toString());
        String days = ((TextView) activity.findViewById(R.id.format7TextView)).getText().toString();
        // 399 covers the case where time passes or rounding shaves the span just under 400 days.
        assertTrue(days, days.matches("(400|399)d \\d\\d:\\d\\d:\\d\\d"));
        String seconds = ((TextView) activity.findViewById(R.id.format10TextView)).getText().toString();
        // 400 days is 34,560,000 s; any later reading, down to 34,550,000, matches the first
        // alternative.
        assertTrue(seconds, seconds.matches("3455\\d{4}s|34560000s"));
        assertNotNull(menu(activity).findItem(R.id.action_delete));
        // The pane opens no details screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNameShowsAsTyped() {
        // The name mixes a bare ampersand, an angle-bracket tag and an already-escaped entity, and
        // the row must show it character for character.
        Rows.add("Q&A <draft> &amp;", Rows.in(DAY), 7);
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
        assertEquals("Q&A <draft> &amp;", rowText(list, 0, R.id.name));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void deletingTheOnlyTimekeeperInThePaneHidesIt() {
        Rows.add("Only", Rows.in(DAY), 7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a large landscape screen the options-menu delete acts on the row selected in the
        // pane. Deleting the only row empties the table and hides the spec pane.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        DetailsActivityTest.confirm(activity);
        assertEquals(0, Rows.count("timers"));
        assertEquals(View.GONE, activity.findViewById(R.id.spec).getVisibility());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void aSelectedLastRowDeletedElsewhereSelectsTheFirst() {
        // Last is added first, so newest-first places it at position 2, where the click selects
        // it.
        long last = Rows.add("Last", Rows.in(3 * DAY), 7);
        Rows.add("Middle", Rows.in(2 * DAY), 7);
        Rows.add("First", Rows.in(DAY), 7);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.list);
        list.performItemClick(list, 2, 0);
        // Deletes the selected row directly through EdEraser, bypassing the activity. The pause
        // and resume make the activity reload, and the pane must then fall back to row 0, First.
        EdEraser.delete(Rows.app(), Rows.db(), last);
        controller.pause().resume();
        assertEquals("about First", ((TextView) controller.get().findViewById(R.id.descriptionTextView)).getText().toString());
    }

    @Test
    public void anEmptyTableOpensCreationAndCancellingClosesTheList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no rows, setup itself starts AddEditActivity for result with request code 0.
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddEditActivity.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(0, create.requestCode);
        // Cancelling that first creation on an empty table finishes the list.
        shadowOf(activity).receiveResult(create.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}

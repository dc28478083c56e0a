/*
 * Robolectric tests that go from the list screen to the details screen and check what the details
 * show and what their delete and edit actions do to the database. Each test seeds rows through
 * Rows and builds MainActivity. It then taps or context-selects a row and builds DetailsActivity
 * from the intent the list started for result. The details' result is handed back to the list
 * through its shadow before any table is checked. The static helpers text, confirm and addWidget
 * are also used by the other test classes.
 */
package com.fentarix.keepmytime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static com.fentarix.keepmytime.Rows.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if no view has that id.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses OK on the confirmation dialog that the activity shows. */
    static void confirm(Activity activity) {
        // The delete action commits the dialog fragment asynchronously, so the main looper is
        // idled before the lookup by tag. The second idle runs whatever the positive click posts.
        // If no dialog with this tag is showing, the cast succeeds on null and the next call
        // throws NullPointerException.
        Rows.idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("confirm dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rows.idle();
    }

    /**
     * Links a widget id to a timer id straight in the widgets table, without the widget screens,
     * so delete tests can check that the linked row goes as well.
     */
    static void addWidget(int widgetId, long timer) {
        ContentValues widget = new ContentValues();
        widget.put("_id", widgetId);
        widget.put("chronometrID", timer);
        Rows.db().insert("widgets", null, widget);
    }

    /**
     * Clicks list position 0 and returns the activity the list started for result, or null if the
     * click started none.
     */
    private static ShadowActivity.IntentForResult tapFirstRow(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list);
        list.performItemClick(list, 0, 0);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void aTapOpensTheDetailsOfThatRowTicking() throws Exception {
        // "Other" is added first and "Trip" last, so in the list's default newest-first order Trip
        // is row 0, the row tapFirstRow opens.
        Rows.add("Other", Rows.in(2 * DAY), 7);
        long id = Rows.add("Trip", Rows.in(DAY), 8);
        ShadowActivity.IntentForResult details = tapFirstRow(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(id, details.intent.getLongExtra("_id", -1));
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, details.intent).setup().get();
        assertEquals("Trip", text(activity, R.id.nameTextView));
        assertEquals("about Trip", text(activity, R.id.descriptionTextView));
        String first = text(activity, R.id.chronometer);
        // Format 8 shows hours, minutes and seconds, so a target one day ahead reads 23 or 24
        // hours, depending on rounding and the time that has already passed.
        assertTrue(first, first.matches("2[34]h \\d\\dm \\d\\ds"));
        // tick waits two seconds, more than the first once-a-second update needs, so the seconds
        // shown must have changed.
        Rows.tick();
        assertFalse(first.equals(text(activity, R.id.chronometer)));
    }

    @Test
    public void theDetailsTimeKeepsItsFormAcrossATick() throws Exception {
        // 330,000 ms is 5 min 30 s. Format 7 shows that as 0d 00:05:30, and the two-second tick
        // plus setup time keeps the reading within minute 5.
        Rows.add("Tea", Rows.in(330_000L), 7);
        ShadowActivity.IntentForResult details = tapFirstRow(Robolectric.buildActivity(MainActivity.class).setup().get());
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, details.intent).setup().get();
        String first = text(activity, R.id.chronometer);
        Rows.tick();
        String next = text(activity, R.id.chronometer);
        // The second reading is checked too, so format 7 must hold after a ticking update, not
        // only at the first bind.
        assertTrue(first, first.matches("0d 00:05:\\d\\d"));
        assertTrue(next, next.matches("0d 00:05:\\d\\d"));
        assertFalse(first.equals(next));
    }

    @Test
    public void aConfirmedDeleteOnTheDetailsRemovesTheRowAndItsWidget() {
        long id = Rows.add("Trip", Rows.in(DAY), 8);
        addWidget(7, id);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult started = tapFirstRow(main);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, started.intent).setup().get();
        // RoboMenuItem hands the item id straight to the handler, without inflating the activity's
        // menu.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        confirm(details);
        assertTrue(details.isFinishing());
        // Delivers the details' result code and intent to the list as onActivityResult would, so
        // the table checks below run after whatever the list does with that result.
        shadowOf(main).receiveResult(started.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(0, Rows.count("timers"));
        assertEquals(0, Rows.count("widgets"));
    }

    @Test
    public void aConfirmedDeleteFromTheContextMenuRemovesTheRow() {
        // Drop is added last, so newest-first places it at position 0, the position the context
        // item names.
        Rows.add("Keep", Rows.in(2 * DAY), 7);
        long id = Rows.add("Drop", Rows.in(DAY), 7);
        addWidget(9, id);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list);
        // The context item carries only a position, with no target view, so the handler has to
        // find the row from that position.
        main.onContextItemSelected(Rows.contextItem(R.id.action_delete, 0));
        confirm(main);
        // The adapter count falls to 1 without rebuilding the activity, so the list refreshes
        // itself after the confirmed delete.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Keep", MainActivityTest.rowText(list, 0, R.id.name));
        assertEquals(null, Rows.name(id));
        assertEquals(0, Rows.count("widgets"));
    }

    @Test
    public void aContextDeleteOfTheLowerOfTwoLookAlikeRowsDeletesThatRow() {
        // Both rows share name, target and format and differ only by id, so the test shows the
        // delete goes by the row's id, not by its content. Lower was added first, so newest-first
        // puts it at position 1.
        long lower = Rows.add("Standup", Rows.in(-DAY), 7);
        long upper = Rows.add("Standup", Rows.in(-DAY), 7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onContextItemSelected(Rows.contextItem(R.id.action_delete, 1));
        confirm(main);
        assertEquals(null, Rows.name(lower));
        assertEquals("Standup", Rows.name(upper));
    }

    @Test
    public void anEditSavedOnTheDetailsReachesTheDatabase() {
        long id = Rows.add("Trip", Rows.in(DAY), 8);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult started = tapFirstRow(main);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, started.intent).setup().get();
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // The editor is driven from the details activity, and the name it is given is the one
        // later read back from the database.
        AddEditActivityTest.runEditor(details, "Journey", false);
        assertTrue(details.isFinishing());
        Intent result = shadowOf(details).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // The name is read only after the list receives the OK result with its intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("Journey", Rows.name(id));
    }
}

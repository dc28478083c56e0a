/*
 * Robolectric tests of the home-screen widget. They cover configuring it to a timekeeper, the
 * service that ticks it, the look screen that colours it, the one-time hint, its removal, and
 * reactions to screen and clock broadcasts. ShadowAppWidgetManager keeps a real view per widget,
 * and the PartialUpdates shadow makes partial updates land on that view so text and colour can be
 * read. Services are built from the intents the app records and kept in a list so stopTicking can
 * destroy them after each test.
 */
package com.fentarix.keepmytime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import static com.fentarix.keepmytime.Rows.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest {

    /** Robolectric applies full widget updates only; the provider sends partial ones. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // reapply runs the RemoteViews actions on the widget's existing view, so only what the
            // partial update names changes.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * Set when JUnit creates the test instance, so it shadows the manager of that test's
     * application.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Rows.app()));

    /** Adds a widget and picks the timekeeper in the first row of the configure screen. */
    private int configure() {
        // Needs at least one timer row, because it clicks position 0 of the configure list.
        int widgetId = widgets.createWidget(TimekeeperAppWidgetProvider.class, R.layout.timekeeper_widget);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigureActivity configure = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
        ListView list = configure.getListView();
        // The click passes the adapter's item id for row 0 as well as the position.
        list.performItemClick(list, 0, list.getItemIdAtPosition(0));
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The idle runs the widget updates the configure screen posts.
        Rows.idle();
        return widgetId;
    }

    /**
     * Every service started through startService, destroyed after each test so no ticking carries
     * into the next.
     */
    private final List<TimekeeperService> services = new ArrayList<>();

    @After
    public void stopTicking() {
        for (TimekeeperService service : services)
            service.onDestroy();
    }

    private TimekeeperService startService() {
        // Robolectric records startService calls without running them, so the service is built
        // from the recorded intent, created, and given onStartCommand with start id 1.
        Intent started = shadowOf(Rows.app()).getNextStartedService();
        assertEquals(TimekeeperService.class.getName(), started.getComponent().getClassName());
        TimekeeperService service = Robolectric.buildService(TimekeeperService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        services.add(service);
        Rows.idle();
        return service;
    }

    private String widgetText(int widgetId, int viewId) {
        // Reads the view ShadowAppWidgetManager keeps for the widget, which the updates are
        // applied to.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void aConfiguredWidgetShowsItsTimekeeperTickingAndOpensItsDetails() throws Exception {
        long timer = Rows.add("Flight", Rows.in(DAY), 8);
        int widgetId = configure();
        // Configuring must store the clicked timer's id in widgets.chronometrID.
        Cursor row = Rows.db().query("widgets", new String[]{"chronometrID"}, "_id = " + widgetId, null, null, null, null);
        assertTrue(row.moveToNext());
        assertEquals(timer, row.getLong(0));

        startService();
        assertEquals("Flight", widgetText(widgetId, R.id.name));
        // The time is read after a tick, so it comes from the service's update, not from
        // configuring.
        Rows.tick();
        String time = widgetText(widgetId, R.id.chronometer);
        assertTrue(time, time.matches("2[34]h \\d\\dm \\d\\ds"));

        // Clicking the widget's root layout must start WidgetDetailsActivity, which shows the same
        // timekeeper.
        widgets.getViewFor(widgetId).findViewById(R.id.LinearLayout1).performClick();
        Intent open = shadowOf(Rows.app()).getNextStartedActivity();
        assertEquals(WidgetDetailsActivity.class.getName(), open.getComponent().getClassName());
        WidgetDetailsActivity details = Robolectric.buildActivity(WidgetDetailsActivity.class, open).setup().get();
        assertEquals("Flight", DetailsActivityTest.text(details, R.id.nameTextView));
    }

    private int timeColour(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.chronometer)).getCurrentTextColor();
    }

    @Test
    public void oneWidgetTurningOverdueLeavesTheOtherInItsTextColour() throws Exception {
        // Counts up after its target, a few seconds ahead; overdue once the rounded clock passes it.
        EdEraser.newTimekeeper(Rows.app(), Rows.values("Kettle", Rows.in(4000), false, true, 10), Rows.db());
        int kettle = configure();
        Rows.add("Flight", Rows.in(DAY), 8);
        int flight = configure();
        startService();
        // Both widgets start in the text colour 0xFFFFFFFF. Four ticks take about 8 s, past the
        // kettle's 4 s target, so only the kettle turns to 0xFFFF0000.
        assertEquals(0xFFFFFFFF, timeColour(kettle));
        for (int i = 0; i < 4; i++)
            Rows.tick();
        assertEquals(0xFFFF0000, timeColour(kettle));
        assertEquals(0xFFFFFFFF, timeColour(flight));
    }

    @Test
    public void backingOutOfConfigureCancels() {
        Rows.add("Flight", Rows.in(DAY), 8);
        // Back is pressed without choosing a row, so the result is RESULT_CANCELED and no widgets
        // row is written.
        int widgetId = widgets.createWidget(TimekeeperAppWidgetProvider.class, R.layout.timekeeper_widget);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigureActivity configure = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
        configure.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
        assertEquals(0, Rows.count("widgets"));
    }

    @Test
    public void theLookScreenChangesAndSavesColoursAndAlpha() {
        // Set in advance so the hint dialog, shown by theHintShowsUntilDoNotShowAgain, does not
        // open on the look screen.
        PreferenceManager.getDefaultSharedPreferences(Rows.app()).edit()
                .putBoolean(WidgetSettingsActivity.DO_NOT_SHOW_PREFERENCE, true).commit();
        // Counting up after the target, so the overdue colour applies.
        Rows.db().insert("timers", null, EdEraser.getValues(Rows.app(), Rows.values("Late", Rows.in(DAY), false, true, 10)));
        int widgetId = configure();
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetSettingsActivity look = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();
        // A new widget starts at 30% alpha.
        assertEquals("30%", ((TextView) look.findViewById(R.id.alphaTextView)).getText().toString());

        // Clicking the root layout opens the widget colour dialog, where entry 2 is chosen.
        look.findViewById(R.id.LinearLayout1).performClick();
        choose(look, WidgetSettingsActivity.WIDGET_COLOR_DIALOG_TAG, 2);
        SeekBar seekBar = (SeekBar) look.findViewById(R.id.seekBar);
        // Progress 5 shows "50%" once tracking stops, so each step is 10%.
        seekBar.setProgress(5);
        look.onStopTrackingTouch(seekBar);
        assertEquals("50%", ((TextView) look.findViewById(R.id.alphaTextView)).getText().toString());
        // Clicking the name opens the text colour dialog, and then the alt text colour dialog,
        // picked as entries 1 and 4.
        look.findViewById(R.id.name).performClick();
        choose(look, WidgetSettingsActivity.TEXT_COLOR_DIALOG_TAG, 1);
        choose(look, WidgetSettingsActivity.ALT_TEXT_COLOR_DIALOG_TAG, 4);

        TextView chronometer = (TextView) look.findViewById(R.id.chronometer);
        Button button = (Button) look.findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Not overdue yet: the preview shows the text colour until the button switches to "after".
        assertEquals(0xFFFFFFFF, chronometer.getCurrentTextColor());
        // The button switches the preview to "after" and shows the alt colour; a second click
        // returns to the text colour.
        button.performClick();
        assertEquals(look.getString(R.string.after), button.getText().toString());
        assertEquals(0xFFFFFF00, chronometer.getCurrentTextColor());
        button.performClick();
        assertEquals(0xFFFFFFFF, chronometer.getCurrentTextColor());

        // Saving writes the look to the widgets row. The shape is shape_red_50 here, while the
        // next test keeps the default alpha with the same colour entry and gets shape_red_30.
        look.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(look.isFinishing());
        Cursor row = Rows.db().query("widgets", new String[]{"widgetShape", "textColor", "altTextColor"},
                "_id = " + widgetId, null, null, null, null);
        row.moveToNext();
        assertEquals(R.drawable.shape_red_50, row.getInt(0));
        assertEquals(0xFFFFFFFF, row.getInt(1));
        assertEquals(0xFFFFFF00, row.getInt(2));
    }

    @Test
    public void aColourChosenAfterTurningTheScreenIsApplied() {
        PreferenceManager.getDefaultSharedPreferences(Rows.app()).edit()
                .putBoolean(WidgetSettingsActivity.DO_NOT_SHOW_PREFERENCE, true).commit();
        Rows.add("Flight", Rows.in(DAY), 8);
        int widgetId = configure();
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<WidgetSettingsActivity> look = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup();
        look.get().findViewById(R.id.LinearLayout1).performClick();
        // The idle attaches the colour dialog before recreate rebuilds the activity, as turning
        // the screen does. The choice made in the restored dialog must still reach the new
        // instance and be saved.
        Rows.idle();
        look.recreate();
        choose(look.get(), WidgetSettingsActivity.WIDGET_COLOR_DIALOG_TAG, 2);
        look.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Cursor row = Rows.db().query("widgets", new String[]{"widgetShape"}, "_id = " + widgetId, null, null, null, null);
        row.moveToNext();
        assertEquals(R.drawable.shape_red_30, row.getInt(0));
    }

    /**
     * The first idle attaches the dialog fragment found by tag. The click passes the entry index
     * as both position and id. The last idle runs what the choice posts.
     */
    private static void choose(Activity activity, String tag, int colour) {
        Rows.idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        list.performItemClick(list, colour, colour);
        Rows.idle();
    }

    @Test
    public void theHintShowsUntilDoNotShowAgain() {
        Rows.add("Flight", Rows.in(DAY), 8);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configure());
        WidgetSettingsActivity look = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();
        Rows.idle();
        // The negative button acts as "do not show again", so the rebuilt look screen must show no
        // hint with this tag.
        DialogFragment hint = (DialogFragment) look.getFragmentManager().findFragmentByTag("just 4 tag");
        ((AlertDialog) hint.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Rows.idle();
        look = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();
        Rows.idle();
        assertNull(look.getFragmentManager().findFragmentByTag("just 4 tag"));
    }

    @Test
    public void removingTheWidgetDeletesItsRow() {
        Rows.add("Flight", Rows.in(DAY), 8);
        int widgetId = configure();
        // The broadcast names the provider class explicitly, so it reaches
        // TimekeeperAppWidgetProvider, which must delete the widget's row.
        Rows.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(Rows.app(), TimekeeperAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        Rows.idle();
        assertEquals(0, Rows.count("widgets"));
    }

    @Test
    public void screenOffStopsTheTickingAndScreenOnOrAClockChangeRestartsIt() throws Exception {
        Rows.add("Flight", Rows.in(DAY), 8);
        configure();
        startService();
        // After screen off the recorded broadcast count must not grow across a tick, so the
        // service has stopped sending updates. Screen on must start the service again, and the
        // count must grow after the next tick. A clock change must also start the service again.
        Rows.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Rows.idle();
        int sent = shadowOf(Rows.app()).getBroadcastIntents().size();
        Rows.tick();
        assertEquals(sent, shadowOf(Rows.app()).getBroadcastIntents().size());

        Rows.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Rows.idle();
        assertNotNull(startService());
        Rows.tick();
        assertFalse(sent == shadowOf(Rows.app()).getBroadcastIntents().size());

        Rows.app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Rows.idle();
        assertNotNull(startService());
    }
}

/*
 * Robolectric tests of the settings screen: summaries that follow their values, the header layout
 * on extra-large landscape screens, a theme change restarting the list, and the service being
 * restarted when settings are left. Preferences are written to the default SharedPreferences with
 * commit before the activity is built, so they are stored before setup reads them.
 */
package com.fentarix.keepmytime;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static com.fentarix.keepmytime.Rows.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void summariesShowTheBoundValues() {
        PreferenceManager.getDefaultSharedPreferences(Rows.app()).edit()
                .putString("default_name", "Mine").putString("theme", "light").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Mine", settings.findPreference("default_name").getSummary().toString());
        // The stored value "light" must show as the label "Light". date_time_format is never set,
        // so "Medium" is its default summary.
        assertEquals("Light", settings.findPreference("theme").getSummary().toString());
        // The settings screen also carries the adView, checked at the end.
        assertEquals("Medium", settings.findPreference("date_time_format").getSummary().toString());
        // Calls the change listener directly, as the preference would when "glass" is picked.
        // Nothing is written to the preferences, so the summary update comes from the listener
        // alone.
        settings.findPreference("theme").getOnPreferenceChangeListener()
                .onPreferenceChange(settings.findPreference("theme"), "glass");
        assertEquals("Glass", settings.findPreference("theme").getSummary().toString());
        assertNotNull(settings.findViewById(R.id.adView));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aLargeScreenShowsHeadersThatOpenTheirFragments() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // An xlarge-land screen must report multi-pane mode.
        assertTrue(settings.onIsMultiPane());
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // The screen must build exactly four headers, and each must name a fragment class that the
        // activity can show.
        settings.onBuildHeaders(headers);
        assertEquals(4, headers.size());
        for (PreferenceActivity.Header header : headers) {
            // Each fragment is opened through EXTRA_SHOW_FRAGMENT. The idle lets the fragment
            // transaction run before the fragment manager is read.
            Intent intent = new Intent(Rows.app(), SettingsActivity.class)
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, header.fragment);
            SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            Rows.idle();
            PreferenceFragment shown = (PreferenceFragment) page.getFragmentManager().getFragments().get(0);
            assertEquals(header.fragment, shown.getClass().getName());
            assertTrue(shown.getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    public void anotherThemeRestartsTheListInIt() {
        Rows.add("Trip", Rows.in(DAY), 7);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The settings item must start SettingsActivity.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The theme changes while the list is away. pause and resume stand for coming back, after
        // which the list must finish and start itself again.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("theme", "light").commit();
        controller.pause().resume();
        assertTrue(main.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TypedValue light = new TypedValue();
        // isLightTheme resolves to nonzero only if the restarted activity was built with the light
        // theme.
        again.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, light, true);
        assertTrue(light.data != 0);
    }

    @Test
    public void leavingSettingsRestartsTheService() {
        // Pausing and stopping the settings screen must record both a start and a stop of
        // TimekeeperService.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop();
        Intent service = shadowOf(Rows.app()).getNextStartedService();
        assertEquals(TimekeeperService.class.getName(), service.getComponent().getClassName());
        assertEquals(TimekeeperService.class.getName(), shadowOf(Rows.app()).getNextStoppedService().getComponent().getClassName());
    }
}

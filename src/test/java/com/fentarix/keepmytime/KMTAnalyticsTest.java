/*
 * Checks the analytics events that Robolectric's ShadowLog captures under the FirebaseAnalytics
 * tag. Saving a new timekeeper from the list's menu must log exactly one select_content event with
 * its name and item_id=0. A later edit from the context menu must add none, so the count stays at
 * one.
 */
package com.fentarix.keepmytime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import static com.fentarix.keepmytime.Rows.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KMTAnalyticsTest {

    @Test
    public void savingANewTimekeeperLogsOneSelectContentEventAndAnEditNone() {
        // A row exists beforehand so the list does not open the creation screen by itself, which
        // MainActivityTest shows it does for an empty table.
        Rows.add("first", Rows.in(DAY), 7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        AddEditActivityTest.runEditor(main, "Holiday", false);
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(event, event.startsWith("select_content"));
        assertTrue(event, event.contains("item_name=Holiday"));
        assertTrue(event, event.contains("item_id=0"));

        main.onContextItemSelected(Rows.contextItem(R.id.action_edit, 0));
        AddEditActivityTest.runEditor(main, "Trip", false);
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }
}

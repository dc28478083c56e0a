/*
 * Unit tests of TimeCalculator's text and ticking. The default zone is pinned to UTC and "now" to
 * a fixed instant, so every expected string is exact. Rows are built in a MatrixCursor with the
 * list's columns and turned into calculators by SettingsActivity.fillCalcList. shown strips the
 * markup from a calculator's "timer" value.
 */
package com.fentarix.keepmytime;

import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.text.Html;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeCalculatorTest {
    private TimeZone zone;
    private GregorianCalendar now;

    @Before
    public void utc() {
        // Saves the previous default zone for restore; otherwise UTC would stay set for later
        // tests in the same JVM.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        now = new GregorianCalendar(2026, 0, 1, 0, 0, 0);
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    /** Builds the list the way the list screen does, from rows of every given format. */
    private ArrayList<TimeCalculator> list(long target, boolean refocus, int... formats) {
        // "before" is set to 1 exactly when the target is still ahead of now, matching the target
        // passed in.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "name", "startpoint", "alarm", "refocus",
                "description", "format", "before"});
        for (int f : formats)
            rows.addRow(new Object[]{f, "t", target, 0, refocus ? 1 : 0, "", f, now.getTimeInMillis() < target ? 1 : 0});
        ArrayList<TimeCalculator> list = new ArrayList<>();
        SettingsActivity.fillCalcList(Rows.app(), list, rows, now);
        return list;
    }

    private static String shown(TimeCalculator tc) {
        // The timer value holds HTML, and fromHtml with toString keeps only the visible text.
        return Html.fromHtml(tc.get("timer")).toString();
    }

    @Test
    public void theElevenFormatsSplitTheSameSpan() {
        long target = new GregorianCalendar(2027, 2, 15, 4, 5, 6).getTimeInMillis();
        // The span is 438 days and 04:05:06. 438 days are 62 weeks and 4 days; 438 × 24 + 4 =
        // 10,516 h; × 60 + 5 = 630,965 min; × 60 + 6 = 37,857,906 s.
        String[] expected = {"1y 2mo 14d 04:05:06", "14mo 14d 04:05:06", "1y 73d 04:05:06",
                "1y 2mo 2w 0d 04:05:06", "1y 10w 3d 04:05:06", "14mo 2w 0d 04:05:06", "62w 4d 04:05:06",
                "438d 04:05:06", "10516h 05m 06s", "630965m 06s", "37857906s"};
        // The row for index i must report format index i.
        ArrayList<TimeCalculator> list = list(target, false, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        for (int i = 0; i < 11; i++) {
            assertEquals(i, list.get(i).getFormatIndex());
            assertEquals(expected[i], shown(list.get(i)));
        }
        // An unknown index falls back to format 0.
        assertEquals("1y 2mo 14d 04:05:06", shown(list(target, false, 42).get(0)));
    }

    @Test
    public void unitsAndLeadingZerosFollowTheSettings() {
        // 5 min 3 s ahead. By default empty leading units are dropped, giving "5:03".
        // show_elder_zeros restores every unit of format 0. show_units0 set to false replaces the
        // unit letters with separators, and format 7 then reads "0 00:05:03".
        long soon = now.getTimeInMillis() + (5 * 60 + 3) * 1000L;
        assertEquals("5:03", shown(list(soon, false, 0).get(0)));
        PreferenceManager.getDefaultSharedPreferences(Rows.app()).edit().putBoolean("show_elder_zeros", true).commit();
        assertEquals("0y 0mo 0d 00:05:03", shown(list(soon, false, 0).get(0)));
        PreferenceManager.getDefaultSharedPreferences(Rows.app()).edit().putBoolean("show_units0", false).commit();
        assertEquals("0/0/0 00:05:03", shown(list(soon, false, 0).get(0)));
        assertEquals("0 00:05:03", shown(list(soon, false, 7).get(0)));
    }

    @Test
    public void aTickCountsDownBeforeTheTargetAndUpAfterItOnlyWithRefocus() {
        long minute = 60_000L;
        // calc moves one second and returns true while the timer runs, so a minute ahead becomes
        // 59 s, shown as "59".
        TimeCalculator down = list(now.getTimeInMillis() + minute, false, 0).get(0);
        assertEquals(true, down.calc());
        assertEquals("59", shown(down));
        // The target is 59 s past and refocus is on, so the timer counts up. One calc reaches 60
        // s, which format 3 shows as "1:00".
        TimeCalculator up = list(now.getTimeInMillis() - minute + 1000, true, 3).get(0);
        up.calc();
        assertEquals("1:00", shown(up));
        // A past target without refocus does not move: calc returns false, the time stays "0" and
        // the row is not overdue.
        TimeCalculator stopped = list(now.getTimeInMillis() - minute, false, 10).get(0);
        assertEquals(false, stopped.calc());
        assertEquals("0", shown(stopped));
        assertEquals(false, stopped.isOverdue());
    }
}

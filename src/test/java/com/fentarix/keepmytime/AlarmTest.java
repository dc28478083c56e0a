package com.fentarix.keepmytime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.fentarix.keepmytime.Rows.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final NotificationManager notifications =
            (NotificationManager) Rows.app().getSystemService(Context.NOTIFICATION_SERVICE);

    /** Saves a timekeeper with its alarm on and fires the alarm that this set. */
    private long fireAlarm(String name, long target) {
        long id = EdEraser.newTimekeeper(Rows.app(), Rows.values(name, target, true, false, 7), Rows.db());
        fire(target);
        return id;
    }

    private static void fire(long target) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Rows.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(target, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(AlarmNotificationService.class, fired).create().startCommand(0, 1);
    }

    private String title(long id) {
        return shadowOf(shadowOf(notifications).getNotification((int) id)).getContentTitle().toString();
    }

    private NotificationDetailsActivity openNotification(long id) {
        Notification n = shadowOf(notifications).getNotification((int) id);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(NotificationDetailsActivity.class, open).setup().get();
    }

    @Test
    public void theAlarmPostsTheNotificationWithTheNameAndSound() {
        PreferenceManager.getDefaultSharedPreferences(Rows.app()).edit()
                .putString("alarm_ringtone", "content://media/internal/audio/media/7").commit();
        long target = Rows.in(DAY);
        long id = fireAlarm("Exam", target);
        Notification n = shadowOf(notifications).getNotification((int) id);
        assertEquals("Exam", shadowOf(n).getContentTitle());
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), n.sound);
        NotificationDetailsActivity details = openNotification(id);
        assertEquals("Exam", DetailsActivityTest.text(details, R.id.nameTextView));

        // An empty ringtone is the silent choice.
        PreferenceManager.getDefaultSharedPreferences(Rows.app()).edit().putString("alarm_ringtone", "").commit();
        long silent = fireAlarm("Quiet", target);
        assertNull(shadowOf(notifications).getNotification((int) silent).sound);
    }

    @Test
    public void anUnnamedTimekeepersAlarmShowsItsStoredName() {
        long id = fireAlarm("", Rows.in(DAY));
        assertEquals(Rows.name(id), title(id));
        assertFalse(title(id).isEmpty());
    }

    @Test
    public void aRenamedTimekeepersAlarmShowsTheNewName() {
        long target = Rows.in(DAY);
        long id = EdEraser.newTimekeeper(Rows.app(), Rows.values("Dentist", target, true, false, 7), Rows.db());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onContextItemSelected(Rows.contextItem(R.id.action_edit, 0));
        AddEditActivityTest.runEditor(main, "Dentist (moved)", true);
        fire(target);
        assertEquals("Dentist (moved)", title(id));
    }

    @Test
    public void anEditOnTheNotificationScreenIsWrittenAndRedrawsTheList() {
        long id = fireAlarm("Exam", Rows.in(DAY));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final boolean[] redrawn = {false};
        ((ListView) main.findViewById(R.id.list)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        NotificationDetailsActivity details = openNotification(id);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        AddEditActivityTest.runEditor(details, "Final exam", true);
        assertTrue(details.isFinishing());
        assertEquals("Final exam", Rows.name(id));
        Rows.idle();
        assertTrue(redrawn[0]);
    }

    @Test
    public void deleteOnTheNotificationScreenRemovesTheRowAndTheNotification() {
        long id = fireAlarm("Exam", Rows.in(DAY));
        NotificationDetailsActivity details = openNotification(id);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        DetailsActivityTest.confirm(details);
        assertTrue(details.isFinishing());
        assertNull(Rows.name(id));
        assertNull(shadowOf(notifications).getNotification((int) id));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Rows.app().getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.getNextScheduledAlarm());
    }
}

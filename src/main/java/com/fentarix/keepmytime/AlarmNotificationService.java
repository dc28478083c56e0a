package com.fentarix.keepmytime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Started by the alarm that EdEraser.setNotification sets: posts notification (int)_id with the
 * timekeeper's name and the alarm_ringtone sound, opening NotificationDetailsActivity.
 */
public class AlarmNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long _id = intent.getLongExtra("_id", -1);
        Intent details = new Intent(this, NotificationDetailsActivity.class);
        details.putExtra("_id", _id);
        details.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_alarm_on)
                .setContentTitle(intent.getStringExtra("name"))
                .setContentText(getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, (int) _id, details,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        // An empty value is the "silent" choice of the ringtone setting.
        String sound = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("alarm_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        if (!sound.isEmpty())
            builder.setSound(Uri.parse(sound));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify((int) _id, builder.build());
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}

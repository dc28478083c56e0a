/*
 * Loads each widget's timer from widgetsView and broadcasts an INIT with names, shapes and
 * colours, then ticks once a second to recalculate every timer and broadcast the new texts. The
 * lists idList, timeList, overdueList and altTextColorList are shared by onStartCommand and the
 * UpdateTask, and they follow the order of timeCalcList. A clock change restarts the service;
 * screen-off cancels the tick, while screen-on restarts the service and asks the provider to
 * rebind its clicks. The task stops the service once no timer needs further ticks.
 */
package com.fentarix.keepmytime;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class TimekeeperService extends Service {
    /**
     * A cancelled TimerTask cannot be scheduled again, so ticking resumes only through a restart,
     * which creates a new service instance with a new task.
     */
    private UpdateTask task = new UpdateTask();
    private Timer timer;
    private SQLiteDatabase db;
    /**
     * Entry i of each list belongs to the TimeCalculator at index i of timeCalcList.
     */
    private ArrayList<TimeCalculator> timeCalcList = new ArrayList<>();
    private ArrayList<String> idList = new ArrayList<>();
    private ArrayList<String> timeList = new ArrayList<>();
    private ArrayList<Boolean> overdueList = new ArrayList<>();
    private ArrayList<Integer> altTextColorList = new ArrayList<>();

    public TimekeeperService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both receivers are registered once per service instance and unregistered in onDestroy.
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(Intent.ACTION_TIME_CHANGED);
        this.registerReceiver(receiver, receiverFilter);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(screenReceiver, screenFilter);
    }

    @Override
    public void onDestroy() {
        task.cancel();
        // timer and db stay null when onStartCommand ran with the screen off, hence the checks.
        if(timer != null) {
            timer.cancel();
        }
        if(db != null) {
            db.close();
        }
        super.onDestroy();
        this.unregisterReceiver(receiver);
        this.unregisterReceiver(screenReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With the screen off nothing is loaded or scheduled; the screen-on receiver restarts the
        // service later.
        if(((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
            db = new TimerDbHelper(this).getWritableDatabase();
            Cursor cursor = db.query(TimerDbHelper.WIDGETS_VIEW, null, null, null,
                    null, null, null);
            GregorianCalendar current = TimeCalculator.getRoundCurrent();
            // The same cursor is walked again below after moveToFirst, so its rows must match the
            // TimeCalculators that fillCalcList adds, one to one and in order.
            SettingsActivity.fillCalcList(this, timeCalcList, cursor,current);
            cursor.moveToFirst();
            ArrayList<String> nameList = new ArrayList<>();
            ArrayList<Integer> widgetShapeList = new ArrayList<>();
            ArrayList<Integer> textColorList = new ArrayList<>();
            for (Iterator<TimeCalculator> itr = timeCalcList.iterator(); itr.hasNext(); ) {
                TimeCalculator tc = itr.next();
                idList.add(String.valueOf(tc.getId()));
                nameList.add(tc.get(TimerDbHelper.NAME));
                overdueList.add(tc.isOverdue());
                // Columns 8, 9 and 10 are widgetShape, textColor and altTextColor, following _id,
                // name, startpoint, alarm, refocus, description, format and before in createView's
                // select order.
                widgetShapeList.add(cursor.getInt(8));
                textColorList.add(cursor.getInt(9));
                altTextColorList.add(cursor.getInt(10));
                cursor.moveToNext();
            }
            cursor.close();
            Intent intent4Send = new Intent(TimekeeperAppWidgetProvider.INIT);
            intent4Send.putStringArrayListExtra("_id", idList);
            intent4Send.putStringArrayListExtra("name", nameList);
            // The extra takes a primitive boolean[], so the Boolean list is unboxed here.
            boolean[] barray = new boolean[overdueList.size()];
            for (int i = 0; i < overdueList.size(); i++) {
                barray[i] = overdueList.get(i);
            }
            intent4Send.putExtra("overdue", barray);
            intent4Send.putIntegerArrayListExtra("widgetShape", widgetShapeList);
            intent4Send.putIntegerArrayListExtra("textColor", textColorList);
            intent4Send.putIntegerArrayListExtra("altTextColor", altTextColorList);
            sendBroadcast(intent4Send);
            timer = new Timer();
            // first run one second after the rounded current time, then every second
            timer.scheduleAtFixedRate(task, new Date(TimeCalculator.getRoundCurrent().getTimeInMillis() + 1000), 1000);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stopping destroys the running instance; starting then runs onCreate and onStartCommand
     * again, which reload everything from the database.
     */
    public static void restartService(Context packageContext) {
        Intent intent = new Intent(packageContext, TimekeeperService.class);
        packageContext.stopService(intent);
        packageContext.startService(intent);
    }

    /**
     * Runs on the Timer's background thread once per second.
     */
    private class UpdateTask extends TimerTask {
        @Override
        public void run() {
            boolean dontStop = false;
            idList.clear();
            timeList.clear();
            // barray is sized from overdueList but indexed in step with timeCalcList, so the two
            // lists must have the same length.
            boolean[] barray = new boolean[overdueList.size()];
            int i = 0;
            for (Iterator<TimeCalculator> itr = timeCalcList.iterator(); itr.hasNext(); ) {
                TimeCalculator tc = itr.next();
                // The results are OR-ed, so the service runs on while any timer's calc() returns
                // true; when all return false, it stops itself after this last broadcast.
                dontStop |= tc.calc();
                idList.add(String.valueOf(tc.getId()));
                timeList.add(tc.get("timer"));
                // A timer that turns overdue on this tick gets true once; on later ticks the
                // stored state matches, so it gets false.
                if (overdueList.get(i) != tc.isOverdue()) {
                    overdueList.set(i, tc.isOverdue());
                    barray[i] = true;
                } else {
                    barray[i] = false;
                }
                i++;
            }
            Intent intent = new Intent(TimekeeperAppWidgetProvider.ACTION);
            intent.putStringArrayListExtra("_id", idList);
            intent.putStringArrayListExtra("timer", timeList);
            intent.putExtra("overdue", barray);
            intent.putIntegerArrayListExtra("altTextColor", altTextColorList);
            sendBroadcast(intent);
            if (!dontStop) {
                stopSelf();
            }
        }

        @Override
        public boolean cancel() {
            return super.cancel();
        }
    }

    /**
     * Any clock change restarts the service so every timer is rebuilt against the new time.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartService(context);
        }

    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen-on restarts the ticking and has the provider rebind clicks; screen-off only
            // cancels the task, so the service stays alive without ticks.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                restartService(context);
                sendBroadcast(new Intent(TimekeeperAppWidgetProvider.SCREEN_ON));
            } else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
                task.cancel();
            }
        }

    };
}

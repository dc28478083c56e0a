/*
 * Lets the user restyle one home-screen widget and previews the result live. onCreate reads the
 * widget's row and then its timer's row from the database, places the stored background into a
 * colour group and a transparency step, and starts a one-second Timer. That Timer's task advances
 * a TimeCalculator off the UI thread and posts each redraw through a Handler. Taps on the preview
 * open colour dialogs whose answers are routed by the shared tag field, while the seek bar changes
 * only the transparency step. Nothing is written until the save menu item passes the chosen shape
 * and colours to EdEraser.editWidgetSettings.
 */
package com.fentarix.keepmytime;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetSettingsActivity
        extends AppCompatActivity
        implements
        View.OnClickListener,
        DialogInterface.OnClickListener,
        SeekBar.OnSeekBarChangeListener
{
    public static final String WIDGET_COLOR_DIALOG_TAG = "widget color dialog";
    public static final String TEXT_COLOR_DIALOG_TAG = "text color dialog";
    public static final String ALT_TEXT_COLOR_DIALOG_TAG = "alt text color dialog";
    public static final String DO_NOT_SHOW_PREFERENCE = "do_not_show_hint";

    private SQLiteDatabase db;
    /**
     * Drawable resource id of the preview background; this is the value saved as the widget's
     * shape.
     */
    private int widgetShape;
    private int textColor;
    /**
     * Colour the counter uses in the overdue state; textColor is used otherwise and always for the
     * name.
     */
    private int altTextColor;
    private View widgetRoot;
    /**
     * Primary key of the widget row, passed back when saving.
     */
    private long id;
    private TextView chronTV;
    private TextView alphaTextView;
    private CalcTimerTask calcThread;
    private Timer timer;
    /**
     * Which colour dialog is open, one of the three *_DIALOG_TAG values; the dialog callback
     * switches on it and it is kept across recreation.
     */
    private String tag;
    /**
     * Colour group of the background, an index into shapes in steps of 11.
     */
    private int which;
    private Button button;
    /**
     * Whether the timer can switch between before and after; controls the toggle button and
     * whether a second, alternate colour is asked for.
     */
    private boolean mayBeOverdue;
    /**
     * Shared by the UI thread and the Timer thread: the task advances it and the handler reads its
     * formatted time.
     */
    TimeCalculator tc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.GlassThemeSelector);
        setContentView(R.layout.activity_widget_settings);
        // A colour dialog that was open before a rotation comes back and answers by this tag.
        if (savedInstanceState != null)
            tag = savedInstanceState.getString("tag");

        alphaTextView = (TextView) findViewById(R.id.alphaTextView);
        widgetRoot = findViewById(R.id.LinearLayout1);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // The database stays open for the activity's whole life because saving writes through it;
        // onDestroy closes it.
        db = new TimerDbHelper(getApplicationContext()).getWritableDatabase();
        Intent intent = getIntent();
        // The widget row's key is the app widget id from the launching intent, or 0 when the extra
        // is absent. Columns read below: 0 row id, 1 timer id, 2 background drawable, 3 text
        // colour, 4 alternate colour.
        Cursor cursor = db.query(
                "widgets",
                null,
                "_ID = " + String.valueOf(intent.getIntExtra("appWidgetId", 0)),
                null,
                null,
                null,
                null
        );

        if (cursor.moveToNext()) {
            id = cursor.getLong(0);
            widgetShape = cursor.getInt(2);
            textColor = cursor.getInt(3);
            altTextColor = cursor.getInt(4);

            TextView nameTV = (TextView) findViewById(R.id.name);
            nameTV.setTextColor(textColor);
            nameTV.setOnClickListener(this);

            chronTV = (TextView) findViewById(R.id.chronometer);
            chronTV.setOnClickListener(this);

            widgetRoot.setOnClickListener(this);

            widgetRoot.setBackgroundResource(widgetShape);
            // Recovers colour group and transparency step from the stored background's index: for
            // shape_red_30 at index 25, which is 25 / 11 = 2 and progress is 25 % 11 = 3, shown as
            // 30%.
            for(int i = 0; i < shapes.length; i++) {
                if(widgetShape == shapes[i]) {
                    which = i / 11;
                    seekBar.setProgress(i %  11);
                    alphaTextView.setText(String.valueOf(seekBar.getProgress() * 100 / 10) + "%");
                }
            }

            // The widget row's timer id is read before cursor is closed and replaced by the timers
            // query.
            int timerId = cursor.getInt(1);
            cursor.close();
            cursor = db.query(
                    "timers",
                    null,
                    "_ID = " + String.valueOf(timerId),
                    null,
                    null,
                    null,
                    null
            );

            // Columns 0 to 7 of the timer row are passed in order to SettingsActivity.getItem,
            // which returns the calculator for this timer.
            if(cursor.moveToNext()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String[] formats;
                // The show_units0 preference picks the full unit labels or the short format
                // strings.
                if (prefs.getBoolean("show_units0", true)) {
                    formats = getResources().getStringArray(R.array.full_format_strings);
                } else {
                    formats = getResources().getStringArray(R.array.format_strings);
                }

                // The same rounded current time seeds the calculator and the first tick, which
                // lands exactly one second later, so display updates stay on whole seconds.
                GregorianCalendar current = TimeCalculator.getRoundCurrent();
                tc = SettingsActivity.getItem(
                        formats,
                        current,
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getInt(3) != 0,
                        cursor.getInt(4) != 0,
                        cursor.getString(5),
                        cursor.getInt(6),
                        cursor.getInt(7) != 0
                );

                //set name
                ((TextView) findViewById(R.id.name)).setText(tc.get("name"));

                //set chronTV
                chronTV.setText(Html.fromHtml(tc.getFormatTime()));

                //set textColor
                chronTV.setTextColor(tc.isOverdue()? altTextColor: textColor);

                mayBeOverdue = tc.mayBeOverdue();
                // The button previews the counter colour for the before and after states; its text
                // records which state is shown.
                button = (Button) findViewById(R.id.button);
                button.setVisibility(mayBeOverdue? View.VISIBLE: View.INVISIBLE);
                button.setText(tc.isOverdue()? getString(R.string.after): getString(R.string.before));

                // Ticks run every 1000 ms on the Timer's own thread.
                timer = new Timer();
                calcThread = new CalcTimerTask();
                timer.scheduleAtFixedRate(calcThread, new Date(current.getTimeInMillis() + 1000), 1000);
            }
        }
        // Closes whichever cursor is open: the timers cursor if a widget row was found, otherwise
        // the widgets cursor.
        cursor.close();

        AdView adView = (AdView) findViewById(R.id.adView);
        AdLoader.loadAd(adView, this);

        // The hint dialog opens on each visit unless the do_not_show_hint preference is true.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(DO_NOT_SHOW_PREFERENCE, false)) {
            HintDialogFragment hdf = HintDialogFragment.newInstance();
            hdf.show(getFragmentManager(), "just 4 tag");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops ticking while paused; a cancelled TimerTask cannot be scheduled again, and this
        // class schedules one only in onCreate.
        if (calcThread != null && calcThread.isRun()) calcThread.cancel();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps tag so a colour dialog restored after rotation still routes its answer to the
        // right setting.
        outState.putString("tag", tag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is null when no widget or timer row was found, hence the check.
        if (timer != null) timer.cancel();
        db.close();
    }

    /**
     * Created with the activity on the UI thread, so handleMessage runs there and may touch
     * chronTV while the Timer thread only computes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            chronTV.setText(Html.fromHtml(tc.getFormatTime()));
        }
    };

    /**
     * Eight colour groups of 11 backgrounds each, one entry per seek-bar step 0 to 10; index =
     * group * 11 + step, which onCreate and getDrawableId both rely on.
     */
    private int[] shapes = {
            R.drawable.shape_0,
            R.drawable.shape_10,
            R.drawable.shape_20,
            R.drawable.shape_30,
            R.drawable.shape_40,
            R.drawable.shape_50,
            R.drawable.shape_60,
            R.drawable.shape_70,
            R.drawable.shape_80,
            R.drawable.shape_90,
            R.drawable.shape,
            R.drawable.shape_white_0,
            R.drawable.shape_white_10,
            R.drawable.shape_white_20,
            R.drawable.shape_white_30,
            R.drawable.shape_white_40,
            R.drawable.shape_white_50,
            R.drawable.shape_white_60,
            R.drawable.shape_white_70,
            R.drawable.shape_white_80,
            R.drawable.shape_white_90,
            R.drawable.shape_white,
            R.drawable.shape_red_0,
            R.drawable.shape_red_10,
            R.drawable.shape_red_20,
            R.drawable.shape_red_30,
            R.drawable.shape_red_40,
            R.drawable.shape_red_50,
            R.drawable.shape_red_60,
            R.drawable.shape_red_70,
            R.drawable.shape_red_80,
            R.drawable.shape_red_90,
            R.drawable.shape_red,
            R.drawable.shape_orange_0,
            R.drawable.shape_orange_10,
            R.drawable.shape_orange_20,
            R.drawable.shape_orange_30,
            R.drawable.shape_orange_40,
            R.drawable.shape_orange_50,
            R.drawable.shape_orange_60,
            R.drawable.shape_orange_70,
            R.drawable.shape_orange_80,
            R.drawable.shape_orange_90,
            R.drawable.shape_orange,
            R.drawable.shape_yellow_0,
            R.drawable.shape_yellow_10,
            R.drawable.shape_yellow_20,
            R.drawable.shape_yellow_30,
            R.drawable.shape_yellow_40,
            R.drawable.shape_yellow_50,
            R.drawable.shape_yellow_60,
            R.drawable.shape_yellow_70,
            R.drawable.shape_yellow_80,
            R.drawable.shape_yellow_90,
            R.drawable.shape_yellow,
            R.drawable.shape_green_0,
            R.drawable.shape_green_10,
            R.drawable.shape_green_20,
            R.drawable.shape_green_30,
            R.drawable.shape_green_40,
            R.drawable.shape_green_50,
            R.drawable.shape_green_60,
            R.drawable.shape_green_70,
            R.drawable.shape_green_80,
            R.drawable.shape_green_90,
            R.drawable.shape_green,
            R.drawable.shape_blue_0,
            R.drawable.shape_blue_10,
            R.drawable.shape_blue_20,
            R.drawable.shape_blue_30,
            R.drawable.shape_blue_40,
            R.drawable.shape_blue_50,
            R.drawable.shape_blue_60,
            R.drawable.shape_blue_70,
            R.drawable.shape_blue_80,
            R.drawable.shape_blue_90,
            R.drawable.shape_blue,
            R.drawable.shape_purple_0,
            R.drawable.shape_purple_10,
            R.drawable.shape_purple_20,
            R.drawable.shape_purple_30,
            R.drawable.shape_purple_40,
            R.drawable.shape_purple_50,
            R.drawable.shape_purple_60,
            R.drawable.shape_purple_70,
            R.drawable.shape_purple_80,
            R.drawable.shape_purple_90,
            R.drawable.shape_purple
    };

    /**
     * Runs on the Timer thread each second: advances tc, stops itself once a non-refocusing timer
     * has reached zero, and still asks the handler to redraw so the final value is shown.
     */
    private class CalcTimerTask extends TimerTask {
        /**
         * Set false by cancel, whether called from run or from onPause.
         */
        private boolean calcIsRun = true;

        @Override
        public void run() {
            tc.calc();

            if (!tc.getRefocus() && tc.isStartpoint())
                cancel();

            Message msg = handler.obtainMessage();
            handler.sendMessage(msg);
        }

        @Override
        public boolean cancel() {
            calcIsRun = false;
            return super.cancel();
        }

        public boolean isRun() {
            return calcIsRun;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);

        // Help menu item
        MenuItem helpMItem = menu.add(R.string.pref_header_help);
        helpMItem.setIcon(R.drawable.ic_help_white_24dp);
        helpMItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Save writes the settings and then falls through to finish, the same exit as cancel.
            case R.id.action_save:
                EdEraser.editWidgetSettings(getApplicationContext(), db, id, widgetShape, textColor, altTextColor);
            case R.id.action_cancel:
                finish();
                break;
            default: // Help menu item
                Toast.makeText(this, R.string.hint_dialog_message, Toast.LENGTH_LONG).show();
        }

        return true;
    }


    @Override
    public void onClick(View view) {
        // Colour choices only set tag and break to the dialog below; every other case returns
        // without opening one.
        switch (view.getId()) {
            case R.id.LinearLayout1:
                tag = WIDGET_COLOR_DIALOG_TAG;
                break;
            case R.id.name:
            case R.id.chronometer:
                tag = TEXT_COLOR_DIALOG_TAG;
                break;
            case R.id.root:
                Toast.makeText(this, R.string.hint_dialog_message, Toast.LENGTH_LONG).show();
                return;
            case R.id.button:
                // Toggles the preview between the before and after states; the button's current
                // text decides which colour the counter switches to.
                Button b = (Button) view;
                boolean overdue = b.getText().toString().equals(getResources().getString(R.string.after));
                b.setText(overdue? getResources().getString(R.string.before): getResources().getString(R.string.after));
                chronTV.setTextColor(overdue? textColor: altTextColor);
                return;
            default:
                return;
        }

        // The dialog is shown under tag, the same value the colour callback below switches on.
        ColorDialogFragment cdf = ColorDialogFragment.newInstance();
        cdf.show(getFragmentManager(), tag);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the position picked in the colour dialog.
        boolean overdue = true;
        switch (tag) {
            case WIDGET_COLOR_DIALOG_TAG:
                // For the background, which selects the colour group and the seek bar keeps the
                // step; which is stored so later seek-bar moves stay in this group.
                widgetShape = getDrawableId((SeekBar) findViewById(R.id.seekBar), which);
                widgetRoot.setBackgroundResource(widgetShape);
                this.which = which;
                break;
            case TEXT_COLOR_DIALOG_TAG:
                // Text colours come from the colors array at the picked position; when an overdue
                // state is possible a second dialog asks for the alternate colour, and the
                // counter's colour waits until then.
                textColor = getResources().getIntArray(R.array.colors)[which];
                ((TextView) findViewById(R.id.name)).setTextColor(textColor);
                if (mayBeOverdue) {
                    tag = ALT_TEXT_COLOR_DIALOG_TAG;
                    
                    ColorDialogFragment cdf = ColorDialogFragment.newInstance();
                    cdf.show(getFragmentManager(), tag);
                }
                else {
                    chronTV.setTextColor(textColor);
                }
                break;
            case ALT_TEXT_COLOR_DIALOG_TAG:
                altTextColor = getResources().getIntArray(R.array.colors)[which];
                // The button text tells whether the preview is in the after state, and so whether
                // the new alternate colour shows now.
                overdue = ((Button) findViewById(R.id.button)).getText().toString().equals(getResources().getString(R.string.after));
                chronTV.setTextColor(overdue? altTextColor: textColor);
        }

        // Closes the dialog once the choice has been applied.
        dialog.cancel();
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The preview updates only when the drag ends, since onProgressChanged is empty.
        alphaTextView.setText(String.valueOf(seekBar.getProgress() * 100 / 10) + "%");
        widgetShape = getDrawableId(seekBar, which);
        widgetRoot.setBackgroundResource(widgetShape);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Maps colour group and seek-bar step to a background: group 3 with progress 5 gives index 38,
     * shape_orange_50. Progress must stay within 0 to 10 to remain inside the group.
     */
    private final int getDrawableId(SeekBar seekBar, int which) {
        int alpha = seekBar.getProgress();
        int i = which * 11 + alpha;
        return shapes[i];
    }
}

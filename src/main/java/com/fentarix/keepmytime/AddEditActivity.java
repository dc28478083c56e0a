package com.fentarix.keepmytime;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Creates or edits one timekeeper and hands its fields back to the caller as result extras.
 */
public class AddEditActivity extends AppCompatActivity
        implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    private EditText name, description;
    private Button date, time;
    private CheckBox alarm, refocus;
    private Spinner format;
    private GregorianCalendar target = new GregorianCalendar();

    /**
     * Request code 0 is read as a creation by MainActivity.onActivityResult.
     */
    static void startCreateTimekeeper(Activity act) {
        act.startActivityForResult(new Intent(act, AddEditActivity.class), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsActivity.setThemeAndContentView(this, R.layout.activity_add_edit);
        name = (EditText) findViewById(R.id.nameEditText);
        description = (EditText) findViewById(R.id.descriptionEditText);
        date = (Button) findViewById(R.id.dateButton);
        time = (Button) findViewById(R.id.timeButton);
        alarm = (CheckBox) findViewById(R.id.alarmCheckBox);
        refocus = (CheckBox) findViewById(R.id.refocusCheckBox);
        format = (Spinner) findViewById(R.id.formatSpinner);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("_id")) {
            name.setText(extras.getString("name"));
            target.setTimeInMillis(extras.getLong("target"));
            alarm.setChecked(extras.getBoolean("alarm"));
            // Arrives inverted: checked means the timekeeper stops at its target.
            refocus.setChecked(extras.getBoolean("refocus"));
            description.setText(extras.getString("description"));
            format.setSelection(extras.getInt("format"));
        } else {
            target.add(Calendar.HOUR_OF_DAY, 1);
            target.set(Calendar.SECOND, 0);
            target.set(Calendar.MILLISECOND, 0);
            refocus.setChecked(true);
        }
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(AddEditActivity.this, AddEditActivity.this, target.get(Calendar.YEAR),
                        target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeDialogFragment.newInstance(target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE))
                        .show(getFragmentManager(), "time dialog");
            }
        });
        showTarget();
    }

    private void showTarget() {
        date.setText(DateFormat.getDateInstance().format(target.getTime()));
        time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(target.getTime()));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        target.set(year, month, dayOfMonth);
        showTarget();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        target.set(Calendar.HOUR_OF_DAY, hourOfDay);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        showTarget();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                Intent data = new Intent();
                data.putExtra("name", name.getText().toString());
                data.putExtra("target", target.getTimeInMillis());
                data.putExtra("alarm", alarm.isChecked());
                // EdEraser stores the flag the other way round from the check box.
                data.putExtra("refocus", !refocus.isChecked());
                data.putExtra("description", description.getText().toString());
                data.putExtra("format", format.getSelectedItemPosition());
                if (getIntent().hasExtra("_id"))
                    data.putExtra("_id", getIntent().getLongExtra("_id", -1));
                else
                    new KMTAnalytics().create(getApplicationContext(), name.getText().toString());
                setResult(RESULT_OK, data);
                finish();
                return true;
            case R.id.action_cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

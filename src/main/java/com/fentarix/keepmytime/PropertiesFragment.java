/*
 * Shows one timekeeper: name, target date and time, alarm and refocus icons, description and a
 * running counter. onCreateView inflates the layout, keeps its views and fills them from the
 * fragment's arguments. setFields writes into those kept views, so it works only after
 * onCreateView. setChronometer redraws the counter from a TimeCalculator with the format string
 * setFields stored.
 */
package com.fentarix.keepmytime;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.GregorianCalendar;

public class PropertiesFragment extends Fragment
{
	private ImageView alarm, refocus;
	private TextView name, time, description;
	private String formatString;
	private TextView chronometerTV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_section_properties, container, false);
		name = (TextView)rootView.findViewById(R.id.nameTextView);
		time = (TextView)rootView.findViewById(R.id.timeTextView);
		alarm = (ImageView)rootView.findViewById(R.id.alarmImageView);
		refocus = (ImageView)rootView.findViewById(R.id.stopImageView);
		description = (TextView)rootView.findViewById(R.id.descriptionTextView);
		chronometerTV = (TextView)rootView.findViewById(R.id.chronometer);
		setFields(getArguments(), getActivity());
		return rootView;
	}

	public void setFields(Bundle args, Activity act)
	{
		// Null arguments leave the views as inflated and formatString null.
		if(args != null)
		{
			name.setText(args.getString("name"));
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(args.getLong("target"));
			time.setText(DateFormat.getDateTimeInstance().format(gc.getTime()));
			SettingsActivity.setDrawable(act, alarm, args.getBoolean("alarm"), true);
			SettingsActivity.setDrawable(act, refocus, args.getBoolean("refocus"), false);
			description.setText(args.getString("description"));
			chronometerTV.setText(Html.fromHtml(args.getString("timer")));
			// Only the overdue case changes the counter's color.
			if(args.getBoolean("overdue"))
				chronometerTV.setTextColor(Color.RED);
			// Stored for setChronometer, which formats every later tick with it.
			formatString = args.getString("format");
		}
	}

	public void setChronometer(TimeCalculator tc)
	{
		// The counter text is HTML, like the "timer" argument.
		chronometerTV.setText(Html.fromHtml(tc.getTime(formatString)));
		if(tc.isOverdue())
			chronometerTV.setTextColor(Color.RED);
	}
}

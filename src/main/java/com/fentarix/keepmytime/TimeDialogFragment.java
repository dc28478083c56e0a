package com.fentarix.keepmytime;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

 /** 
 * Класс генерации диалога часов.
 */
public class TimeDialogFragment extends DialogFragment {
	/** 
	 * Введенное значение часов.
	 */
	public static final String HOUR = "hour";
	
	/** 
	 * Введенное значение минут.
	 */
	public static final String MINUTE = "minute";

	/** 
	 * Статический метод.
	 * @param h значение часов.
	 * @param m значение минут.
	 * @return объект TimeDialogFragment По умолчанию.
	 */
	public static TimeDialogFragment newInstance(int h, int m) {
		TimeDialogFragment tdf = new TimeDialogFragment();
		// Hour and minute go into the arguments so they survive the fragment being recreated.
		Bundle args = new Bundle();
		args.putInt(HOUR, h);
		args.putInt(MINUTE, m);
		tdf.setArguments(args);
		return tdf;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		// The host activity must be AddEditActivity, which receives the chosen time. 24-hour mode
		// follows the system setting.
		return new TimePickerDialog(getActivity(), (AddEditActivity)getActivity(),
				args.getInt(HOUR),
				args.getInt(MINUTE), DateFormat.is24HourFormat(getActivity()));
	}
}

package com.fentarix.keepmytime;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

 /** 
  * Экран настроек.
  */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity { 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before any content view, so the
		// preference views are inflated with the chosen style.
		setTheme(this);
		super.onCreate(savedInstanceState);

		// Large and extra-large screens keep the default two-pane layout and show no ad.
		if (!isXLargeTablet(this)) {
			setContentView(R.layout.activity_pref);
			AdLoader.loadAd((AdView) findViewById(R.id.adView),this);
		}
	}

	@Override
	protected void onPostCreate (Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so on smaller screens the layout with the ad is already set when
		// the preferences are added.
		setupSimplePreferencesScreen();
	}

	/** 
	 * Вспомогательный метод подготовки экрана настроек в простом режиме.
	 */
	private void setupSimplePreferencesScreen(){
		// In multi-pane mode each fragment builds its own screen instead.
		if (!isSimplePreferences(this)) {
			return;
		}

		// Order matters: each category is added to the screen just before its XML is loaded, so
		// the preferences that follow appear under that header.
		addPreferencesFromResource(R.xml.pref_general);

		PreferenceCategory fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_alarms);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_alarm);

		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_interface);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_interface);

		fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_help);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_help);
		
		// Each key must exist in one of the XML files loaded above, because the found preference
		// is dereferenced at once.
		bindPreferenceSummaryToValue(findPreference("default_name"));
		bindPreferenceSummaryToValue(findPreference("date_time_format"));
		bindPreferenceSummaryToValue(findPreference("alarm_ringtone"));
		bindPreferenceSummaryToValue(findPreference("theme"));
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		// Two panes are used only when the screen is large enough and simple mode does not apply.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/** 
	 * Проверка оборудования на принадлежность к XLarge + определение размеров
	 * @param context точка вызова
	 * @return true - XLarge device, false - нет
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the size bits only, so this is true for both large and extra-large screens.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** 
	 * Используем простые настройки? (устройство до 3.0 или маленькое)
	 * @param context точка вызова
	 * @return   true - простые, false - расширенные
	 */
	private static boolean isSimplePreferences(Context context) {
		// Simple mode applies when forced, on versions before Honeycomb (no preference headers or
		// fragments), or on screens below large.
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	/** 
	 * {@inheritDoc}
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		// Headers are loaded only in multi-pane mode. In simple mode the list stays empty and the
		// combined screen built in onPostCreate is shown instead.
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/** 
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
			new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(final Preference preference, Object value) {
			// value must be non-null. The initial call passes "" for a missing key.
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				@SuppressWarnings("null")
				final ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue gives -1 for a value not among the entry values, which clears
				// the summary.
				final int index = listPreference.findIndexOfValue(stringValue);
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof RingtonePreference) {
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue)) {
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary(R.string.pref_ringtone_silent);
				} else {
					final Ringtone ringtone = 
							RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
					if (ringtone == null) {
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);
					} else {
						// Set the summary to reflect the new ringtone display
						// name.
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be stored.
			return true;
		}
	};

	/** 
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(final Preference preference) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		// Calls the listener once with the stored value, so the summary is filled when the screen
		// opens and not only after a change. A missing key reads as "". Only string-valued
		// preferences can be bound this way, since getString is used.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	/** 
	 * Устанавливает тему.
	 * @param act точка вызова
	 * @return stile предпочтения
	 */
	public static String setTheme(Activity act){
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);
		// A missing setting defaults to "tint". An unrecognised value leaves the activity's
		// current theme unchanged but is still returned.
		final String style = preferences.getString("theme", "tint");
		switch (style) {
		case "dark":
			act.setTheme(R.style.AppBaseTheme);
			break;

		case "light":
			act.setTheme(R.style.LightThemeSelector);
			break;

		case "glass":
			act.setTheme(R.style.GlassThemeSelector);
			break;

		case "tint":
			act.setTheme(R.style.TintGlassThemeSelector);
			break;

		default:
			break;
		}
		return style;
	}
	
	/** 
	 * Устанавливает тему и контент.
	 * @param act точка вызова и её главный графический интерфейс
	 * @return stile предпочтения
	 */
	public static String setThemeAndContentView(Activity act, int MainLayout){
		// The theme must be set before setContentView so the layout is inflated with it.
		String Style = setTheme(act);
		act.setContentView(MainLayout);
		return Style;
	}

	
	/** 
	 * Cоздает и заполняет список timeCalcList данными из курсора.
	 * @param context точка вызова
	 * @param timeCalcList	{@link ArrayList<TimeCalculator>} список для заполнения.
	 * @param cursor {@link Cursor} с данными.
	 * @param currentDT {@link GregorianCalendar} Текущие время и дата.
	 */
	public static void fillCalcList(Context context, ArrayList<TimeCalculator> timeCalcList, Cursor cursor, GregorianCalendar currentDT) {	
		// Reads the preferences once per fill. This also sets the static zero-display flag shared
		// by every TimeCalculator.
		String[] FORMAT_STRS = getFormatsSetPrefs(context);

		while (cursor.moveToNext()) {
			// Column order is a contract with the query: 0 id, 1 name, 2 target in milliseconds, 3
			// alarm flag, 4 refocus flag, 5 description, 6 format index, 7 before flag. Integer
			// flags count as true when nonzero.
			addItem(timeCalcList, FORMAT_STRS, currentDT, 
					cursor.getInt(0), cursor.getString(1), cursor.getLong(2), (cursor.getInt(3) != 0), (cursor.getInt(4) !=0), 
					cursor.getString(5), cursor.getInt(6), (cursor.getInt(7) != 0));
		}
	}

	/** 
	 * Вспомогательный метод fillCalcList. Считывает предпочтения.
	 * @param context точка вызова
	 * @return заформатированный набор форматов
	 */
	private static String[] getFormatsSetPrefs(Context context) {
		String[] FORMAT_STRS_LOCAL;

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("show_units0", true)) {
			FORMAT_STRS_LOCAL = context.getResources().getStringArray(R.array.full_format_strings);
		} else {
			FORMAT_STRS_LOCAL = context.getResources().getStringArray(R.array.format_strings);
		}

		TimeCalculator.setShowZero(preferences.getBoolean("show_elder_zeros", false));
		return FORMAT_STRS_LOCAL;
	}

	/** 
	 * Вспомогательный метод  формирования и добавления объекта в список.
	 * @param timeCalcList {@link ArrayList} список объектов.
	 * @param FORMAT_STRS {@link String[]} список форматов.
	 * @param currentDT {@link GregorianCalendar} Текущие время и дата.
	 * @param id {@link long} внутренний идентификатор.
	 * @param name {@link String} имя.
	 * @param target {@link long} Целевые время и дата в миллисекундах.
	 * @param displayAlarm {@link boolean} Отображение будильника.
	 * @param refocus {@link boolean} Рефокусировка таймера.
	 * @param description {@link String} описание.
	 * @param fId {@link int} формат.
	 * @param before {@link boolean} сколько было назад.
	 */
	public static void addItem(ArrayList<TimeCalculator> timeCalcList, String[] FORMAT_STRS, GregorianCalendar currentDT,
			long id, String name, long target, boolean displayAlarm, boolean refocus, String description, int fId, boolean before) {
		timeCalcList.add(getItem(FORMAT_STRS, currentDT, id, name, target, displayAlarm, refocus, description, fId, before));
	}

	/** 
	 * Создает объект расчета времени по индексу формата.
	 * @param FORMAT_STRS {@link String[]} список форматов.
	 * @param currentDT {@link GregorianCalendar} Текущие время и дата.
	 * @param id {@link long} внутренний идентификатор.
	 * @param name {@link String} имя.
	 * @param target {@link long} Целевые время и дата в миллисекундах.
	 * @param displayAlarm {@link boolean} Отображение будильника.
	 * @param refocus {@link boolean} Рефокусировка таймера.
	 * @param description {@link String} описание.
	 * @param fId {@link int} формат.
	 * @param before {@link boolean} сколько было назад.
	 */
	public static TimeCalculator getItem(String[] FORMAT_STRS, GregorianCalendar currentDT,
			long id, String name, long target, boolean displayAlarm, boolean refocus, String description, int fId, boolean before) {
		TimeCalculator retItem;
	
		// fId indexes FORMAT_STRS, so the array must hold at least 11 entries for cases 0 to 10.
		switch (fId){
		case 0:	
			retItem = new YYYYMMddhhmmss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId], fId, before);
			break;
		case 1:
			retItem = new MMddhhmmss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId], before);
			break;
		case 2:
			retItem = new YYYYddhhmmss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId], fId, before);
			break;
		case 3:
			retItem = new YYYYMMwwddhhmmss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId], before);
			break;
		case 4:
			retItem = new YYYYwwddhhmmss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId], before);
			break;
		case 5:
			retItem = new MMwwddhhmmss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId],  before);
			break;
		case 6:
			retItem = new WWddhhmmss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId],  before);
			break;
		case 7:
			retItem = new DDhhmmss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId],  before);
			break;
		case 8:
			retItem = new HHmmss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId], before);
			break;
		case 9:
			retItem = new MMss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId], before);
			break;
		case 10:
			retItem = new SS(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[fId], fId, before);
			break;
		// Any other index, negative ones included, falls back to format 0 and records 0 as the
		// format index instead of the stored value.
		default:
			retItem = new YYYYMMddhhmmss(currentDT, id, name, target, displayAlarm, refocus, description,
					FORMAT_STRS[0], 0, before);
			break;
		}
		return retItem;
	}

	/** 
	 * Перезапускает сервис.
	 */
	@Override
	protected void onStop() {
		// Restarts the service on every stop, whether or not a setting changed.
		TimekeeperService.restartService(this);
		super.onStop();
	}

	/** 
	 * Устанавливает диаграмму.
	 * @param act {@link Activity} точка вызова.
	 * @param iv {@link ImageView} для отрисовки.
	 * @param condition {@link boolean} состояние диаграммы.
	 * @param alarm {@link boolean} тип диаграммы.
	 */
	public static void setDrawable(Activity act, ImageView iv, boolean condition, boolean alarm){
		// Attribute order matters: index 0 is used when condition is true, index 1 otherwise. The
		// id defaults to 0 when the theme lacks the attribute. It is read before recycle, and the
		// array must not be used after that.
		TypedArray a = act.getTheme().obtainStyledAttributes(alarm ? new int[]{R.attr.alarm_on, R.attr.alarm_off} : new int[]{R.attr.stop,R.attr.infinity});
		int id = a.getResourceId(condition ? 0 : 1, 0); 
		a.recycle();
		iv.setImageResource(id);
	}

	/** 
	 * Формат 24 часа.
	 * @param context точка вызова
	 * @return true - 24 часа, false - 12 часов
	 */
	public static boolean is24HourFormat(Context context) {
		return DateFormat.is24HourFormat(context);
	}

	/** 
	 * Проверка допустимости фрагмента настроек.
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these four nested fragments may be opened from a header. The strings must match the
		// class names below exactly, so renaming a fragment or the package means updating them
		// here too.
		return fragmentName.equals("com.fentarix.keepmytime.SettingsActivity$GeneralPreferenceFragment")
				|| fragmentName.equals("com.fentarix.keepmytime.SettingsActivity$AlarmPreferenceFragment")
				|| fragmentName.equals("com.fentarix.keepmytime.SettingsActivity$InterfacePreferenceFragment")
				|| fragmentName.equals("com.fentarix.keepmytime.SettingsActivity$HelpPreferenceFragment");
	}

	/** 
	 * Обработчик, помощь.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class HelpPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_help);
		}
	}

	/** 
	 * Обработчик настроек интерфейса.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class InterfacePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_interface);

			bindPreferenceSummaryToValue(findPreference("theme"));
		}
	}

	/** 
	 * Обработчик будильника.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AlarmPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_alarm);

			bindPreferenceSummaryToValue(findPreference("alarm_ringtone"));
		}
	}

	/** 
	 * Обработчик основных настроек.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);

			bindPreferenceSummaryToValue(findPreference("default_name"));
			bindPreferenceSummaryToValue(findPreference("date_time_format"));
		}
	}

	/** 
	 * Константа принудительного включения ретро-режима
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = false;
}

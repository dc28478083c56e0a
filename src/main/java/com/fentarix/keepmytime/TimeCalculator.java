package com.fentarix.keepmytime;

import android.annotation.SuppressLint;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**   
 * Класс расчета времени для остальных классов расчета времени. 
 * Расчитывает самый общий случай и дополняет его новыми условиями.
 */
@SuppressLint("UseSparseArrays")
public abstract class TimeCalculator extends HashMap<String,String> implements TimeCalculatorInterface {

	/**
	 * Static, so it is shared by all instances. It is set from the preferences each time the list
	 * is filled.
	 */
	private static boolean showZero;
	private final long id;
	private final String formatString;
	protected GregorianCalendar target;
	private boolean displayAlarm;
	private boolean refocus;
	private String descriptionString;
	private final int formatIndex;
	private boolean before; //сколько было назад

	/** 
	 * Конструктор класса.
	 * @param currentDT текущее время
	 * @param id внутренний id
	 * @param name имя
	 * @param target целевое время
	 * @param alarm будильник
	 * @param refocus перефокусировка по окончанию
	 * @param description описание
	 * @param fstr строка формата
	 * @param fId id формата
	 * @param before помним сколько назад
	 */
	public TimeCalculator(GregorianCalendar currentDT, long id, String name, long target, boolean alarm, boolean refocus, String description, String fstr, int fId, boolean before) {
		this.id = id;
		formatString = fstr;
		super.put(NAME, name);
		this.target = new GregorianCalendar();
		this.target.setTimeInMillis(target);
		displayAlarm = alarm;
		this.refocus = refocus;
		descriptionString = description;
		formatIndex = fId;
		this.before = before;
	}

	/** 
	 * Получение id.
	 * @return id
	 */
	public long getId() {
		return id;
	}

	/** 
	 * Получение строки формата.
	 * @return строка формата
	 */
	protected String getFormatString() {
		return formatString;
	}
	
	/** 
	 * Получение id формата.
	 * @return id формата
	 */
	public int getFormatIndex() {
		return formatIndex;
	}

	/**
	 * Получение статуса о включении будильника.
	 * @return true, если надо включить будильник
	 */
	public boolean getAlarmAboutNull() {
		return displayAlarm;
	}
	
	/** 
	 * Перефокусировка по окончанию.
	 * @return true - да
	 */
	public boolean getRefocus() {
		return refocus;
	}
	
	/** 
	 * Получение целевого времени.
	 * @return целевое время в миллисекундах
	 */
	public long getTarget() {
		return target.getTimeInMillis();
	}
	
	/** 
	 * Получение описания.
	 * @return описание
	 */
	public String getDescription() {
		return descriptionString;
	}
	
	/**
	 * Округление текущего времени до целых секунд.
	 * @return GregorianCalendar
	 */
	public static GregorianCalendar getRoundCurrent() {
		GregorianCalendar currentDT = new GregorianCalendar();
		// Rounds half up to whole seconds: .499 stays in the same second, .500 moves to the next.
		// This assumes a non-negative time, since the remainder is negative before 1970.
		long min = currentDT.getTimeInMillis()%1000;
		currentDT.setTimeInMillis(min < 500 ? currentDT.getTimeInMillis() - min : (currentDT.getTimeInMillis() - min + 1000L));
		return currentDT;
	}
	
	/** 
	 * Получение отформатированной даты.
	 * @return отформатированная дата
	 */
	public String getFormatTime(){
		String retStr = getTime();
		// Leading zeros are stripped only when showZero is false.
		retStr = showZero ? retStr : TimeString.getTimeString(retStr);
		return retStr;
	}
	
	/** 
	 * Задание значения, отображать нули или нет.
	 * @param showZero задание поведения
	 */
	public static void setShowZero(boolean showZero){
		TimeCalculator.showZero = showZero;
	}

	/**
	 * Текущее время больше времени окончания.
	 * @return true, если текущее время больше времени окончания.
	 */
	public boolean isOverdue() {
		// Overdue requires both flags and a target strictly earlier than the current time rounded
		// to the second.
		return refocus && before && target.before(getRoundCurrent());
	}

	/**
	 * Таймер может быть просроченным, но еще неизвестно(для оптимизации).
	 * @return true, если таймер может быть просроченным.
	 */
	public boolean mayBeOverdue() {
		// Checks the same flags without reading the clock. isOverdue can be true only when this
		// is.
		return refocus && before;
	}
	
	/**
	 * Запоминание, сколько было назад.
	 * @return значение признака before
	 */
	public boolean getBefore() {
		return before;
	}

	/**
	 * Получение строкового представления времени.
	 * @return строка с представлением времени согласно принятому формату.
	 */
	@Override
	public String getTime() {
		return getTime(getFormatString());
	}
	
	/** 
	 * Класс форматированного вывода строки после таймера.
	 */
	private static class TimeString {
		/**
		 * Начальное количество символов перед первой цифрой
		 */
		private static final int START_SYMBOLS_COUNT = 0;
		/**
		 * Форматированная строка с нулем в теге <small></small>
		 */
		private static final String ZERO_STR = "<small>%d</small>";
		/**
		 * Открывающий тег <small>
		 */
		private static final String SMALL_OPEN = "<small>";
		/**
		 * Закрывающий тег </small>
		 */
		private static final String SMALL_CLOSE = "</small>";
				
		/**
		 * Получение позиции первого тега small перед цифровым знаком
		 * @param startStr исходная строка
		 * @param startSymbolsCount позиция, от которой ищется тег назад
		 * @return индекс, с которого начинается открывающий тег <small>
		 */
		private static int getStartSmallTagIndex(String startStr, int startSymbolsCount) {
			int oSti = startStr.lastIndexOf(SMALL_OPEN, startSymbolsCount);
			int cSti = startStr.lastIndexOf(SMALL_CLOSE, startSymbolsCount);
			// Returns -1 when no <small> precedes the position or the last one is already closed.
			// Both searches look at or before the position.
			return (oSti <= cSti) ? -1 : oSti;
		}

		/**
		 * Постобработчик строкового представления времени. Избавление от лишних
		 * нулей перед числами, формирование адекватного тега small в этом случае.
		 * @param fstr - исходная строка
		 * @return исходную строку с обработанными тегами
		 */
		public static String getTimeString(String fstr) {
			String retStr;
			
			// Поиск первой цифры отличной от нуля
			Matcher mat = Pattern.compile(String.format(Locale.getDefault(), "[%d-%d]", 1, 9))
					.matcher(fstr);
			if (!mat.find()) {
				// With no nonzero digit, the whole string is replaced by "<small>0</small>", so
				// separators and labels are dropped too.
				retStr = String.format(Locale.getDefault(), ZERO_STR, START_SYMBOLS_COUNT);
			} else {
				// Индекс первой значащей цифры
				int smallIndex = mat.start();
				// Позиция первого тега <small> перед цифрой
				int ssi = getStartSmallTagIndex(fstr, smallIndex);

				// Example: in "<small>00:</small>12" the tag before the digit is already closed,
				// so everything before index 18 is cut, giving "12".
				if (ssi == -1) {
					// нет первых нулей-нет тэга
					// отсечение начальных нулей и тегов
					retStr = new StringBuffer(fstr).delete(0, smallIndex).toString();
				} else {
					// вырезание первых цифр 0 и </small>
					StringBuffer sBufer = new StringBuffer(fstr);
					// Example: "0:<small>01</small>" has its first nonzero digit at 10 and the
					// open tag at 2. The first delete removes the "0" inside the tag, the second
					// cuts "0:", giving "<small>1</small>".
					sBufer.delete(ssi + SMALL_OPEN.length(), smallIndex);
					// отсечение начальных 0 и <small>
					sBufer.delete(START_SYMBOLS_COUNT, ssi);
					retStr = sBufer.toString();
				}
			}
			return retStr;
		}
	}
}

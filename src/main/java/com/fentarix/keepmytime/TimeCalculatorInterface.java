package com.fentarix.keepmytime;

 /** 
 * Интерфейс класса расчета времени. 
 * Расчитывает общий случай и дополняет его новыми условиями.
 */
public interface TimeCalculatorInterface {
	/** 
	 * Метод вычисления времени.
	 */
	public boolean calc();

	/** 
	 * Имя поля параметра.
	 */
	public static final String NAME="name";
	
	/** 
	 * Имя поля целевой даты и времени. 
	 */
	public static final String TARGET="target";
	
	/** 
	 * Имя поля отображения времени. 
	 */
	public static final String TIMER="timer";
	
	/** 
	 * Имя поля будильника. 
	 */
	public static final String ALARM="alarm";
	
	/** 
	 * Имя поля формата времени.
	 */
	public static final String FORMAT="format";
	
	/** 
	 * Имя поля описания.
	 */
	public static final String DESCRIPTION="description";
	
	/** 
	 * Имя поля рефокусировки.
	 */
	public static final String REFOCUS="refocus";

	/** 
	 * Имя поля просроченности времени.
	 */
	public static final String OVERDUE="overdue";
	
	/**
	 * Получение строкового представления времени.
	 * @return строка с представлением времени
	 */
	public String getTime();
	
	/**
	 * Получение строкового представления времени по строке формата. 
	 * @param fstr - строка формата
	 * @return строка с представлением времени
	 */
	public String getTime(String fstr);
	
	/**
	* Проверка начальной точки отсчёта.
	* @return true, если начальная точка
	*/
	public boolean isStartpoint();
}

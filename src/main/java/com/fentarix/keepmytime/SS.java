/*
 * A TimeCalculator that counts whole seconds between the rounded current time and the target and
 * prints the count with its format string. A target already passed with refocus off starts at 0.
 * calc keeps recomputing only while refocus is on or the count is not 0, and reports whether it
 * did.
 */
package com.fentarix.keepmytime;

import java.util.GregorianCalendar;

public class SS extends TimeCalculator
{
	protected long seconds;

	public SS(GregorianCalendar curDT, long id, String name, long target, boolean setAlarm, boolean refocus, String description, String fStr, int fId, boolean before)
	{
		super(curDT, id, name, target, setAlarm, refocus, description, fStr, fId, before);
		seconds = 0;
		if(refocus || curDT.before(this.target))
			seconds = Math.abs((curDT.getTimeInMillis() - getTarget()) / 1000);
		super.put(TIMER, getFormatTime());
	}

	@Override
	public boolean calc()
	{
		boolean result = false;
		// Returning false when nothing was recomputed lets CalcTimerTask stop once every entry
		// returns false.
		if(getRefocus() || isStartpoint() == false)
		{
			GregorianCalendar curDT = getRoundCurrent();
			seconds = Math.abs((curDT.getTimeInMillis() - getTarget()) / 1000);
			super.put(TIMER, getFormatTime());
			result = true;
		}
		return result;
	}

	@Override
	public String getTime(String fString)
	{
		// seconds is the only argument passed to fString.
		return String.format(fString, seconds);
	}

	@Override
	public boolean isStartpoint()
	{
		return seconds == 0;
	}
}

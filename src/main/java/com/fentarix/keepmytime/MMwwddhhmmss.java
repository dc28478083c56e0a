/*
 * Formats the inherited calendar items as months, weeks, days, hours, minutes and seconds. Years
 * are folded into months, and the day item is split into whole weeks plus the days that remain.
 */
package com.fentarix.keepmytime;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Elapsed time broken into months, weeks, days, hours, minutes, and seconds.
 */
public class MMwwddhhmmss extends YYYYMMddhhmmss {

    public MMwwddhhmmss(GregorianCalendar curDT, long _id, String name, long target, boolean alarm,
                 boolean refocus, String description, String formatStr, boolean before) {
        super(curDT, _id, name, target, alarm, refocus, description, formatStr, 5,
                before);
    }

    @Override
    public String getTime(String formatString) {
        // With YEAR = 0, MONTH = 5 and DATE = 17 the first three arguments are 5 months, 17 / 7 =
        // 2 weeks and 17 % 7 = 3 days.
        return String.format(formatString,
                items.get(Calendar.YEAR) * 12
                        + items.get(Calendar.MONTH),
                items.get(Calendar.DATE) / 7,
                items.get(Calendar.DATE) % 7,
                items.get(Calendar.HOUR_OF_DAY),
                items.get(Calendar.MINUTE),
                items.get(Calendar.SECOND));
    }

}

/*
 * Formats the inherited calendar items as months, days, hours, minutes and seconds. Whole years
 * are folded into months, so the output never shows a separate year count.
 */
package com.fentarix.keepmytime;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Elapsed time broken into months, days, hours, minutes, and seconds.
 */
public class MMddhhmmss extends YYYYMMddhhmmss {

    public MMddhhmmss(GregorianCalendar curDT, long _id, String name, long target, boolean alarm,
               boolean refocus, String description, String formatStr, boolean before) {
        super(curDT, _id, name, target, alarm, refocus, description, formatStr, 1, before);
    }

    @Override
    public String getTime(String formatString) {
        // Years are turned into months: with YEAR = 1 and MONTH = 2 the first argument is 1 * 12 +
        // 2 = 14.
        return String.format(formatString,
                items.get(Calendar.YEAR) * 12
                        + items.get(Calendar.MONTH),
                items.get(Calendar.DATE),
                items.get(Calendar.HOUR_OF_DAY),
                items.get(Calendar.MINUTE),
                items.get(Calendar.SECOND));
    }

}

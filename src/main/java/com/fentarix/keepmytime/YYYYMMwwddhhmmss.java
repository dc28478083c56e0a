/*
 * Shows the same counter as YYYYMMddhhmmss with the day count split into weeks and remaining days,
 * passing format id 3 to the parent.
 */
package com.fentarix.keepmytime;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class YYYYMMwwddhhmmss extends YYYYMMddhhmmss {

    public YYYYMMwwddhhmmss(GregorianCalendar curDT, long id, String name, long dateTime, boolean setAlarm, boolean refocus, String description, String fStr, boolean before) {
        super(curDT, id, name, dateTime, setAlarm, refocus, description, fStr, 3, before);
    }

    @Override
    public String getTime(String fString) {
        // Days divide by 7 (SATURDAY − SUNDAY + 1): 17 days print as 2 weeks and 3 days, giving
        // seven values.
        return String.format(
                getFormatString(fString),
                items.get(Calendar.YEAR),
                items.get(Calendar.MONTH),
                items.get(Calendar.DAY_OF_MONTH) / (Calendar.SATURDAY - Calendar.SUNDAY + 1),
                items.get(Calendar.DAY_OF_MONTH) % (Calendar.SATURDAY - Calendar.SUNDAY + 1),
                items.get(Calendar.HOUR_OF_DAY),
                items.get(Calendar.MINUTE),
                items.get(Calendar.SECOND)
        );
    }

}

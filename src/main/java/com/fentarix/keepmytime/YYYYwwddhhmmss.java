/*
 * Shows the same year and day count as its parent but splits the days into weeks and leftover
 * days, passing format id 4 to the parent.
 */
package com.fentarix.keepmytime;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class YYYYwwddhhmmss extends YYYYddhhmmss {

    public YYYYwwddhhmmss(GregorianCalendar curDT, long id, String name, long datetime, boolean setAlarm, boolean refocus, String description, String fStr, boolean before) {
        super(curDT, id, name, datetime, setAlarm, refocus, description, fStr, 4, before);
    }

    @Override
    public String getTime(String fString) {
        return String.format(getFormatString(fString)
                , items.get(Calendar.YEAR)
                , items.get(Calendar.DAY_OF_YEAR)/7
                , items.get(Calendar.DAY_OF_YEAR)%7
                , items.get(Calendar.HOUR_OF_DAY)
                , items.get(Calendar.MINUTE)
                , items.get(Calendar.SECOND));
    }

}

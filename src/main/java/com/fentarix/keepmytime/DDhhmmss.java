package com.fentarix.keepmytime;

import java.util.GregorianCalendar;

/**
 * Elapsed time as total days, hours, minutes and seconds.
 */
public class DDhhmmss extends SS {

    public DDhhmmss(GregorianCalendar curDT, long _id, String name, long target, boolean alarm,
             boolean refocus, String description, String formatStr, boolean before) {
        super(curDT, _id, name, target, alarm, refocus, description, formatStr, 7, before);
    }

    @Override
    public String getTime(String formatString) {
        // Days are not wrapped into weeks. For example, 90061 seconds gives (1, 1, 1, 1).
        return String.format(formatString,
                seconds / 86400L,
                (seconds % 86400L) / 3600L,
                (seconds % 3600L) / 60L,
                seconds % 60L);
    }

}

/*
 * Formats the inherited running count of seconds as total hours, minutes and seconds, so hours
 * keep counting past 24 and never roll into days.
 */
package com.fentarix.keepmytime;

import java.util.GregorianCalendar;

/**
 * Elapsed time as total hours, minutes and seconds.
 */
public class HHmmss extends SS {

    public HHmmss(GregorianCalendar curDT, long _id, String name, long target, boolean alarm,
           boolean refocus, String description, String formatStr, boolean before) {
        super(curDT, _id, name, target, alarm, refocus, description, formatStr, 8, before);
    }

    @Override
    public String getTime(String formatString) {
        // With seconds = 90061 the arguments are 25, 1 and 1: 90061 / 3600 gives 25, and the
        // remaining 61 seconds split into 1 minute and 1 second.
        return String.format(formatString,
                seconds / 3600L,
                (seconds % 3600L) / 60L,
                seconds % 60L);
    }

}

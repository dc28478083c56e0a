/*
 * Formats the inherited running count of seconds as total minutes and seconds, so minutes keep
 * counting past 60.
 */
package com.fentarix.keepmytime;

import java.util.GregorianCalendar;

/**
 * Elapsed time as total minutes and seconds.
 */
public class MMss extends SS {

    public MMss(GregorianCalendar curDT, long _id, String name, long target, boolean alarm,
         boolean refocus, String description, String formatStr, boolean before) {
        super(curDT, _id, name, target, alarm, refocus, description, formatStr, 9, before);
    }

    @Override
    public String getTime(String formatString) {
        // With seconds = 3725 the arguments are 62 and 5, because 3725 / 60 gives 62 with 5 left
        // over.
        return String.format(formatString,
                seconds / 60L,
                seconds % 60L);
    }

}

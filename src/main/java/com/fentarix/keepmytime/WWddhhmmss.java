/*
 * Formats the seconds count inherited from SS as weeks, days, hours, minutes and seconds under
 * format code 6.
 */
package com.fentarix.keepmytime;

import java.util.GregorianCalendar;

public class WWddhhmmss extends SS {
    private final static int FORMAT = 6;

    public WWddhhmmss(GregorianCalendar curDT, long id, String name, long target,
                      boolean alarm, boolean refocus, String description, String fStr, boolean before) {
        super(curDT, id, name, target, alarm, refocus, description, fStr, FORMAT, before);
    }

    @Override
    public String getTime(String fString) {
        // E.g. 700000 seconds gives 1 week, 1 day, 2 hours, 26 minutes and 40 seconds.
        return String.format(fString, seconds / (7 * 24 * 3600), ((seconds % (7 * 24 * 3600))/(24 * 3600)),
                ((seconds % (24 * 3600)) / 3600), ((seconds % 3600) / 60), seconds %60);
    }
}

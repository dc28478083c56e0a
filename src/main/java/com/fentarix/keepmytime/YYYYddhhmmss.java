/*
 * Counts the time between a current date and a target as years, day of year, hours, minutes and
 * seconds, building on the month-based counter it extends. The constructor flags a leap-day
 * target. initDC installs DerDaysCalc, keyed on DAY_OF_YEAR. fillItems zeroes the five counted
 * fields, and calcItem sends the day field to calcDayOfYearDiff. getTime prints the five fields in
 * that order. The inner calculator shares the parent's items, target, currentDate and direction
 * state.
 */
package com.fentarix.keepmytime;

import android.util.Pair;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class YYYYddhhmmss extends YYYYMMddhhmmss {

    private boolean targetIs2902;

    public YYYYddhhmmss(GregorianCalendar curDT, long id, String name, long datetime, boolean setAlarm, boolean refocus, String description, String fStr, int fId, boolean before) {
        super(curDT, id, name, datetime, setAlarm, refocus, description, fStr, fId, before);
        // True only when the target is day 60 of a leap year, which is 29 February.
        targetIs2902 = target.isLeapYear(target.get(Calendar.YEAR)) && (target.get(Calendar.DAY_OF_YEAR) == 60);

    }


    protected void initDC() {
        dc = new DerDaysCalc();
    }

    protected class DerDaysCalc extends YYYYMMddhhmmss.DaysCalc{



        public DerDaysCalc() {
            super(Calendar.DAY_OF_YEAR);
        }

        @Override
        public boolean midnightShift(){
            // For a leap-day target seen in a common year, at exactly midnight on day 60 (1
            // March), the day count jumps to 365 going forward or to 0 going back, and the year
            // moves by inc.
            boolean ok = false;

            if (targetIs2902
                    && !(currentDate.isLeapYear(currentDate.get(Calendar.YEAR)))
                    && (currentDate.get(Calendar.DAY_OF_YEAR) == 60)
                    && currentDate.get(Calendar.HOUR_OF_DAY) == 0
                    && currentDate.get(Calendar.MINUTE) == 0
                    && currentDate.get(Calendar.SECOND) == 0
                    ) {

                items.put(Calendar.DAY_OF_YEAR, toFuture ? 365 : 0);
                items.put(Calendar.YEAR, items.get(Calendar.YEAR) + inc);
                ok = true;

            }

            return ok;
        }

        @Override
        protected int getStartDays() {
            // days remaining to the same date next year, excluding the current day
            int dStart = 0;
            if (toFuture) {
                if (targetIs2902) {
                    dStart = 365;
                } else {
                    int currentDayOfYear = currentDate.get(Calendar.DAY_OF_YEAR);
                    int daysInCurYear = currentDate.getActualMaximum(Calendar.DAY_OF_YEAR);
                    // Rolling moves currentDate itself one year on, and its day of year can change
                    // by one across a leap year. Example: day 100 of a 365-day year rolled into a
                    // leap year gives 101, so dStart = 101 + 365 - 100 - 1 = 365.
                    currentDate.roll(Calendar.YEAR, true);
                    dStart = currentDate.get(Calendar.DAY_OF_YEAR) + daysInCurYear - currentDayOfYear - 1;
                }
            }

            return dStart;
        }

        @Override
        protected boolean shift() {
            return currentDate.get(Calendar.MONTH) == target.get(Calendar.MONTH) && currentDay == targetDay;
        }

        @Override
        public Pair<Integer, Integer> calc(int days, int seconds) {

            if(dc.shift()) {
                int dStart = dc.getStartDays();

                int years = items.get(Calendar.YEAR) + inc;

                // A year count that would reach -1 means the target has passed, so the count flips
                // to the future, refocuses, and restarts at zero years and one second.
                if (years == -1) {
                    toFuture = false;
                    refocus();
                    years = 0;
                    seconds = 1;
                    dStart = 0;
                }
                items.put(Calendar.YEAR,years);

                days = dStart;

            }
            return Pair.create(days, seconds);
        }
    }

    @Override
    protected void fillItems() {
        int[] indexes = new int[]{
                Calendar.YEAR,
                Calendar.DAY_OF_YEAR,
                Calendar.HOUR_OF_DAY,
                Calendar.MINUTE,
                Calendar.SECOND,
        };
        for(int id : indexes) items.put(id, 0);
    }

    public String getTime(String fString) {
        return String.format(getFormatString(fString)
                , items.get(Calendar.YEAR)
                , items.get(Calendar.DAY_OF_YEAR)
                , items.get(Calendar.HOUR_OF_DAY)
                , items.get(Calendar.MINUTE)
                , items.get(Calendar.SECOND));
    }

    private void calcDayOfYearDiff(GregorianCalendar datetimeY, GregorianCalendar datetimeX){

        int startValue = items.get(Calendar.DAY_OF_YEAR);
        int Y = datetimeY.get(Calendar.DAY_OF_YEAR);
        int X = datetimeX.get(Calendar.DAY_OF_YEAR);
        int maxY = datetimeY.getActualMaximum(Calendar.DAY_OF_YEAR);
        int maxX = datetimeX.getActualMaximum(Calendar.DAY_OF_YEAR);

        int days;

        if(maxY == maxX) {
            days = startValue + Y - X;
        } else {
            // years differ in length: correct by the leap day once past day 59
            int k =  maxX - maxY;
            // k is +1 when X's year is the longer one and -1 otherwise, and f is the day from the
            // shorter year. Example: Y = 100 in a common year and X = 100 in a leap year give k =
            // 1 and days = startValue + 1.
            int f = k > 0 ? Y : X;
            if(f > 59) days = startValue + Y - X + k;
            else{
                days = startValue + Y - X;
            }
        }

        // A negative result borrows a year. With startValue 0, Y = 10, X = 20 and maxX = 365, the
        // day item becomes 355 and the year item -1.
        if(days < 0) {
            items.put(Calendar.DAY_OF_YEAR, startValue + Y + maxX - X);
            items.put(Calendar.YEAR, -1);
        }
        else items.put(Calendar.DAY_OF_YEAR, days);
    }

    protected void calcItem(GregorianCalendar datetimeA, GregorianCalendar datetimeB, int what){

        if(what == Calendar.DAY_OF_YEAR) calcDayOfYearDiff(datetimeA,datetimeB);
        else super.calcItem(datetimeA,datetimeB,what);

    }

}

/*
 * Counts the calendar difference between now and a target moment as years, months, days, hours,
 * minutes and seconds, held in items keyed by Calendar field constants. The constructor computes
 * the starting difference with borrowing, then each calc call advances it by one second like an
 * odometer, counting down towards a future target and up from a past one. Day-to-month carries
 * follow the real calendar through the inner DaysCalc, which also handles month starts where month
 * lengths differ. When a countdown runs out it flips to counting up, while a non-refocusing past
 * timer stays at zero and calc returns false.
 */
package com.fentarix.keepmytime;

import android.util.Pair;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

public class YYYYMMddhhmmss extends TimeCalculator {

    /**
     * Carries days into months; subclasses can supply another through initDC.
     */
    protected DaysCalc dc;
    /**
     * True while the target is still ahead, meaning the counter runs down.
     */
    protected boolean toFuture;
    /**
     * Step added each tick, -1 counting down or 1 counting up; the start values are what a unit
     * wraps to and the limits are the value that triggers the wrap.
     */
    protected int inc;
    protected int hStart;
    protected int mStart;
    protected int smStart;
    protected int smLimit;
    protected int hLimit;
    protected int mLimit;

    protected HashMap<Integer, Integer> items = new HashMap<>();    //year, month (from zero), date, hour, minute, second in order of increase

    public YYYYMMddhhmmss(GregorianCalendar curDT, long id, String name, long dateTime, boolean setAlarm, boolean refocus, String description, String fStr, int fId, boolean before) {
        super(curDT, id, name, dateTime, setAlarm, refocus, description, fStr, fId, before);

        // The TIMER text is stored only after items hold the first difference.
        initDC();
        init(curDT);
        super.put(TIMER, getFormatTime());
    }


         // protected methods

    protected void initDC() {
        this.dc = new DaysCalc(Calendar.DAY_OF_MONTH);
    }

    /**
     * Every unit starts at zero, and calcItem relies on these zeros to hold borrows.
     */
    protected void fillItems() {
        items.put(Calendar.YEAR, 0);
        items.put(Calendar.MONTH, 0);       //from zero
        items.put(Calendar.DAY_OF_MONTH, 0);
        items.put(Calendar.HOUR_OF_DAY, 0);
        items.put(Calendar.MINUTE, 0);
        items.put(Calendar.SECOND, 0);
    }

    /**
     * Sets counting up: units wrap to 0 on reaching 60 seconds or minutes, 24 hours or 12 months.
     */
    protected void refocus() {
        inc = 1;
        mStart = hStart = smStart = 0;
        smLimit = 60;
        hLimit = 24;
        mLimit = 12;
    }

    /**
     * Computes one unit of A minus B plus any borrow already stored for it; a negative result adds
     * the unit's range and stores -1 as a borrow in the next larger unit. Example, 10:05:00 minus
     * 09:59:30: seconds 0 − 30 + 60 = 30 borrowing a minute, minutes −1 + 5 − 59 + 60 = 5
     * borrowing an hour, hours −1 + 10 − 9 = 0.
     */
    protected void calcItem(GregorianCalendar datetimeA, GregorianCalendar datetimeB, int what) {
        int parent = Calendar.DAY_OF_MONTH;
        int now;

        now = items.get(what) + datetimeA.get(what) - datetimeB.get(what);

        if (now < 0) {
            int max;
            // borrow from the next larger unit
            switch (what) {
                case Calendar.MONTH:
                    parent = Calendar.YEAR;
                    max = 12;
                    break;
                case Calendar.DAY_OF_MONTH:
                    parent = Calendar.MONTH;
                    // For days the range is the month length from getDaysInMonth, so now becomes
                    // borrow + A's day + month length − B's day.
                    now = items.get(what);
                    max = datetimeA.get(what) + getDaysInMonth(datetimeA, datetimeB) - datetimeB.get(what);
                    break;
                case Calendar.HOUR_OF_DAY:
                    // Formats without a day unit put the hour borrow under DAY_OF_YEAR instead.
                    if (!items.containsKey(Calendar.DAY_OF_MONTH))
                        parent = Calendar.DAY_OF_YEAR;
                    max = 24;
                    break;
                case Calendar.MINUTE:
                    parent = Calendar.HOUR_OF_DAY;
                    max = 60;
                    break;
                case Calendar.SECOND:
                    parent = Calendar.MINUTE;
                    max = 60;
                    break;
                default:
                    items.put(what, -1);
                    parent = -1;
                    max = -1;
                    break;
            }
            now += max;
            // A plain put is enough because the parent has not been computed yet and still holds
            // its zero.
            items.put(parent, -1);
        }
        items.put(what, now);
    }

    protected void diffDateTime(GregorianCalendar datetimeA, GregorianCalendar datetimeB) {
        // Keys are visited from SECOND (13) down to YEAR (1), smallest unit first, so every borrow
        // is in place before its parent is computed; a copy is iterated because calcItem can add a
        // key.
        for (int what: new TreeSet<>(items.keySet()).descendingSet()) {
            calcItem(datetimeA, datetimeB, what);
        }
    }


        // public methods

    @Override
    public boolean isStartpoint() {
        return (Collections.frequency(items.values(), 0) == items.size());
    }

    @Override
    public boolean calc() {
        // Nothing moves for a non-refocusing timer that has reached zero.
        if (getRefocus() || !isStartpoint()) {
            dc.setCurrentDate();

            // At some month starts the difference is recomputed from scratch instead of stepped.
            if (dc.midnigtRestart()) {
                super.put(TIMER, getFormatTime());
                return true;
            }

            // True means the month was already advanced this tick, so the day carry below is
            // skipped.
            boolean zeroMonthToShift = dc.midnightShift();

            // Seconds and minutes share smLimit and smStart, hours use hLimit; counting down, 0 −
            // 1 = −1 equals the limit, so seconds wrap to 59 and the minute is decremented.
            int sec = items.get(Calendar.SECOND) + inc;
            if (sec == smLimit) {
                sec = smStart;
                int min = items.get(Calendar.MINUTE) + inc;
                if (min == smLimit) {
                    int hours = items.get(Calendar.HOUR_OF_DAY) + inc;
                    if (hours == hLimit) {
                        // Days have no fixed limit; DaysCalc decides when they carry into months.
                        int days = items.get(dc.DAYS) + inc;
                        if (!zeroMonthToShift) {
                            Pair<Integer, Integer> p = dc.calc(days, sec);
                            days = p.first;
                            sec = p.second;
                        }
                        hours = hStart;
                        items.put(dc.DAYS, days);
                    }
                    min = smStart;
                    items.put(Calendar.HOUR_OF_DAY, hours);
                }
                items.put(Calendar.MINUTE, min);
            }
            items.put(Calendar.SECOND, sec);

            super.put(TIMER, getFormatTime());
            return true;
        }
        return false;   //corresponding to a non-periodic or expired periodic timer
    }

    @Override
    public String getTime(String fString) {
        // Values are passed year first, so format strings must use them in that order.
        return String.format(
                getFormatString(fString),
                items.get(Calendar.YEAR),
                items.get(Calendar.MONTH),
                items.get(Calendar.DAY_OF_MONTH),
                items.get(Calendar.HOUR_OF_DAY),
                items.get(Calendar.MINUTE),
                items.get(Calendar.SECOND)
        );
    }

    @Override
    protected String getFormatString() {
        return getFormatString(super.getFormatString());
    }

    protected String getFormatString(String frmtString) {
        // Only under the ru_RU locale, one character of the format string is swapped when the year
        // count's last two digits are 11 to 19 or its last digit is 0 or 5 to 9; 5 and 12 swap, 3
        // and 21 do not.
        if (Locale.getDefault().toString().equals("ru_RU")) {
            int years = items.get(Calendar.YEAR);
            if (years % 100 > 10 && years % 100 < 20 || years % 10 == 0 || years % 10 > 4)
                frmtString = frmtString.replace("\u0433", "\u043b");
        }

        return frmtString;
    }

    // length of the month used when borrowing days
    private int getDaysInMonth(GregorianCalendar datetimeA, GregorianCalendar datetimeB) {
        // Case order: a leap-year A after February borrowing from B's February uses 29; counting
        // up within March uses the month before A; counting up across months uses the longer of
        // B's month and the month before A; otherwise B's month. roll keeps the year. Example,
        // counting up from 15 Feb 2024 to 1 Mar 2024: max(29, 29) gives 1 + 29 − 15 = 15 days and
        // 0 months.
        int days;
        if (datetimeA.getActualMaximum(Calendar.DAY_OF_YEAR) > datetimeB.getActualMaximum(Calendar.DAY_OF_YEAR)
                && datetimeB.get(Calendar.MONTH) == Calendar.FEBRUARY && datetimeA.get(Calendar.MONTH) > Calendar.FEBRUARY) {
            days = 29;
        } else if (datetimeB.get(Calendar.MONTH) == Calendar.MARCH && datetimeA.get(Calendar.MONTH) == Calendar.MARCH && !toFuture) {
            Calendar cloneDate = (Calendar) datetimeA.clone();
            cloneDate.roll(Calendar.MONTH, false);
            days = cloneDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        } else if (datetimeB.get(Calendar.MONTH) != datetimeA.get(Calendar.MONTH) && !toFuture) {
            Calendar cloneDate = (Calendar) datetimeA.clone();
            cloneDate.roll(Calendar.MONTH, false);
            days = Math.max(datetimeB.getActualMaximum(Calendar.DAY_OF_MONTH), cloneDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            days = datetimeB.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        return days;
    }

    /**
     * Decides when the day count carries into months by comparing today's day of month with the
     * target's.
     */
    protected class DaysCalc {
        protected int currentDay;
        protected boolean isMonthStart;
        /**
         * Read from target when the outer object creates this instance.
         */
        protected int targetDay = target.get(Calendar.DAY_OF_MONTH);
        protected GregorianCalendar currentDate;
        /**
         * Key in items that holds the day count.
         */
        public final int DAYS;

        public DaysCalc(int d) {
            DAYS = d;
        }

        public void setCurrentDate() {
            currentDate = TimeCalculator.getRoundCurrent();
            currentDay = currentDate.get(Calendar.DAY_OF_MONTH);
            // A month start is exactly 00:00:00 on the 1st.
            isMonthStart = (currentDay == 1) && (currentDate.get(Calendar.HOUR_OF_DAY) == 0 && currentDate.get(Calendar.MINUTE) == 0 && currentDate.get(Calendar.SECOND) == 0);
        }

        /**
         * If the target's day does not exist in the month just ended, such as day 31 after a
         * 30-day month, shift never matched, so the month advances here and days reset to their
         * start value.
         */
        public boolean midnightShift() {
            Calendar cloneDate;
            boolean zeroMonthToShift = false;

            if (isMonthStart) {   //midnight
                cloneDate = (Calendar) currentDate.clone();
                cloneDate.roll(Calendar.MONTH, false);
                if (targetDay > cloneDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    items.put(Calendar.DAY_OF_MONTH, getStartDays());
                    items.put(Calendar.MONTH, items.get(Calendar.MONTH) + inc);
                    zeroMonthToShift = true;
                }
            }

            return zeroMonthToShift;
        }

        /**
         * When the target's month length differs from that of the month just ended, init
         * recomputes the whole difference; returning true makes calc skip stepping.
         */
        public boolean midnigtRestart() {
            Calendar cloneDate;
            boolean showUpdateCalled = false;

            if (isMonthStart) {   //midnight
                cloneDate = (Calendar) currentDate.clone();
                cloneDate.roll(Calendar.MONTH, false);
                if (target.getActualMaximum(Calendar.DAY_OF_MONTH) != cloneDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    init(TimeCalculator.getRoundCurrent());
                    showUpdateCalled = true;
                }
            }

            return showUpdateCalled;
        }

        protected int getStartDays() {
            // Counting down, days restart at the current month's length minus one; counting up, at
            // 0.
            return toFuture? currentDate.getActualMaximum(Calendar.DAY_OF_MONTH) - 1: 0;
        }


        protected boolean shift() {
            return (currentDay == targetDay);
        }

        /**
         * Called when hours wrap: the month advances only on the day matching the target's day of
         * month, carrying into years at mLimit. When a countdown's year would drop below zero the
         * timer switches to counting up from zero with one second elapsed.
         */
        public Pair<Integer, Integer> calc(int days, int sec) {     //sec is SECOND, days is DAYS
            int dStart;

            if (dc.shift()) {
                dStart = dc.getStartDays();
                int mon = items.get(Calendar.MONTH) + inc;
                if (mon == mLimit) {
                    int year = items.get(Calendar.YEAR) + inc;
                    if (year == -1) {
                        // countdown finished: start counting up
                        toFuture = false;
                        refocus();
                        year = 0;
                        sec = 1;
                        dStart = 0;
                    }
                    mon = mStart;
                    items.put(Calendar.YEAR, year);
                }
                days = dStart;
                items.put(Calendar.MONTH, mon);
            }

            return Pair.create(days, sec);
        }
    }

    private void init(GregorianCalendar curDT) {
        // With neither refocus nor a future target, items stay all zero, so isStartpoint holds and
        // calc does nothing; counting down, each unit wraps to 59, 23 or 11 on reaching −1.
        fillItems();            //all to zero
        toFuture = curDT.before(target);

        if (getRefocus() || toFuture) {
            if (toFuture) {
                diffDateTime(target, curDT);
                inc = -1;
                mStart = 11;
                hStart = 23;
                smStart = 59;
                smLimit = hLimit = mLimit = -1;
            }
            else {
                diffDateTime(curDT, target);
                refocus();
            }
        }
    }

}

/*
 * Keeps a Persian date next to the Gregorian instant so that both read the same moment. The
 * instant is the source. Each overridden setter lets GregorianCalendar move it first and then
 * rebuilds the three Persian fields from a whole-day count. setPersianDate works the other way: it
 * turns a Persian date into that day count and then into millis, after which the fields are
 * rebuilt again. The getters and both date strings read only the stored fields, with the month
 * stored 0-based and the year stored with no year zero.
 */
package ir.hamsaa.persiandatepicker.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * GregorianCalendar with a Persian year, month and day computed by PersianCalendarUtils.julianToPersian(long).
 * calculatePersianDate() recomputes them after every set, setTimeInMillis and setTimeZone.
 */
public class PersianCalendar extends GregorianCalendar {

    private int persianYear;
    private int persianMonth;
    private int persianDay;
    /**
     * Separator placed between the year, month and day by getPersianShortDate; nothing shown here
     * changes it.
     */
    private String delimiter = "/";

    /**
     * setTimeZone is overridden, so the call below also fills the Persian fields for the current
     * instant.
     */
    public PersianCalendar() {
        // Only this constructor switches to GMT. The millis constructor keeps the default zone.
        setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Fills the Persian fields through the overridden setTimeInMillis.
     */
    public PersianCalendar(long timeInMillis) {
        setTimeInMillis(timeInMillis);
    }

    private long convertToMillis(long utcDays) {
        // Keeps the time of day of the current instant, as a floored remainder of one day, and
        // moves it onto the given day number.
        long millisPart = PersianCalendarUtils.floorMod((getTimeInMillis() - -210866803200000L), 86400000.0);
        // Inverse of the day count in calculatePersianDate, plus the kept time of day. Example: if
        // the current instant is 06:00 into its day, millisPart is 21600000, and the result is
        // 06:00 on day utcDays.
        return utcDays * 86400000L + -210866803200000L + millisPart;
    }

    private String formatToTwoDigits(int nubmer) {
        String result;
        // Pads single digits to two, e.g. 7 becomes "07".
        if (nubmer > 9)
            result = "" + nubmer;
        else
            result = "0" + nubmer;

        return result;
    }

    /**
     * Update the internal state of this Calendar.
     * This method is used by set(), setTimeInMillis() and setTimeZone()
     */
    protected void calculatePersianDate() {
        long millis = getTimeInMillis();
        // The constant offset moves the origin of the millis scale, and dividing by 86400000 (the
        // millis in a day) gives the whole-day count that julianToPersian takes. convertToMillis
        // adds the same offset back.
        long utcDay = (long) Math.floor(millis - -210866803200000L) / 86400000L;
        long data = PersianCalendarUtils.julianToPersian(utcDay);

        // An arithmetic shift keeps a negative year's sign. The month comes out 0-based, which is
        // why getPersianMonth() adds 1.
        int year = (int) (data >> 16); // bitwise operators for converting data to year while saving the sign
        // Example: year 1402, month index 6 and day 20 are packed as (1402 << 16) | (6 << 8) | 20,
        // and unpack here to 1402, 6 and 20, so getPersianMonth returns 7.
        int month = (int) (data & 0x0000FF00) >> 8; // bitwise operators for converting data to month
        int day = (int) (data & 0x000000FF); // bitwise operators for converting data to day


        // Years at or below zero are shifted down by one, so no year 0 is stored. setPersianDate
        // undoes this by adding 1.
        this.persianYear = (year <= 0) ? year - 1 : year;
        this.persianMonth = month;
        this.persianDay = day;
    }

    /**
     * Takes the year as getPersianYear returns it and the month 1-based as getPersianMonth returns
     * it. The time of day of the current instant is kept by convertToMillis. Example:
     * setPersianDate(1402, 7, 20) converts persianToJulian(1402, 6, 20).
     */
    public void setPersianDate(int year, int month, int day) {
        this.persianYear = year;
        this.persianMonth = month;
        this.persianDay = day;
        year = (this.persianYear <= 0) ? this.persianYear + 1 : this.persianYear;
        month -= 1;

        // The month passed in is 1-based and lowered here. The stored fields are then replaced by
        // calculatePersianDate() inside setTimeInMillis.
        long julianDay = PersianCalendarUtils.persianToJulian(year, month, day);
        long millis = convertToMillis(julianDay);
        setTimeInMillis(millis);
    }

    public int getPersianYear() {
        return this.persianYear;
    }

    public int getPersianMonth() {
        return this.persianMonth + 1;
    }

    /**
     * A stored month outside 0 to 11 would throw ArrayIndexOutOfBoundsException here.
     */
    public String getPersianMonthName() {
        return PersianCalendarConstants.persianMonthNames[this.persianMonth];
    }

    public int getPersianDay() {
        return this.persianDay;
    }

    public String getPersianWeekDayName() {
        // Saturday maps to index 0. The fallback after the switch is reached only for a value
        // outside the seven constants.
        switch (get(DAY_OF_WEEK)) {
            case SATURDAY:
                return PersianCalendarConstants.persianWeekDays[0];
            case SUNDAY:
                return PersianCalendarConstants.persianWeekDays[1];
            case MONDAY:
                return PersianCalendarConstants.persianWeekDays[2];
            case TUESDAY:
                return PersianCalendarConstants.persianWeekDays[3];
            case WEDNESDAY:
                return PersianCalendarConstants.persianWeekDays[4];
            case THURSDAY:
                return PersianCalendarConstants.persianWeekDays[5];
            case FRIDAY:
                return PersianCalendarConstants.persianWeekDays[6];
        }
        return PersianCalendarConstants.persianWeekDays[6];
    }

    public String getPersianLongDate() {
        // Weekday name, day, month name and year, each pair separated by two spaces.
        return getPersianWeekDayName() + "  " + getPersianDay() + "  " + getPersianMonthName() + "  " + getPersianYear();
    }

    public String getPersianShortDate() {
        // formatToTwoDigits pads only values below 10, so a four-digit year is printed as it is.
        // Example: year 1402, month 7, day 5 prints as "1402/07/05".
        return formatToTwoDigits(getPersianYear()) + delimiter + formatToTwoDigits(getPersianMonth()) + delimiter + formatToTwoDigits(getPersianDay());
    }

    /**
     * Delegates to GregorianCalendar, so only the superclass state is compared; the Persian fields
     * and the delimiter take no part.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public void set(int field, int value) {
        super.set(field, value);
        calculatePersianDate();
    }

    @Override
    public void setTimeInMillis(long millis) {
        super.setTimeInMillis(millis);
        calculatePersianDate();
    }

    @Override
    public void setTimeZone(TimeZone tz) {
        super.setTimeZone(tz);
        calculatePersianDate();
    }

    @Override
    public String toString() {
        String s = super.toString();
        // Drops the closing "]" of the superclass text so the extra field sits inside the
        // brackets.
        return s.substring(0, s.length() - 1) + ",PersianDate=" + getPersianShortDate() + "]";
    }

}

/*
 * Checks PersianCalendar in both directions. Setting a Gregorian instant fills the Persian year,
 * month, day, short date and names, and setPersianDate moves the underlying instant. gmtMillis
 * builds the instants at noon GMT.
 */
package ir.hamsaa.persiandatepicker.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import org.junit.Test;

public class PersianCalendarTest {

    private static long gmtMillis(int year, int month, int day) {
        GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // clear drops the current time, so only the fields set below make up the instant, with
        // zero seconds and milliseconds.
        g.clear();
        // Noon rather than midnight keeps the same calendar date in any zone less than 12 hours
        // from GMT.
        g.set(year, month, day, 12, 0);
        return g.getTimeInMillis();
    }

    @Test
    public void gregorianInstantGivesPersianFieldsAndNames() {
        PersianCalendar date = new PersianCalendar();
        date.setTimeInMillis(gmtMillis(2024, Calendar.MARCH, 20)); // a Wednesday
        assertEquals(1403, date.getPersianYear());
        assertEquals(1, date.getPersianMonth());
        assertEquals(1, date.getPersianDay());
        // The short date pads month and day to two digits.
        assertEquals("1403/01/01", date.getPersianShortDate());
        assertEquals(PersianCalendarConstants.persianMonthNames[0], date.getPersianMonthName());
        // Index 4 for a Wednesday and index 3 for the Tuesday below place Saturday at index 0, the
        // first day of the Persian week.
        assertEquals(PersianCalendarConstants.persianWeekDays[4], date.getPersianWeekDayName());
    }

    @Test
    public void persianDateSetsTheInstant() {
        PersianCalendar date = new PersianCalendar();
        // Month 12 is Esfand, whose name sits at index 11 because months count from 1; its 29th is
        // expected to be the day before 1 Farvardin 1403, which the first test puts on 20 March
        // 2024.
        date.setPersianDate(1402, 12, 29);
        GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // The instant is read back in GMT to get its Gregorian date.
        g.setTimeInMillis(date.getTimeInMillis());
        assertEquals(2024, g.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, g.get(Calendar.MONTH));
        assertEquals(19, g.get(Calendar.DAY_OF_MONTH));
        assertEquals(PersianCalendarConstants.persianMonthNames[11], date.getPersianMonthName());
        assertEquals(PersianCalendarConstants.persianWeekDays[3], date.getPersianWeekDayName()); // Tuesday
    }
}

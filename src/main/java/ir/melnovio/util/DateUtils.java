/*
 * Converts a Gregorian date string into Persian-calendar text by parsing its three dash-separated
 * numbers into a GregorianCalendar for PersianDateConverter.
 */
package ir.melnovio.util;

import ir.dalnobex.calendar.PersianDateConverter;

import java.util.GregorianCalendar;

public class DateUtils {

    /**
     * Turns a Gregorian "yyyy-MM-dd" date into the Jalali date the app shows, as "yyyy-MM-dd".
     */
    public static String extractDate(String date) {
        String[] parts = date.split("-");
        // Calendar months are zero-based, so "2024-03-20" becomes month index 2; fewer than three
        // parts or a non-numeric part throws.
        GregorianCalendar calendar = new GregorianCalendar(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                Integer.parseInt(parts[2]));
        return new PersianDateConverter(calendar).toString();
    }
}

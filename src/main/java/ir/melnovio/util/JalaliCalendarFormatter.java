/*
 * Converts a Gregorian Calendar to a Persian date through PersianDateConverter and formats it with
 * the month_names and weekday_names string arrays. It offers a short form, a form with the
 * weekday, and one that also shows the time.
 */
package ir.melnovio.util;

import android.content.Context;

import ir.dalnobex.calendar.PersianDateConverter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class JalaliCalendarFormatter extends PersianDateConverter {

    /**
     * The cast requires a GregorianCalendar; any other Calendar subclass throws
     * ClassCastException.
     */
    public static PersianDateConverter toJalaliDate(Calendar date) {
        return new PersianDateConverter((GregorianCalendar) date);
    }

    public static String formatDate(Calendar date, Context context) {
        return formatDateStyled(date, context, true);
    }

    public static String formatDateStyled(Calendar date, Context context, boolean shortDate) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the 0 to 6
        // index into weekday_names; the month from the converter is 1-based, so it is indexed with
        // -1.
        int weekDay = date.get(Calendar.DAY_OF_WEEK) - 1;

        String[] monthNames = context.getResources().getStringArray(ir.speedapp.driver.R.array.month_names);
        String[] weekDayNames = context.getResources().getStringArray(ir.speedapp.driver.R.array.weekday_names);
        PersianDateConverter dt = JalaliCalendarFormatter.toJalaliDate(date);
        // year % (year / 100 * 100) keeps the part after the hundreds. 1402 / 100 * 100 is 1400
        // and 1402 % 1400 is 2, so 1402 prints as 2, while 1399 gives 1300 and prints as 99.
        int year = dt.getYear();
        if (shortDate) {
            return String.format(Locale.getDefault(), "%d %s %d",
                    dt.getDay(),
                    monthNames[dt.getMonth() - 1],
                    year % (year / 100 * 100));
        } else {
            return String.format(Locale.getDefault(), "%s %d %s %d",
                    weekDayNames[weekDay],
                    dt.getDay(),
                    monthNames[dt.getMonth() - 1],
                    year % (year / 100 * 100));
        }
    }

    /**
     * Like the long form, plus the clock label and the hour and minute of the Gregorian calendar
     * padded to two digits, as in 09:05. Digits follow the default locale, and formatJalaliDate
     * turns them into Persian afterwards.
     */
    public static String formatDateTime(Calendar date, Context context) {

        int weekDay = date.get(Calendar.DAY_OF_WEEK) - 1;

        String[] monthNames = context.getResources().getStringArray(ir.speedapp.driver.R.array.month_names);
        String[] weekDayNames = context.getResources().getStringArray(ir.speedapp.driver.R.array.weekday_names);
        PersianDateConverter dt = JalaliCalendarFormatter.toJalaliDate(date);
        int year = dt.getYear();
        return String.format(Locale.getDefault(), "%s %d %s %d %s %02d:%02d",
                weekDayNames[weekDay],
                dt.getDay(),
                monthNames[dt.getMonth() - 1],
                year % (year / 100 * 100),
                context.getString(ir.speedapp.driver.R.string.clock),
                date.get(Calendar.HOUR_OF_DAY),
                date.get(Calendar.MINUTE)
        );
    }
}

/*
 * Converts between a Persian year, 0-based month and day and a whole-day count, using a repeating
 * cycle of 2820 years that is 1029983 days long. persianToJulian builds the count from whole
 * cycles, the year's place in its cycle, the leap days and the month offset. julianToPersian
 * inverts this: it finds the cycle and the year, then calls persianToJulian for the first day of
 * the year and of the month to get the month and the day. Every cycle step goes through floorMod,
 * so counts before the cycle origin still land in the right cycle.
 */
package ir.hamsaa.persiandatepicker.util;

/**
 * Calendrical calculations for converting between Persian dates
 * and Julian day numbers.
 */
public class PersianCalendarUtils {

    /**
     * Floored remainder, whose sign follows y: floorMod(-1, 4) is 3, where -1 % 4 would be -1.
     */
    public static long floorMod(double x, double y) {
        return (long) (x - y * Math.floor(x / y));
    }

    public static long julianToPersian(long julianDay) {
        double julianDayDouble = julianDay;

        // Days since the first day of Persian year 475, which is the origin that the cycle
        // arithmetic below counts from.
        double dayNumberAtPersianEpoch = julianDayDouble - persianToJulian(475, 0, 1);
        long gregorianCyclePart = floorMod(dayNumberAtPersianEpoch, 1029983.0);

        // The last day of a cycle (offset 1029982) is forced into year 2820 of the cycle; for
        // every other day the formula gives the year's place in the cycle.
        long yearInPersianCycle = (gregorianCyclePart != 1029982L)
                ? (long) Math.floor((gregorianCyclePart * 2816.0 + 1031337.0) / 1028522.0)
                : 2820L;
        long year = (long) Math.floor(dayNumberAtPersianEpoch / 1029983.0) * 2820L + yearInPersianCycle + 474;

        // Calculate Persian month.
        long baseDay = julianDay + 1 - persianToJulian(year, 0, 1);
        // baseDay is the 1-based day of the year. Months up to day 186 are 31 days long and later
        // ones 30, matching persianToJulian. Example: day 187 gives ceil(181 / 30.0) - 1 = 6, the
        // seventh month; day 31 gives ceil(31 / 31.0) - 1 = 0.
        int month = (int) (Math.ceil((baseDay > 186) ? (baseDay - 6) / 30.0 : baseDay / 31.0) - 1);

        long doyPersianEpoch = persianToJulian(year, month, 1) - 1;
        // The count of the day before the month's first day is subtracted, so the month's first
        // day gives 1.
        int dom = (int) (julianDay - doyPersianEpoch);

        // Packed as year in bits 16 and up, month (0-based) in bits 8..15, day in bits 0..7.
        // PersianCalendar.calculatePersianDate() unpacks it with the same layout.
        return (year << 16) | (month << 8) | dom;
    }

    public static long persianToJulian(long year, int month, int day) {

        long yearNumberAtPersianEpoch = year - 474;

        // The year's position in its 2820-year cycle, offset by 474, so it ranges from 474 to
        // 3293.
        long cycleNumberOfPersianYear = (long) (Math.floor(floorMod(yearNumberAtPersianEpoch, 2820.0)
                + 474));

        // Calculate Julian Day
        long fullCycle = ((long) Math.floor(yearNumberAtPersianEpoch / 2820.0)) * 1029983L;
        long cycle = (cycleNumberOfPersianYear - 1) * 365L;
        long leapYears = (long) Math.floor(((cycleNumberOfPersianYear * 682) - 110) / 2816.0);
        // Month is 0-based. Months before index 7 count 31 days each, later ones 30 plus 6: month
        // 6 gives 186, month 7 gives 216 = 186 + 30.
        long monthsInCycle = month < 7 ? month * 31 : month * 30 + 6;

        // The constant fixes the origin of the count. day is added as it is, so day 1 is the
        // month's first day; julianToPersian relies on this when it subtracts 1 to reach the day
        // before.
        return 1948320L + fullCycle + cycle + leapYears + monthsInCycle + day;
    }

    public static boolean isPersianLeapYear(int year) {

        // Leap when the offset cycle position, shifted by 38 and scaled by 682, leaves a remainder
        // below 682 modulo 2816. This is the same 682/2816 ratio that persianToJulian uses for
        // counting leap days.
        int s = (int) (floorMod((floorMod(year - 474L, 2820.0) + 474L + 38.0) * 682.0,
                2816.0));

        return s < 682;
    }

}

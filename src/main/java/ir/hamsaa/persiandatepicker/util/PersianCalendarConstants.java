/*
 * Two static name tables that PersianCalendar.getPersianMonthName and getPersianWeekDayName index
 * into. Both arrays are public and can be replaced or edited, which would change every formatted
 * date.
 */
package ir.hamsaa.persiandatepicker.util;

/**
 * Persian calendar names used by PersianCalendar: the twelve month names (Farvardin first, indexed by the
 * 0-based month) and the seven weekday names (Saturday first).
 */
public class PersianCalendarConstants {

    /**
     * Twelve entries, one for each stored 0-based month value from 0 to 11.
     */
    public static String[] persianMonthNames = {
            "\u0641\u0631\u0648\u0631\u062f\u06cc\u0646",
            "\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a",
            "\u062e\u0631\u062f\u0627\u062f",
            "\u062a\u06cc\u0631",
            "\u0645\u0631\u062f\u0627\u062f",
            "\u0634\u0647\u0631\u06cc\u0648\u0631",
            "\u0645\u0647\u0631",
            "\u0622\u0628\u0627\u0646",
            "\u0622\u0630\u0631",
            "\u062f\u06cc",
            "\u0628\u0647\u0645\u0646",
            "\u0627\u0633\u0641\u0646\u062f"
    };

    /**
     * Seven entries in the order used by the switch in getPersianWeekDayName, with Friday last at
     * index 6.
     */
    public static String[] persianWeekDays = {
            "\u0634\u0646\u0628\u0647",
            "\u06cc\u06a9\u0634\u0646\u0628\u0647",
            "\u062f\u0648\u0634\u0646\u0628\u0647",
            "\u0633\u0647\u200c\u0634\u0646\u0628\u0647",
            "\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647",
            "\u067e\u0646\u062c\u0634\u0646\u0628\u0647",
            "\u062c\u0645\u0639\u0647"
    };
}

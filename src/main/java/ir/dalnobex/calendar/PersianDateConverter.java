/*
 * Converts a Gregorian date into a Persian year, month and day, held in three mutable int fields.
 * The date first becomes an integer day number. setFromJulianDay then takes the Gregorian year
 * minus 621 as the candidate Persian year, uses toGregorian to find the day that year starts, and
 * splits the day difference into a month and a day. toGregorian and getLeapOffset both walk the
 * same ascending table of break years.
 */
package ir.dalnobex.calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PersianDateConverter {

    private int year;
    private int month;
    private int day;

    public PersianDateConverter() {
        setFromGregorian(new GregorianCalendar());
    }

    public PersianDateConverter(int year, int month, int day) {
        setDate(year, month, day);
    }

    public PersianDateConverter(GregorianCalendar date) {
        setFromGregorian(date);
    }

    /**
     * Uses integer division only. Calendar.MONTH is zero-based, hence the +1. (gm - 14) / 12 is -1
     * for January and February and 0 for later months, which moves those two months to the end of
     * the previous year.
     */
    private int toJulianDay(GregorianCalendar g) {
        int gy = g.get(Calendar.YEAR);
        int gm = g.get(Calendar.MONTH) + 1;
        int gd = g.get(Calendar.DAY_OF_MONTH);
        int d = (gy + 4800 + (gm - 14) / 12) * 1461 / 4 + (gm - 2 - (gm - 14) / 12 * 12)
                * 367 / 12 - (gy + 4900 + (gm - 14) / 12) / 100 * 3 / 4 + gd - 32075
                - ((gy + 100100 + (gm - 8) / 6) / 100) * 3 / 4 + 752;
        return d;
    }

    // Gregorian date in March on which this Persian year starts
    private GregorianCalendar toGregorian() {
        int[][] breakYears = new int[2][20];
        int gd = 0;
        int march;
        breakYears[0][0] = -61;
        breakYears[0][1] = 9;
        breakYears[0][2] = 38;
        breakYears[0][3] = 199;
        breakYears[0][4] = 426;
        breakYears[0][5] = 686;
        breakYears[0][6] = 756;
        breakYears[0][7] = 818;
        breakYears[0][8] = 1111;
        breakYears[0][9] = 1181;
        breakYears[0][10] = 1210;
        breakYears[0][11] = 1635;
        breakYears[0][12] = 2060;
        breakYears[0][13] = 2097;
        breakYears[0][14] = 2192;
        breakYears[0][15] = 2262;
        breakYears[0][16] = 2324;
        breakYears[0][17] = 2394;
        breakYears[0][18] = 2456;
        breakYears[0][19] = 3178;
        int z = 0;
        int s;
        int py = this.getYear();
        int ry = 0;
        int gy = py + 621;
        int kab = breakYears[z][ry];
        int ld = -14;
        int sal = kab;
        // Walks the ascending years in breakYears[0] until one exceeds py. kab is then the last entry
        // not above py, sal the first above it, and ld adds up a day count up to kab.
        for (int i = 1; i <= 19; i++) {
            ry = i;
            sal = breakYears[z][ry];
            s = sal - kab;
            if ((py >= sal)) {
                // For a whole span ending at a break year, ld grows by 8 for each full 33 years
                // and by one for each further 4 years. For example, the span from 9 to 38 has s =
                // 29 and adds 29 / 4 = 7.
                ld = ld + s / 33 * 8 + (s % 33) / 4;
                kab = sal;
            } else {
                int jp = py - kab;
                // Inside the span that holds py, the +3 rounds the partial count up: jp = 0 adds 0
                // and jp = 1 already adds 1.
                ld = ld + jp / 33 * 8 + (jp % 33 + 3) / 4;
                if ((s % 33) == 4 && (s - jp) == 4) {
                    ld++;
                }
                march = (gy / 4) - (3 * ((gy / 100) + 1) / 4) - 150;
                gd = ld - march + 20;
                if ((s - jp) < 6) {
                    jp = jp - s + (s + 4) / 33 * 33;
                }
                break;
            }
        }
        int gm = Calendar.MARCH;
        return new GregorianCalendar(gy, gm, gd);
    }

    /**
     * Reverses toJulianDay with integer arithmetic; gm is one-based here and is reduced by one for
     * the GregorianCalendar constructor.
     */
    private GregorianCalendar fromJulianDay(int jdn) {
        int j = 4 * jdn + 139361631;
        j = j + (4 * jdn + 183187720) / 146097 * 3 / 4 * 4 - 3908;
        int i = (j % 1461 / 4) * 5 + 308;
        int gd = (i % 153) / 5 + 1;
        int gm = (i / 153) % 12 + 1;
        int gy = (j / 1461) - 100100 + (8 - gm) / 6;

        return new GregorianCalendar(gy, gm - 1, gd);
    }

    private void setFromJulianDay(int jdn) {

        GregorianCalendar g = fromJulianDay(jdn);
        int py = g.get(Calendar.YEAR) - 621;
        // Only the year of this temporary instance matters, because toGregorian reads only
        // getYear.
        PersianDateConverter p = new PersianDateConverter(py, 1, 1);
        // j counts the days from the start of Persian year py to the given day; a negative j means
        // the day still belongs to year py - 1.
        int j = jdn - toJulianDay(p.toGregorian());
        int pm;
        int pd;
        if (j >= 0) {
            // The first six months have 31 days, covering days 0 to 185: j = 185 gives month 1 + 5
            // = 6 and day 30 + 1 = 31. j = 186 becomes month 7, day 1, and the later months have
            // 30 days.
            if (j <= 185) {
                pm = 1 + j / 31;
                pd = (j % 31) + 1;
            } else {
                j = j - 186;
                pm = 7 + (j / 30);
                pd = (j % 30) + 1;
            }

        } else {
            // Adding 179 maps j = -1 to 178, which gives month 7 + 5 = 12 and day 29. When
            // getLeapOffset(py) is 1, the extra day makes it 179 and the day becomes 30.
            j = j + 179;
            if (getLeapOffset(py) == 1) {
                j = j + 1;
            }
            py = py - 1;
            pm = 7 + (j / 30);
            pd = (j % 30) + 1;
        }
        setDate(py, pm, pd);
    }

    private int getLeapOffset(int py) {

        int result = 0;
        int[][] breakYears = new int[2][20];
        breakYears[0][0] = -61;
        breakYears[0][1] = 9;
        breakYears[0][2] = 38;
        breakYears[0][3] = 199;
        breakYears[0][4] = 426;
        breakYears[0][5] = 686;
        breakYears[0][6] = 756;
        breakYears[0][7] = 818;
        breakYears[0][8] = 1111;
        breakYears[0][9] = 1181;
        breakYears[0][10] = 1210;
        breakYears[0][11] = 1635;
        breakYears[0][12] = 2060;
        breakYears[0][13] = 2097;
        breakYears[0][14] = 2192;
        breakYears[0][15] = 2262;
        breakYears[0][16] = 2324;
        breakYears[0][17] = 2394;
        breakYears[0][18] = 2456;
        breakYears[0][19] = 3178;
        int z = 0;
        int s;
        int ry = 0;
        int kab = breakYears[z][ry];
        int sal = kab;
        for (int i = 1; i <= 19; i++) {
            ry = i;
            sal = breakYears[z][ry];
            s = sal - kab;
            if ((py >= sal)) {
                kab = sal;
            } else {
                int jp = py - kab;
                if ((s - jp) < 6) {
                    jp = jp - s + (s + 4) / 33 * 33;
                }
                // Java's % keeps the sign of its operand. So jp = 32 gives (0 - 1) % 4 = -1, which
                // is mapped to 4, while jp = 0 gives 0 and jp = 1 gives 1.
                result = ((((jp + 1) % 33) - 1) % 4);
                if (result == -1) {
                    result = 4;
                }
                break;
            }
        }
        // Stays 0 when py is at or above the last table entry, because the loop then never takes
        // its else branch.
        return result;
    }

    public int getDay() {
        return this.day;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDate(int year, int month, int day) {
        this.setYear(year);
        this.setMonth(month);
        this.setDay(day);
    }

    public void setFromGregorian(GregorianCalendar g) {
        int j = toJulianDay(g);
        setFromJulianDay(j);
    }

    public int getMonth() {
        return this.month;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getYear() {
        return this.year;
    }

    public void setDay(int day) {
        this.day = day;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PersianDateConverter other = (PersianDateConverter) obj;
        if (this.year != other.year) {
            return false;
        }
        if (this.month != other.month) {
            return false;
        }
        if (this.day != other.day) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields that equals compares, so equal dates get equal hashes; for
        // example, 1400-01-01 gives (16800 + 1) * 31 + 1 = 520832.
        return (this.year * 12 + this.month) * 31 + this.day;
    }

    @Override
    public String toString() {
        return String.format("%04d-%02d-%02d", getYear(), getMonth(), getDay());
    }

}

/*
 * Checks PersianDateConverter at the Nowruz boundaries: it is built from a GregorianCalendar and
 * read back as year, month and day, with months counted from 1.
 */
package ir.dalnobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import org.junit.Test;

public class PersianDateConverterTest {

    @Test
    public void gregorianNowruzIsFirstOfFarvardin() {
        // GregorianCalendar months are zero-based, so (2024, 2, 20) is 20 March 2024, expected to
        // be 1 Farvardin 1403.
        PersianDateConverter date = new PersianDateConverter(new GregorianCalendar(2024, 2, 20));
        assertEquals(1403, date.getYear());
        assertEquals(1, date.getMonth());
        assertEquals(1, date.getDay());
        // equal dates are found in hashed sets
        assertTrue(new HashSet<>(Collections.singleton(date)).contains(new PersianDateConverter(1403, 1, 1)));
    }

    @Test
    public void lastDayOfLeapEsfand() {
        // 1403 is a leap year: 2025-03-20 is its 30 Esfand, the day before 1404 starts.
        PersianDateConverter date = new PersianDateConverter(new GregorianCalendar(2025, 2, 20));
        assertEquals(1403, date.getYear());
        assertEquals(12, date.getMonth());
        assertEquals(30, date.getDay());
        // One day later, 21 March 2025, already falls in 1404, so Esfand 1403 ends on its 30th
        // day.
        assertEquals(1404, new PersianDateConverter(new GregorianCalendar(2025, 2, 21)).getYear());
    }
}

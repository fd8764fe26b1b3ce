package ir.hamsaa.persiandatepicker.a;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import org.junit.Test;

public class PersianCalendarTest {

    private static long gmtMillis(int year, int month, int day) {
        GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        g.clear();
        g.set(year, month, day, 12, 0);
        return g.getTimeInMillis();
    }

    @Test
    public void gregorianInstantGivesPersianFieldsAndNames() {
        a_2 date = new a_2();
        date.setTimeInMillis(gmtMillis(2024, Calendar.MARCH, 20)); // a Wednesday
        assertEquals(1403, date.b());
        assertEquals(1, date.c());
        assertEquals(1, date.e());
        assertEquals("1403/01/01", date.h());
        assertEquals(b_2.a[0], date.d());
        assertEquals(b_2.b[4], date.f());
    }

    @Test
    public void persianDateSetsTheInstant() {
        a_2 date = new a_2();
        date.a(1402, 12, 29);
        GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        g.setTimeInMillis(date.getTimeInMillis());
        assertEquals(2024, g.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, g.get(Calendar.MONTH));
        assertEquals(19, g.get(Calendar.DAY_OF_MONTH));
        assertEquals(b_2.a[11], date.d());
        assertEquals(b_2.b[3], date.f()); // Tuesday
    }
}

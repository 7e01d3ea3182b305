/*
 * Checks that formatDate gives a zero-padded "yyyy-MM-dd HH:mm:ss" local time and that
 * formatDuration turns milliseconds into whole-second text.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** The start-time text that names untitled records everywhere, and the duration text. */
public class DateUtilsTest {

    @Test
    public void startTimeTitleIsFullDateAndTime() {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, including milliseconds, so the instant is exactly
        // 07:08:09.000.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 7, 8, 9);
        assertEquals("2024-03-05 07:08:09", DateUtils.formatDate(c.getTimeInMillis()));
    }

    @Test
    public void durationIsWholeSecondsAsMinutesOrHours() {
        // Partial seconds are dropped: 999 ms gives 00:00, and 125,400 ms is 125 s, which gives
        // 02:05.
        assertEquals("00:00", DateUtils.formatDuration(999));
        assertEquals("02:05", DateUtils.formatDuration(125_400));
        assertEquals("01:02:05", DateUtils.formatDuration(3_725_000));
    }
}

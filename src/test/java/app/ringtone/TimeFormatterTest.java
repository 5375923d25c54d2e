/*
 * Checks millisecond formatting: formatMinutes gives zero-padded minutes and seconds with three
 * decimals (61,500 ms is 01:01.500), and formatTime with these flags gives plain seconds, so
 * 65,000 ms stays 65.000.
 */
package app.ringtone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesPaddedAndSecondsWithTenths() {
        assertEquals("01:01.500", TimeFormatter.formatMinutes(61_500));
        assertEquals("00:00.000", TimeFormatter.formatMinutes(0));
        assertEquals("1.500", TimeFormatter.formatTime(1_500, true, false));
        assertEquals("65.000", TimeFormatter.formatTime(65_000, true, false));
    }
}

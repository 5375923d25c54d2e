/*
 * Checks that Duration.parseDuration sums its day, hour, minute and second parts into milliseconds
 * and returns the given default for empty, null, unparseable or oversized text, and that the
 * String constructor fills millis the same way.
 */
package com.galtalin.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DurationTest {

    @Test
    public void parsesEachPartAndKeepsTheDefaultOtherwise() {
        // 1 h + 30 m = 3,600,000 + 1,800,000 = 5,400,000 ms.
        assertEquals(5_400_000L, Duration.parseDuration("1h 30m", 7));
        assertEquals(86_400_000L + 4_000L, Duration.parseDuration("1d 4s", 7));
        assertEquals(7, Duration.parseDuration("", 7));
        assertEquals(7, Duration.parseDuration(null, 7));
        assertEquals(7, Duration.parseDuration("soon", 7));
        assertEquals(7, Duration.parseDuration("99999999999s", 7));
        assertEquals(90_000L, new Duration("1m 30s").millis);
    }
}

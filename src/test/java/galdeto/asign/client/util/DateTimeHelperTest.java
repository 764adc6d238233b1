/*
 * Checks that formatDurationStringMinsSecs drops whole hours: 3661 s is 1 h 1 min 1 s and shows as
 * 01:01, while 125 s shows as 02:05.
 */
package galdeto.asign.client.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DateTimeHelperTest {

    @Test
    public void durationShowsMinutesAndSecondsWithinTheHour() {
        assertEquals("02:05", DateTimeHelper.formatDurationStringMinsSecs(125));
        assertEquals("01:01", DateTimeHelper.formatDurationStringMinsSecs(3661));
    }
}

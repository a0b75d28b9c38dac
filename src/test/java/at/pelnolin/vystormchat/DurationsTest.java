/*
 * Durations: mute times (minutes, glued units, 100-year cap, permanent, failed vs. reason), two-unit texts.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DurationsTest {

    @Test
    void parsesTimesAndShowsAtMostTwoUnits() {
        // A bare number means minutes: 90 × 60,000 ms = 5,400,000.
        assertEquals(5_400_000, Durations.parse("90"));
        // Units glued together add up: 604,800 + 86,400 + 3,600 + 60 + 1 = 694,861 s.
        assertEquals(694_861_000, Durations.parse("1w1d1h1m1s"));
        // A space between units, a zero length, or more than 100 years fails with -1. 36,500 days
        // (3,153,600,000,000 ms) is the most allowed.
        assertEquals(-1, Durations.parse("1h 30m"));
        assertEquals(-1, Durations.parse("0m"));
        assertEquals(-1, Durations.parse("1234567890"));
        assertEquals(3_153_600_000_000L, Durations.parse("36500d"));
        assertEquals(-1, Durations.parse("36501d"));
        assertEquals(Durations.PERMANENT, Durations.muteTime("Perm"));
        assertEquals(-1, Durations.muteTime("0"));
        assertEquals(-1, Durations.muteTime("5x"));
        // A word that is not a time gives NO_TIME, while a malformed time such as "5x" gives -1.
        assertEquals(Durations.NO_TIME, Durations.muteTime("spam"));
        assertEquals("1s", Durations.format(1));
        assertEquals("0s", Durations.format(-5_000));
        // 59,001 ms shows as "1m", and negative times show "0s". Only the two largest units
        // appear, so 1d 1h 1m 1s becomes "1d 1h".
        assertEquals("1m", Durations.format(59_001));
        assertEquals("4m 12s", Durations.format(252_000));
        assertEquals("1d 1h", Durations.format(90_061_000));
        // playtime counts 20 per second: 374,400 / 20 = 18,720 s, which is 5h 12m.
        assertEquals("5h 12m", Durations.playtime(374_400));
        assertEquals("1d 10h", Durations.playtime(20L * 3600 * 34));
    }
}

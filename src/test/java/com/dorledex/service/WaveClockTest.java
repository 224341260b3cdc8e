/*
 * Tests WaveClock, built with a delay and ticked with an active flag and an interval. Only active
 * ticks count. The clock fires when the delay runs out, then every interval, and spawned() alone
 * advances the wave number.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WaveClockTest {

    @Test
    void firesOnTheActiveTickThatEndsTheDelayThenEveryInterval() {
        // Trace: active ticks one and two count down the delay, and the inactive tick between them
        // counts nothing. The third active tick fires, then every second active tick fires.
        WaveClock clock = new WaveClock(3);
        assertFalse(clock.tick(true, 2));
        assertFalse(clock.tick(false, 2));
        assertFalse(clock.tick(true, 2));
        assertTrue(clock.tick(true, 2));
        assertFalse(clock.tick(true, 2));
        assertTrue(clock.tick(true, 2));
    }

    @Test
    void delaysAndIntervalsBelowOneMeanEveryTick() {
        // A delay of 0 and intervals of 0 or -5 all behave as one, so both calls fire.
        WaveClock clock = new WaveClock(0);
        assertTrue(clock.tick(true, 0));
        assertTrue(clock.tick(true, -5));
    }

    @Test
    void onlySpawnedWavesAdvanceTheWaveNumber() {
        WaveClock clock = new WaveClock(1);
        // This tick fires, yet nextWave stays 1 until spawned() is called.
        clock.tick(true, 1);
        assertEquals(1, clock.nextWave());
        clock.spawned();
        assertEquals(2, clock.nextWave());
    }
}

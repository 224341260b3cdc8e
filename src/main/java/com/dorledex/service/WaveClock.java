/*
 * Counts down ticks while active and reports true on the tick the countdown reaches zero, then
 * reloads with interval (at least 1). For example, firstDelay 3 fires on the third active tick.
 * The wave number advances only through spawned.
 */
package com.dorledex.service;

public final class WaveClock {
    private int remaining;
    private int wave;

    public WaveClock(int firstDelay) {
        this.remaining = Math.max(1, firstDelay);
    }

    public boolean tick(boolean active, int interval) {
        if (!active) {
            return false;
        }
        remaining--;
        if (remaining > 0) {
            return false;
        }
        remaining = Math.max(1, interval);
        return true;
    }

    public int remaining() {
        return remaining;
    }

    public int nextWave() {
        return wave + 1;
    }

    public void spawned() {
        wave++;
    }

    public int wave() {
        return wave;
    }
}

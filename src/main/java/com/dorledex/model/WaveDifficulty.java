/*
 * Scales wave mob counts and strength levels by a per-difficulty multiplier, and parses difficulty
 * names with NORMAL as the default.
 */
package com.dorledex.model;

import java.util.Locale;

/**
 * Wave-event difficulty preset.
 */
public enum WaveDifficulty {
    EASY(0.75D, 0.75D),
    NORMAL(1.0D, 1.0D),
    HARD(1.5D, 1.5D),
    EXTREME(2.0D, 2.0D);

    private final double amountMultiplier;
    private final double strengthMultiplier;

    WaveDifficulty(double amountMultiplier, double strengthMultiplier) {
        this.amountMultiplier = amountMultiplier;
        this.strengthMultiplier = strengthMultiplier;
    }

    public double strengthMultiplier() {
        return strengthMultiplier;
    }

    public int amount(int base, int increase, int wave, int maximum) {
        // Wave 1 or lower adds no increase. Example for HARD with base 4, increase 2, wave 3: (4 +
        // 2*2) * 1.5 = 12.
        double amount = (base + (double) Math.max(0, wave - 1) * increase) * amountMultiplier;
        // The value is rounded up, capped at maximum, and then raised to at least 1. The lower
        // bound is applied last, so a maximum below 1 still gives 1. EASY with base 3 at wave 1
        // gives 2.25, which rounds up to 3.
        return (int) Math.max(1D, Math.min(maximum, Math.ceil(amount)));
    }

    public int level(int base, int increase, int wave, int maximum) {
        double level = (base + (double) Math.max(0, wave - 1) * increase) * strengthMultiplier;
        return (int) Math.max(1D, Math.min(maximum, Math.ceil(level)));
    }

    public static WaveDifficulty parse(String value) {
        try {
            // Null or an unknown name returns NORMAL. Case is ignored, but spaces are not trimmed.
            return WaveDifficulty.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return WaveDifficulty.NORMAL;
        }
    }
}

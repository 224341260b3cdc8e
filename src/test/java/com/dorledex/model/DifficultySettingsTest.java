/*
 * Checks DifficultySettings.resolve, which reads the global difficulty section and then applies a
 * map of dotted per-KOTH keys over it. It also checks the amount and level methods of
 * WaveDifficulty. The settings helper resolves inline text with no overrides.
 */
package com.dorledex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DifficultySettingsTest {

    private static DifficultySettings settings(String yaml) {
        return DifficultySettings.resolve(Yaml.of(yaml), Map.of());
    }

    @Test
    void kothOverridesWinLeafByLeaf() {
        DifficultySettings settings = DifficultySettings.resolve(Yaml.of("""
                level: EASY
                mobs:
                  interval: 60
                  max-alive-mobs: 8
                """), Map.of("mobs.interval", 15));
        // The mobs.interval override replaces only that leaf, while max-alive-mobs and level still
        // come from the section.
        assertEquals(15, settings.interval());
        assertEquals(8, settings.maxAlive());
        assertEquals(WaveDifficulty.EASY, settings.difficulty());
    }

    @Test
    void mobsNeedTheMasterSwitchAndTheirOwn() {
        // mobs.enabled alone is not enough; the top-level enabled switch must be true.
        assertFalse(settings("mobs:\n  enabled: true").mobsEnabled());
        // With the switch on and no mobs.enabled key, mobs count as enabled.
        assertTrue(settings("enabled: true").mobsEnabled());
        assertFalse(settings("enabled: true\nmobs:\n  enabled: false").mobsEnabled());
    }

    @Test
    void numbersAreTruncatedClampedOrFallBackOnOtherTypes() {
        // 0 rises to 5, 7.9 truncates to 7, and a non-number such as "soon" gives 30.
        assertEquals(5, settings("mobs:\n  interval: 0").interval());
        assertEquals(7, settings("mobs:\n  interval: 7.9").interval());
        assertEquals(30, settings("mobs:\n  interval: soon").interval());
        // 500 is capped at 100, and on the next line a delay of -4 rises to 1.
        assertEquals(100, settings("mobs:\n  max-alive-mobs: 500").maxAlive());
        assertEquals(1, settings("mobs:\n  first-wave-delay: -4").firstDelay());
    }

    @Test
    void unknownLevelIsNormal() {
        // Names match without regard to case, while an unknown name or null gives NORMAL.
        assertEquals(WaveDifficulty.HARD, settings("level: hard").difficulty());
        assertEquals(WaveDifficulty.NORMAL, settings("level: brutal").difficulty());
        assertEquals(WaveDifficulty.NORMAL, WaveDifficulty.parse(null));
    }

    @Test
    void waveSizeGrowsByTheIncreaseTimesTheMultiplierRoundedUp() {
        assertEquals(12, WaveDifficulty.HARD.amount(4, 2, 3, 100));
        assertEquals(3, WaveDifficulty.EASY.amount(3, 1, 1, 100));
        assertEquals(3, WaveDifficulty.NORMAL.amount(3, 5, 0, 100));
        // With a last argument of 7, EXTREME's level comes out as 7; on the next line, a last
        // argument of 0 still gives an amount of 1.
        assertEquals(7, WaveDifficulty.EXTREME.level(2, 1, 3, 7));
        assertEquals(1, WaveDifficulty.NORMAL.amount(3, 1, 1, 0));
    }

    @Test
    void waveAmountAndLevelReadTheirClampedKeys() {
        DifficultySettings settings = settings("""
                level: HARD
                mobs:
                  amount-per-wave: 2
                  amount-increase-per-wave: 1
                  max-per-wave: 6
                  base-level: 0
                  level-per-wave: 2
                """);
        assertEquals(3, settings.waveAmount(1));
        // By wave 5 the amount has reached max-per-wave, 6, and stays there.
        assertEquals(6, settings.waveAmount(5));
        assertEquals(2, settings.waveLevel(1));
        // At HARD with level-per-wave 2, the level goes from 2 at wave 1 to 5 at wave 2.
        assertEquals(5, settings.waveLevel(2));
    }
}

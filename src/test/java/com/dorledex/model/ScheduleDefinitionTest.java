/*
 * Checks ScheduleDefinition.fromSection, which reads days, time and interval from a section but
 * takes announcements from the list passed in. It also checks write, which leaves out a missing
 * time and a zero interval.
 */
package com.dorledex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ScheduleDefinitionTest {

    @Test
    void badDaysAreSkippedAndTheRestKept() {
        ScheduleDefinition schedule = ScheduleDefinition.fromSection(
                Yaml.of("days: [' monday ', Funday, FRIDAY]\ntime: '20:30'"), List.of());
        // " monday " is trimmed and read without regard to case, and "Funday" is skipped without
        // discarding the other days.
        assertEquals(Set.of(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), schedule.days());
        assertEquals(LocalTime.of(20, 30), schedule.time());
    }

    @Test
    void badTimeIsNullAndNegativeIntervalIsZero() {
        ScheduleDefinition schedule = ScheduleDefinition.fromSection(Yaml.of("time: '25:99'\ninterval-minutes: -5"), List.of());
        // 25:99 is no valid time, so time is null; the interval of -5 rises to 0.
        assertNull(schedule.time());
        assertEquals(0, schedule.intervalMinutes());
    }

    @Test
    void announcementsComeFromTheDefaultsNotTheSection() {
        ScheduleDefinition schedule = ScheduleDefinition.fromSection(Yaml.of("announcements: [5]"), List.of(300, 60));
        // The section's own [5] is ignored in favor of the defaults passed in.
        assertEquals(List.of(300, 60), schedule.announcements());
    }

    @Test
    void noTimeAndNoIntervalAreLeftOutWhenWritten() {
        ScheduleDefinition schedule = ScheduleDefinition.fromSection(Yaml.of("days: [SUNDAY]\ninterval-minutes: 0"), List.of());
        YamlConfiguration yaml = new YamlConfiguration();
        schedule.write(yaml);
        assertFalse(yaml.contains("time"));
        assertFalse(yaml.contains("interval-minutes"));
        // Still equal after reading back, since the omitted keys read as a null time and a zero
        // interval.
        assertEquals(schedule, ScheduleDefinition.fromSection(Yaml.of(yaml.saveToString()), List.of()));
    }
}

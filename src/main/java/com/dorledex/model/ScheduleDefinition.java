/*
 * Builds one schedule rule from a config section, skipping bad entries, and writes its days, time
 * and interval back. Announcements come from the caller and are never read from or written to the
 * section.
 */
package com.dorledex.model;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One automatic KOTH event rule.
 */
public record ScheduleDefinition(
        Set<DayOfWeek> days,
        LocalTime time,
        int intervalMinutes,
        List<Integer> announcements
) {
    public static ScheduleDefinition fromSection(ConfigurationSection section, List<Integer> defaultAnnouncements) {
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (String value : section.getStringList("days")) {
            try {
                // Names match case-insensitively after trimming, so " monday" adds MONDAY; an
                // unknown name such as "funday" is skipped.
                days.add(DayOfWeek.valueOf(value.trim().toUpperCase()));
            } catch (IllegalArgumentException ignored) {
                // A bad day entry is skipped; the remaining days are kept.
            }
        }
        LocalTime time = null;
        String rawTime = section.getString("time");
        if (rawTime != null && !rawTime.isBlank()) {
            try {
                // LocalTime.parse expects ISO form such as "18:30"; a value like "6pm" leaves time
                // null.
                time = LocalTime.parse(rawTime);
            } catch (RuntimeException ignored) {
                time = null;
            }
        }
        int intervalMinutes = section.getInt("interval-minutes", 0);
        // A negative interval is stored as 0.
        return new ScheduleDefinition(days, time, Math.max(0, intervalMinutes), defaultAnnouncements);
    }

    public void write(ConfigurationSection section) {
        section.set("days", days.stream().map(Enum::name).collect(Collectors.toList()));
        // Setting null removes the key, so a missing time or an interval of 0 leaves no entry, and
        // reading the section back yields null and 0 again.
        section.set("time", time == null ? null : time.toString());
        section.set("interval-minutes", intervalMinutes <= 0 ? null : intervalMinutes);
    }
}

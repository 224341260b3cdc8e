/*
 * Holds capture rules as an immutable record that is read from a Bukkit configuration section and
 * written back under the same keys. fromSection lays a section over a fallback, or over the
 * built-in defaults when none is given, so any key left out keeps the fallback's value. write
 * emits every field, so a later fromSection call with that section reproduces the record. Numbers
 * are floored on read, and enum text is matched ignoring case and surrounding spaces; unknown text
 * falls back to the base value instead of failing.
 */
package com.dorledex.model;

import org.bukkit.configuration.ConfigurationSection;

public record CaptureSettings(
        CaptureMode mode,
        int requiredSeconds,
        int requiredPoints,
        double pointsPerSecond,
        double pointsDecayPerSecond,
        int eventDurationSeconds,
        ContestedBehavior contestedBehavior,
        ProgressMode progressMode,
        boolean resetOnLeave,
        boolean resetOnDeath,
        boolean resetOnDisconnect,
        boolean resetOnTeleport,
        boolean allowSameTeamInside,
        int minimumPlayers,
        CaptureOwnerType ownerType,
        boolean awardHighestProgressOnTimeout) {
    /**
     * Baseline used when fromSection gets a null fallback: TIME mode needing 300 seconds or 100
     * points, a 1,800-second event, all five boolean flags true, a minimum of one player, and
     * highest-progress award on timeout enabled.
     */
    public static CaptureSettings defaults() {
        return new CaptureSettings(
                CaptureMode.TIME,
                300,
                100,
                1D,
                1D,
                1_800,
                ContestedBehavior.PAUSE,
                ProgressMode.RESET,
                true,
                true,
                true,
                true,
                true,
                1,
                CaptureOwnerType.PLAYER,
                true);
    }

    public static CaptureSettings fromSection(ConfigurationSection section, CaptureSettings fallback) {
        final CaptureSettings base = fallback == null ? defaults() : fallback;
        // A missing section returns the base record itself; records cannot change, so sharing it
        // is fine.
        if (section == null) {
            return base;
        }
        // Each count is floored at 1 and each rate at 0.01, so a config value such as
        // required-seconds: 0 or points-per-second: -2 is read as 1 or 0.01 instead of being kept.
        return new CaptureSettings(
                parseEnum(CaptureMode.class, section.getString("mode"), base.mode),
                Math.max(1, section.getInt("required-seconds", base.requiredSeconds)),
                Math.max(1, section.getInt("required-points", base.requiredPoints)),
                Math.max(0.01D, section.getDouble("points-per-second", base.pointsPerSecond)),
                Math.max(0.01D, section.getDouble("points-decay-per-second", base.pointsDecayPerSecond)),
                Math.max(1, section.getInt("event-duration-seconds", base.eventDurationSeconds)),
                parseEnum(ContestedBehavior.class, section.getString("contested-behavior"), base.contestedBehavior),
                parseEnum(ProgressMode.class, section.getString("progress-mode"), base.progressMode),
                section.getBoolean("reset-on-leave", base.resetOnLeave),
                section.getBoolean("reset-on-death", base.resetOnDeath),
                section.getBoolean("reset-on-disconnect", base.resetOnDisconnect),
                section.getBoolean("reset-on-teleport", base.resetOnTeleport),
                section.getBoolean("allow-same-team-inside", base.allowSameTeamInside),
                Math.max(1, section.getInt("minimum-players", base.minimumPlayers)),
                parseEnum(CaptureOwnerType.class, section.getString("owner-type"), base.ownerType),
                section.getBoolean("award-highest-progress-on-timeout", base.awardHighestProgressOnTimeout));
    }

    /**
     * Enums are stored by constant name so parseEnum can read them back; the section must be
     * non-null.
     */
    public void write(ConfigurationSection section) {
        section.set("mode", mode.name());
        section.set("required-seconds", requiredSeconds);
        section.set("required-points", requiredPoints);
        section.set("points-per-second", pointsPerSecond);
        section.set("points-decay-per-second", pointsDecayPerSecond);
        section.set("event-duration-seconds", eventDurationSeconds);
        section.set("contested-behavior", contestedBehavior.name());
        section.set("progress-mode", progressMode.name());
        section.set("reset-on-leave", resetOnLeave);
        section.set("reset-on-death", resetOnDeath);
        section.set("reset-on-disconnect", resetOnDisconnect);
        section.set("reset-on-teleport", resetOnTeleport);
        section.set("allow-same-team-inside", allowSameTeamInside);
        section.set("minimum-players", minimumPlayers);
        section.set("owner-type", ownerType.name());
        section.set("award-highest-progress-on-timeout", awardHighestProgressOnTimeout);
    }

    /**
     * Turns ' pause ' into PAUSE before lookup; null, blank or unknown names return the fallback
     * because valueOf's IllegalArgumentException is caught.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, E fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}

/*
 * Resolves PlaceholderAPI requests for the dorledex identifier into text about KOTH events, their
 * schedules, capture progress, player stats and leaderboards. onRequest lowercases the key and
 * tries it in a fixed order: exact keys first, then the four regex-driven top-list families, then
 * per-player stats, and last the prefix-plus-KOTH-id keys in resolveKothPlaceholder. Every branch
 * reads live state from KothService, PlayerDataService and the optional ScheduleService and
 * returns a string. Empty, missing or inactive cases fall back to the configurable values from
 * PlaceholderService rather than to null. Schedule values stay unavailable until scheduleService
 * has been set.
 */
package com.dorledex.hook;

import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.placeholder.PlaceholderService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.service.ScheduleService;
import com.dorledex.user.PlayerData;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion answering %dorledex_<params>% requests with KOTH, schedule and
 * leaderboard values. The params are lowercased with Locale.ROOT before matching, so every KOTH id
 * passed to kothService.find is lowercase.
 */
public final class PlaceholderApiHook extends PlaceholderExpansion {
    /**
     * The pattern carries no zone, so a start time is printed as the wall-clock time in the
     * ZonedDateTime's own zone, with no conversion for the viewer.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Matches keys such as "top5", "top_5" and "top_5_points"; group 1 is the rank and the
     * optional group 2 is the field. matches() needs the whole key, so "top_wins_1" does not match
     * here.
     */
    private static final Pattern TOP_PATTERN = Pattern.compile("top_?(\\d+)(?:_(name_points|entry|line|name|points|wins|uuid))?");
    /**
     * Both spellings share one rank group and one field group, so "wins_top_2_points" and
     * "top_wins_2_points" resolve the same way.
     */
    private static final Pattern WINS_TOP_PATTERN = Pattern.compile("(?:wins_top_|top_wins_)(\\d+)(?:_(name_points|entry|line|name|points|wins|uuid))?");
    /**
     * The trailing id is greedy and the field group is optional, so "koth_top_3_points_castle"
     * gives field "points" and id "castle". "koth_top_3_points" backtracks to no field and id
     * "points". Alternatives are tried in order, so "name_points" is taken whole before "name".
     */
    private static final Pattern KOTH_TOP_PATTERN = Pattern.compile("(?:koth_top_|event_top_)(\\d+)(?:_(name_points|entry|line|name|points|wins|uuid))?_(.+)");
    /**
     * Same rank and field grammar as the other top patterns, applied to the first active KOTH
     * instead of a named one.
     */
    private static final Pattern ACTIVE_TOP_PATTERN = Pattern.compile("(?:active_top_|current_top_)(\\d+)(?:_(name_points|entry|line|name|points|wins|uuid))?");
    private final KothService kothService;
    private final PlayerDataService playerDataService;
    private final PlaceholderService placeholderService;
    private final String version;
    /**
     * Optional and not final. It is injected later through scheduleService(...), and while it is
     * null every schedule-related key returns the unavailable value.
     */
    private ScheduleService scheduleService;

    public PlaceholderApiHook(KothService kothService, PlayerDataService playerDataService, PlaceholderService placeholderService, String version) {
        this.kothService = kothService;
        this.playerDataService = playerDataService;
        this.placeholderService = placeholderService;
        // A null or blank version is reported to PlaceholderAPI as "unknown" so that getVersion
        // never returns an empty value.
        this.version = version == null || version.isBlank() ? "unknown" : version;
    }

    /**
     * Can be called at any time after construction. Requests served before this call report
     * schedule values as unavailable rather than failing.
     */
    public void scheduleService(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "dorledex";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Lowercasing with Locale.ROOT avoids locale-specific case rules, so all later
        // comparisons, regexes and KOTH ids work on lowercase text.
        String key = params.toLowerCase(Locale.ROOT);
        if (key.equals("active")) {
            return kothService.activeKoths().isEmpty() ? "false" : "true";
        }
        if (key.equals("active_count")) {
            return String.valueOf(kothService.activeKoths().size());
        }
        if (key.equals("active_name")) {
            // With several active KOTHs, only the first one from the stream order of activeKoths()
            // is shown. The single-KOTH keys below use the same first-element rule.
            return kothService.activeKoths().stream().findFirst().map(Koth::displayName).orElse(placeholderService.inactiveValue());
        }
        if (key.equals("active_id")) {
            return kothService.activeKoths().stream().findFirst().map(Koth::id).orElse(placeholderService.unavailableValue());
        }
        if (key.equals("koth_enabled") || key.equals("koth_active") || key.equals("koth_running")) {
            return kothService.activeKoths().isEmpty() ? "false" : "true";
        }
        if (key.equals("koth_id") || key.equals("active_koth_id")) {
            return kothService.activeKoths().stream().findFirst().map(Koth::id).orElse(placeholderService.unavailableValue());
        }
        if (key.equals("koth_name") || key.equals("active_koth_name")) {
            return kothService.activeKoths().stream().findFirst().map(Koth::displayName).orElse(placeholderService.inactiveValue());
        }
        if (key.equals("next_event") || key.equals("next_event_name") || key.equals("scheduler_next_name")) {
            return nextGlobalScheduleName();
        }
        if (key.equals("next_event_time") || key.equals("next_event_countdown") || key.equals("scheduler_next")) {
            return nextGlobalScheduleCountdown();
        }
        if (key.equals("next_event_seconds") || key.equals("scheduler_next_seconds")) {
            return nextGlobalScheduleSeconds();
        }
        if (key.equals("next_event_date") || key.equals("scheduler_next_date")) {
            return nextGlobalScheduleDate();
        }
        if (key.equals("next_event_local_time") || key.equals("next_event_time_local")
                || key.equals("next_event_local_date") || key.equals("next_event_date_local")
                || key.equals("scheduler_next_local_time") || key.equals("scheduler_next_time_local")) {
            return nextGlobalScheduleLocalDate(player);
        }
        if (key.equals("next_event_timezone") || key.equals("next_event_tz")) {
            return scheduleService == null ? placeholderService.unavailableValue() : scheduleService.displayZoneLabel(onlinePlayer(player));
        }
        if (key.equals("next_event_timezone_id") || key.equals("next_event_tzid")) {
            return scheduleService == null ? placeholderService.unavailableValue() : scheduleService.displayZoneId(onlinePlayer(player)).getId();
        }
        if (key.equals("active_arrow") || key.equals("active_distance") || key.equals("active_arrow_distance") || key.equals("active_distance_arrow")) {
            // Removing the "active_" prefix gives the direction mode: "arrow", "distance",
            // "arrow_distance" or "distance_arrow". The last two both reach the combined default
            // branch in direction.
            String mode = key.substring("active_".length());
            // With no active KOTH, the same "other-world" text that direction uses for an
            // unreachable target is returned.
            return kothService.activeKoths().stream().findFirst().map(koth -> direction(koth, player, mode)).orElseGet(() -> placeholderService.directionText("other-world", "✖"));
        }

        // The KOTH and active top families are tried before the plain top pattern. Their prefixes
        // can never satisfy TOP_PATTERN's full match, so this order only decides which resolver
        // runs first. A null result means the key did not match and the next resolver is tried.
        String kothTopValue = resolveKothTopPlaceholder(key);
        if (kothTopValue != null) {
            return kothTopValue;
        }
        kothTopValue = resolveActiveTopPlaceholder(key);
        if (kothTopValue != null) {
            return kothTopValue;
        }
        kothTopValue = resolveWinsTopPlaceholder(key);
        if (kothTopValue != null) {
            return kothTopValue;
        }

        // Keys that match a top pattern always return a string, possibly a fallback. Only keys
        // that match no pattern reach the player and KOTH lookups below.
        String topValue = resolveTopPlaceholder(key);
        if (topValue != null) {
            return topValue;
        }

        // Player stats are served only when PlaceholderAPI supplies a player. With a null player
        // these keys fall through to resolveKothPlaceholder, where no prefix matches and the
        // unavailable value is returned.
        if (player != null) {
            // Reads only the cache. A player with no cached entry shows "0" for numeric stats and
            // the unavailable value for language.
            Optional<PlayerData> data = playerDataService.cached(player.getUniqueId());
            if (key.equals("player_wins")) {
                return data.map(value -> String.valueOf(value.wins())).orElse("0");
            }
            if (key.equals("player_participations")) {
                return data.map(value -> String.valueOf(value.participations())).orElse("0");
            }
            if (key.equals("player_points")) {
                return data.map(value -> String.valueOf(value.points())).orElse("0");
            }
            if (key.equals("player_language")) {
                return data.map(value -> value.language() == null ? placeholderService.unavailableValue() : value.language()).orElse(placeholderService.unavailableValue());
            }
        }

        // Keys that matched an exact branch or a top pattern never get here, so a KOTH id such as
        // "count" cannot be reached through "active_count".
        return resolveKothPlaceholder(key, player);
    }

    private String resolveKothPlaceholder(String key, OfflinePlayer player) {
        // Order matters because the first prefix that matches wins. Longer prefixes must come
        // before shorter ones that share their start: "arrow_distance_" before "arrow_",
        // "next_start_seconds_" before "next_start_", "progress_seconds_" before "progress_",
        // "time_left_formatted_" before "time_left_". Otherwise the shorter prefix would take the
        // key and treat the rest as the id.
        String[] prefixes = new String[]{
                "arrow_distance_", "distance_arrow_", "arrow_", "distance_",
                "next_start_seconds_", "next_start_local_time_", "next_start_time_local_",
                "next_start_local_date_", "next_start_date_local_", "next_start_timezone_id_",
                "next_start_tzid_", "next_start_timezone_", "next_start_tz_", "next_start_time_",
                "next_start_date_", "next_start_",
                "scheduler_next_seconds_", "scheduler_next_local_time_", "scheduler_next_time_local_",
                "scheduler_next_local_date_", "scheduler_next_date_local_",
                "scheduler_next_timezone_id_", "scheduler_next_tzid_", "scheduler_next_timezone_",
                "scheduler_next_tz_", "scheduler_next_time_", "scheduler_next_date_", "scheduler_next_",
                "time_left_formatted_", "timeleft_formatted_", "timeleftf_",
                "remaining_time_formatted_", "percentage_formatted_", "percentagef_",
                "progress_percent_", "progress_unit_", "name_", "id_", "config_enabled_",
                "running_", "active_", "started_", "enabled_", "world_", "x_", "y_", "z_",
                "capture_mode_", "status_", "capture_player_", "capture_team_",
                "progress_seconds_", "progress_", "capture_points_",
                "required_seconds_", "required_points_", "required_progress_",
                "percentage_", "time_left_", "timeleft_", "remaining_time_",
                "elapsed_time_", "participants_"
        };
        // The loop returns on the first matching prefix even when the id is unknown.
        // "progress_seconds_foo" with no KOTH "foo" returns unavailable and never tries
        // "progress_" with id "seconds_foo".
        for (String prefix : prefixes) {
            if (key.startsWith(prefix)) {
                // Everything after the prefix is the KOTH id, underscores included. For example,
                // "time_left_main_hill" gives id "main_hill".
                String id = key.substring(prefix.length());
                // The switch selects on the matched prefix string, so every prefix in the array
                // needs a case here. An unknown id gives the unavailable value through the orElse
                // below.
                return kothService.find(id).map(koth -> switch (prefix) {
                    case "arrow_distance_", "distance_arrow_" -> direction(koth, player, "arrow_distance");
                    case "arrow_" -> direction(koth, player, "arrow");
                    case "distance_" -> direction(koth, player, "distance");
                    case "next_start_seconds_", "scheduler_next_seconds_" -> nextScheduleSeconds(koth);
                    case "next_start_local_time_", "next_start_time_local_",
                            "next_start_local_date_", "next_start_date_local_",
                            "scheduler_next_local_time_", "scheduler_next_time_local_",
                            "scheduler_next_local_date_", "scheduler_next_date_local_" -> nextScheduleLocalDate(koth, player);
                    case "next_start_timezone_", "next_start_tz_",
                            "scheduler_next_timezone_", "scheduler_next_tz_" -> scheduleService == null
                            ? placeholderService.unavailableValue()
                            : scheduleService.displayZoneLabel(onlinePlayer(player));
                    case "next_start_timezone_id_", "next_start_tzid_",
                            "scheduler_next_timezone_id_", "scheduler_next_tzid_" -> scheduleService == null
                            ? placeholderService.unavailableValue()
                            : scheduleService.displayZoneId(onlinePlayer(player)).getId();
                    case "next_start_time_", "next_start_date_",
                            "scheduler_next_time_", "scheduler_next_date_" -> nextScheduleDate(koth);
                    case "next_start_", "scheduler_next_" -> nextScheduleCountdown(koth);
                    // The formatted remaining time uses formatDuration. Example: 3725 seconds left
                    // renders as "1h 2m 5s".
                    case "time_left_formatted_", "timeleft_formatted_", "timeleftf_", "remaining_time_formatted_" -> isInactive(koth)
                            ? placeholderService.inactiveTimeFormattedValue()
                            : formatDuration(remainingSeconds(koth));
                    // The progress percentage is printed with one decimal and a literal percent
                    // sign, e.g. 42.25 becomes "42.3%" with the default locale's decimal mark.
                    // progress_percent_ and percentage_ give the same number without the sign.
                    case "percentage_formatted_", "percentagef_" -> isInactive(koth)
                            ? placeholderService.inactivePercentageFormattedValue()
                            : String.format("%.1f%%", koth.progressPercentage());
                    case "progress_percent_" -> isInactive(koth)
                            ? placeholderService.inactivePercentageValue()
                            : String.format("%.1f", koth.progressPercentage());
                    case "name_" -> koth.displayName();
                    case "id_" -> koth.id();
                    case "config_enabled_" -> String.valueOf(koth.enabled());
                    // These four aliases all report whether KothService currently runs the KOTH.
                    // config_enabled_ reports the configured flag instead.
                    case "running_", "active_", "started_", "enabled_" -> String.valueOf(kothService.isRunning(koth));
                    case "world_" -> koth.center() == null ? placeholderService.unavailableValue() : koth.center().worldName();
                    // Coordinates are rounded to the nearest whole block for display. A KOTH
                    // without a center shows the unavailable value for world and all three axes.
                    case "x_" -> koth.center() == null ? placeholderService.unavailableValue() : String.valueOf(Math.round(koth.center().x()));
                    case "y_" -> koth.center() == null ? placeholderService.unavailableValue() : String.valueOf(Math.round(koth.center().y()));
                    case "z_" -> koth.center() == null ? placeholderService.unavailableValue() : String.valueOf(Math.round(koth.center().z()));
                    case "capture_mode_" -> placeholderService.captureModeLabel(koth.captureSettings().mode());
                    case "status_" -> placeholderService.statusLabel(koth.status());
                    // A blank capturing name, meaning nobody is capturing, is replaced by the
                    // configured no-player text.
                    case "capture_player_" -> koth.capturingPlayerName().isBlank() ? placeholderService.noPlayerValue() : koth.capturingPlayerName();
                    case "capture_team_" -> koth.capturingTeamName().isBlank() ? placeholderService.noPlayerValue() : koth.capturingTeamName();
                    case "progress_seconds_" -> isInactive(koth) ? placeholderService.inactiveNumberValue() : String.valueOf(koth.progressSeconds());
                    case "progress_" -> isInactive(koth) ? placeholderService.inactiveNumberValue() : String.valueOf(koth.progressValue());
                    case "capture_points_" -> isInactive(koth) ? placeholderService.inactiveNumberValue() : String.valueOf(koth.capturePoints());
                    case "required_seconds_" -> String.valueOf(koth.captureSettings().requiredSeconds());
                    case "required_points_" -> String.valueOf(koth.captureSettings().requiredPoints());
                    case "required_progress_" -> String.valueOf(koth.requiredProgress());
                    case "progress_unit_" -> placeholderService.progressUnitLabel(koth);
                    case "percentage_" -> isInactive(koth) ? placeholderService.inactivePercentageValue() : String.format("%.1f", koth.progressPercentage());
                    // Raw remaining seconds, clamped at zero by remainingSeconds. remaining_time_
                    // is a separate case that gives the same result.
                    case "time_left_", "timeleft_" -> isInactive(koth) ? placeholderService.inactiveTimeValue() : String.valueOf(remainingSeconds(koth));
                    case "remaining_time_" -> isInactive(koth) ? placeholderService.inactiveTimeValue() : String.valueOf(remainingSeconds(koth));
                    // Elapsed time is reported even for inactive KOTHs, unlike progress and time
                    // left, which switch to inactive values.
                    case "elapsed_time_" -> String.valueOf(koth.elapsed().toSeconds());
                    case "participants_" -> String.valueOf(koth.participants().size());
                    default -> placeholderService.unavailableValue();
                }).orElse(placeholderService.unavailableValue());
            }
        }
        return placeholderService.unavailableValue();
    }

    /**
     * Ranks are 1-based. A missing field defaults to "name", and a rank outside the leaderboard
     * returns the per-field fallback instead of null.
     */
    private String resolveTopPlaceholder(String key) {
        Matcher matcher = TOP_PATTERN.matcher(key);
        if (!matcher.matches()) {
            return null;
        }

        int rank;
        try {
            // The digit group can exceed int range, e.g. "top_99999999999". parseInt then throws,
            // and the key is answered with the unavailable value.
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return placeholderService.unavailableValue();
        }

        String field = matcher.group(2) == null ? "name" : matcher.group(2);
        // Rank 0 is the only value below 1 the regex allows, since it accepts digits only. It is
        // treated as an empty slot.
        if (rank < 1) {
            return topFallback(field);
        }

        // Asks for exactly rank entries. A result shorter than rank means that position is not
        // filled yet; for example, rank 5 with only three ranked players gives the fallback.
        List<PlayerData> leaderboard = playerDataService.leaderboardByPoints(rank);
        if (leaderboard.size() < rank) {
            return topFallback(field);
        }

        // Converts the 1-based rank to a list index: rank 1 reads element 0.
        PlayerData data = leaderboard.get(rank - 1);
        return switch (field) {
            case "name_points", "entry", "line" -> placeholderService.formatTopEntry(data);
            case "points" -> String.valueOf(data.points());
            case "wins" -> String.valueOf(data.wins());
            case "uuid" -> data.playerId().toString();
            // "name" and any other field the regex allows but the switch does not list resolve to
            // the player's name, or to the no-player text when it is null or blank.
            default -> data.playerName() == null || data.playerName().isBlank()
                    ? placeholderService.noPlayerValue()
                    : data.playerName();
        };
    }

    /**
     * Mirrors resolveTopPlaceholder, but ranks by wins and uses the wins-specific entry format and
     * fallback from PlaceholderService.
     */
    private String resolveWinsTopPlaceholder(String key) {
        Matcher matcher = WINS_TOP_PATTERN.matcher(key);
        if (!matcher.matches()) {
            return null;
        }

        int rank;
        try {
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return placeholderService.unavailableValue();
        }

        String field = matcher.group(2) == null ? "name" : matcher.group(2);
        if (rank < 1) {
            return placeholderService.winsTopFallback(field);
        }

        // The same size check as the points board: a list shorter than the rank means the slot is
        // empty.
        List<PlayerData> leaderboard = playerDataService.leaderboardByWins(rank);
        if (leaderboard.size() < rank) {
            return placeholderService.winsTopFallback(field);
        }

        PlayerData data = leaderboard.get(rank - 1);
        return switch (field) {
            case "name_points", "entry", "line" -> placeholderService.formatWinsTopEntry(data);
            case "points" -> String.valueOf(data.points());
            case "wins" -> String.valueOf(data.wins());
            case "uuid" -> data.playerId().toString();
            default -> data.playerName() == null || data.playerName().isBlank()
                    ? placeholderService.noPlayerValue()
                    : data.playerName();
        };
    }

    /**
     * Range and empty-slot handling are left to placeholderService.kothTopValue. Rank 0 and ranks
     * beyond the participants are passed through unchanged.
     */
    private String resolveKothTopPlaceholder(String key) {
        Matcher matcher = KOTH_TOP_PATTERN.matcher(key);
        if (!matcher.matches()) {
            return null;
        }

        int rank;
        try {
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return placeholderService.unavailableValue();
        }

        String field = matcher.group(2) == null ? "name" : matcher.group(2);
        // The id is whatever follows the rank and optional field, e.g. "event_top_1_wins_arena_2"
        // gives id "arena_2".
        String id = matcher.group(3);
        return kothService.find(id)
                .map(koth -> placeholderService.kothTopValue(koth, rank, field))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * Unlike the KOTH-specific variant, having no active KOTH is not an error here: it gives the
     * same empty-slot fallback as an unfilled points leaderboard.
     */
    private String resolveActiveTopPlaceholder(String key) {
        Matcher matcher = ACTIVE_TOP_PATTERN.matcher(key);
        if (!matcher.matches()) {
            return null;
        }

        int rank;
        try {
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return placeholderService.unavailableValue();
        }

        String field = matcher.group(2) == null ? "name" : matcher.group(2);
        // Only the first active KOTH is ranked, matching the single-KOTH rule used by the exact
        // "active_*" keys.
        return kothService.activeKoths().stream()
                .findFirst()
                .map(koth -> placeholderService.kothTopValue(koth, rank, field))
                .orElse(topFallback(field));
    }

    /**
     * Fills an empty leaderboard slot per field. Entry-style fields get formatTopEntry(null),
     * numeric fields get "0", uuid gets unavailable and names get the no-player text.
     */
    private String topFallback(String field) {
        return switch (field) {
            case "name_points", "entry", "line" -> placeholderService.formatTopEntry(null);
            case "points", "wins" -> "0";
            case "uuid" -> placeholderService.unavailableValue();
            default -> placeholderService.noPlayerValue();
        };
    }

    /**
     * The next global entry comes from scheduleService.nextScheduledKoth(). With no scheduled KOTH
     * the result is the unavailable value.
     */
    private String nextGlobalScheduleName() {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> entry.koth().displayName())
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * The countdown is clamped at zero by secondsUntil, so a start time that has just passed shows
     * "0s" until the schedule moves on.
     */
    private String nextGlobalScheduleCountdown() {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> formatDuration(secondsUntil(entry.startAt())))
                .orElse(placeholderService.unavailableValue());
    }

    private String nextGlobalScheduleSeconds() {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> String.valueOf(secondsUntil(entry.startAt())))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * Formats the start in its own zone using DATE_TIME_FORMATTER. The local variant below uses
     * the viewer's display zone instead.
     */
    private String nextGlobalScheduleDate() {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> DATE_TIME_FORMATTER.format(entry.startAt()))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * Only an online player can influence the display zone. Offline or null players pass null to
     * formatDisplayTime.
     */
    private String nextGlobalScheduleLocalDate(OfflinePlayer player) {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> scheduleService.formatDisplayTime(entry.startAt(), onlinePlayer(player)))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * Per-KOTH counterpart of the global countdown, using the next run reported for that KOTH.
     */
    private String nextScheduleCountdown(Koth koth) {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextRun(koth)
                .map(next -> formatDuration(secondsUntil(next)))
                .orElse(placeholderService.unavailableValue());
    }

    private String nextScheduleSeconds(Koth koth) {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextRun(koth)
                .map(next -> String.valueOf(secondsUntil(next)))
                .orElse(placeholderService.unavailableValue());
    }

    private String nextScheduleDate(Koth koth) {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextRun(koth)
                .map(DATE_TIME_FORMATTER::format)
                .orElse(placeholderService.unavailableValue());
    }

    private String nextScheduleLocalDate(Koth koth, OfflinePlayer player) {
        if (scheduleService == null) {
            return placeholderService.unavailableValue();
        }
        return scheduleService.nextRun(koth)
                .map(next -> scheduleService.formatDisplayTime(next, onlinePlayer(player)))
                .orElse(placeholderService.unavailableValue());
    }

    /**
     * Builds an arrow and/or horizontal distance from the viewer to the KOTH center. Any case
     * where the two cannot be compared returns the "other-world" text.
     */
    private String direction(Koth koth, OfflinePlayer offline, String mode) {
        Player player = onlinePlayer(offline);
        Location target = koth.center() == null ? null : koth.center().toLocation();
        // Computed up front because there are four separate exits that return it.
        String elsewhere = placeholderService.directionText("other-world", "✖");
        // An offline viewer, a KOTH without a center, or a center whose world is not loaded all
        // count as unreachable.
        if (player == null || target == null || target.getWorld() == null) {
            return elsewhere;
        }
        Location from;
        try {
            // A failure while reading the player's location is treated as unreachable instead of
            // being passed on to PlaceholderAPI.
            from = player.getLocation();
        } catch (RuntimeException ignored) {
            return elsewhere;
        }
        // Distances and bearings only make sense inside one world, so a viewer in another world
        // gets the "other-world" text.
        if (!target.getWorld().equals(from.getWorld())) {
            return elsewhere;
        }

        double dx = target.getX() - from.getX();
        double dz = target.getZ() - from.getZ();
        // The distance ignores height and uses only x and z, rounded to whole blocks. For example,
        // dx 3 and dz 4 gives 5.
        long distance = Math.round(Math.hypot(dx, dz));
        String arrow = placeholderService.directionText("here", "●");
        // Within 3 blocks, or while standing inside the KOTH region, the "here" marker is kept
        // instead of a direction arrow.
        if (distance >= 3 && (koth.region() == null || !koth.region().contains(from))) {
            // Bearing to the target relative to the player's yaw, picked from eight 45-degree sectors
            double yaw = Math.toDegrees(Math.atan2(-dx, dz));
            // Java's % keeps the sign, so adding 360 and taking % again maps any difference into 0
            // to 360. Example: target yaw 0 and player yaw 90 gives ((−90 % 360) + 360) % 360 =
            // 270.
            double relative = ((yaw - from.getYaw()) % 360.0 + 360.0) % 360.0;
            // Rounding to the nearest sector and taking % 8 maps 337.5 degrees and above back to
            // sector 0, straight ahead. For example, 270 gives 6 and 350 gives round(7.78) = 8,
            // which becomes 0.
            int segment = (int) Math.round(relative / 45.0) % 8;
            // directionArrows() must hold at least eight entries, indexed by sector from 0 (ahead)
            // onward.
            arrow = placeholderService.directionArrows().get(segment);
        }
        String meters = String.valueOf(distance);
        // Any mode other than "arrow" or "distance", including "arrow_distance" and
        // "distance_arrow", uses the combined format.
        return switch (mode) {
            case "arrow" -> arrow;
            case "distance" -> placeholderService.directionText("distance-format", "<distance>m").replace("<distance>", meters);
            default -> placeholderService.directionText("arrow-distance-format", "<arrow> <distance>m")
                    .replace("<arrow>", arrow)
                    .replace("<distance>", meters);
        };
    }

    /**
     * Returns null for a null or offline player. Callers treat null as having no live location or
     * viewer zone.
     */
    private Player onlinePlayer(OfflinePlayer player) {
        return player == null ? null : player.getPlayer();
    }

    private long secondsUntil(ZonedDateTime startAt) {
        // "Now" is taken in the target's own zone, and a negative gap is clamped to 0, so past
        // start times never give negative countdowns.
        return Math.max(0, Duration.between(ZonedDateTime.now(startAt.getZone()), startAt).toSeconds());
    }

    /**
     * Returns 0 for finished, stopped or inactive KOTHs. Otherwise it returns the configured event
     * length minus elapsed seconds, never below zero.
     */
    private long remainingSeconds(Koth koth) {
        if (koth.status() == KothStatus.FINISHED || koth.status() == KothStatus.STOPPED || koth.status() == KothStatus.INACTIVE) {
            return 0;
        }
        // Example: an event duration of 600 seconds with 650 elapsed gives max(0, −50) = 0.
        return Math.max(0, koth.captureSettings().eventDurationSeconds() - koth.elapsed().toSeconds());
    }

    /**
     * A null KOTH also counts as inactive, so callers get the configured inactive placeholder for
     * it.
     */
    private boolean isInactive(Koth koth) {
        return koth == null || koth.status() == KothStatus.FINISHED || koth.status() == KothStatus.STOPPED || koth.status() == KothStatus.INACTIVE;
    }

    /**
     * Shows at most three units and drops the smallest once days appear. For example, 90061
     * seconds becomes "1d 1h 1m", 3725 becomes "1h 2m 5s" and 59 becomes "59s".
     */
    private String formatDuration(long seconds) {
        seconds = Math.max(0, seconds);
        long days = seconds / 86_400;
        long hours = (seconds % 86_400) / 3_600;
        long minutes = (seconds % 3_600) / 60;
        long remainingSeconds = seconds % 60;
        // Each branch keeps the inner zero units, so 3600 seconds shows as "1h 0m 0s" rather than
        // "1h".
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m " + remainingSeconds + "s";
        }
        if (minutes > 0) {
            return minutes + "m " + remainingSeconds + "s";
        }
        return remainingSeconds + "s";
    }
}

/*
 * Turns placeholder keys into display strings for KOTH events. Built-in keys are registered once
 * in the constructor as lambdas on a PlaceholderRegistry and are resolved against a
 * PlaceholderContext that carries an optional player and KOTH. External text goes through
 * PlaceholderAPI and MiniPlaceholders by reflection. The lambdas read the service fields and the
 * text fields when they are called, so services wired later through the setters, and values loaded
 * by reload(), take effect without registering anything again. Lookups that lack a service,
 * player, KOTH or data return a fallback string such as unavailableValue or "0", and the helper
 * methods format countdowns, leaderboard rows, distances and facing arrows.
 */
package com.dorledex.placeholder;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.model.CaptureMode;
import com.dorledex.model.DifficultySettings;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.service.CaptureService;
import com.dorledex.service.KothService;
import com.dorledex.service.MobWaveService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.service.ScheduleService;
import com.dorledex.user.PlayerData;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * The class can be used right after construction, and every built-in key is registered at that
 * point. Services can be handed in through the setters as they become available, and reload()
 * replaces the field defaults with configured text. Resolution works at each of these stages and
 * returns fallbacks for anything not yet wired.
 */
public final class PlaceholderService {
    /**
     * Matches one %token% that has at least one character and no percent sign or whitespace
     * inside, such as "%player_name%". In "50% off 20%" the span between the signs holds spaces,
     * so nothing matches and that text is left alone.
     */
    private static final Pattern PERCENT_PLACEHOLDER = Pattern.compile("%[^%\\s]+%");
    /**
     * Uses a 24-hour pattern with no zone field and is applied to ZonedDateTime values in their
     * own zone. The player-local variants format through ScheduleService instead.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * The eight arrows of directionArrow, clockwise from straight ahead, one per 45-degree sector.
     */
    private static final List<String> DIRECTION_ARROWS = List.of("\u2b06", "\u2197", "\u27a1", "\u2198", "\u2b07", "\u2199", "\u2b05", "\u2196");
    /**
     * configuredLabel and difficulty() read this on every call, whereas the text fields below are
     * copied from it only in reload().
     */
    private final ConfigManager configManager;
    /**
     * Holds every key added in registerBuiltIns. registry() exposes it, so other code can register
     * keys into the same table.
     */
    private final PlaceholderRegistry registry = new PlaceholderRegistry();
    /**
     * Used only to escape tags in PlaceholderAPI output when external MiniMessage is not allowed.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * The KOTH, player-data, schedule and capture services start null and are filled by the
     * setters. Each resolver that uses one checks it for null first, so keys resolved before
     * wiring give fallbacks instead of failing.
     */
    private KothService kothService;
    private PlayerDataService playerDataService;
    private ScheduleService scheduleService;
    private CaptureService captureService;
    private MobWaveService mobWaveService;

    /**
     * Each initializer matches the default that reload() uses for a missing key, so output before
     * the first reload is the same as with an empty placeholders section.
     */
    private boolean placeholderApiEnabled = true;
    private boolean miniPlaceholdersEnabled = true;
    /**
     * When false, PlaceholderAPI output is tag-escaped token by token and MiniPlaceholders is
     * skipped entirely.
     */
    private boolean allowExternalMiniMessage = false;
    private String unavailableValue = "N/A";
    private String inactiveValue = "Inactivo";
    private String noPlayerValue = "Nadie";
    private String inactiveNumberValue = "0";
    private String inactivePercentageValue = "0.0";
    private String inactivePercentageFormattedValue = "0.0%";
    private String inactiveTimeValue = "0";
    private String inactiveTimeFormattedValue = "0s";
    /**
     * Entry formats accept <name>, <player>, <points>, <wins> and <uuid>, and the same names
     * between percent signs. See formatTopEntry.
     */
    private String topEntryFormat = "<name> - <points> puntos";
    private String winsTopEntryFormat = "<name> - <wins> victorias";
    /**
     * The distance formats take <distance>, and the arrow format also takes <arrow>.
     */
    private String distanceMetersFormat = "<distance>m";
    private String distanceBlocksFormat = "<distance> bloques";
    private String distanceArrowFormat = "<distance>m <arrow>";
    /**
     * The distance and arrow methods return this when the player and the KOTH are in worlds with
     * different names.
     */
    private String differentWorldValue = "Otro Mundo";

    /**
     * Registration happens here, before any reload(). It works because each lambda reads the
     * fields through the enclosing instance at call time instead of copying their values.
     */
    public PlaceholderService(ConfigManager configManager) {
        this.configManager = configManager;
        registerBuiltIns();
    }

    /**
     * Null arguments are accepted; any service left null makes its placeholders return fallbacks.
     */
    public void services(KothService kothService, PlayerDataService playerDataService) {
        this.kothService = kothService;
        this.playerDataService = playerDataService;
    }

    public void scheduleService(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    public void captureService(CaptureService captureService) {
        this.captureService = captureService;
    }

    public void mobWaveService(MobWaveService mobWaveService) {
        this.mobWaveService = mobWaveService;
    }

    /**
     * Copies each setting into its field once. The registered lambdas pick up the new values on
     * their next call without being registered again, and every default passed here equals the
     * matching field initializer.
     */
    public void reload() {
        FileConfiguration config = configManager.config();
        placeholderApiEnabled = config.getBoolean("placeholders.placeholderapi.enabled", true);
        miniPlaceholdersEnabled = config.getBoolean("placeholders.miniplaceholders.enabled", true);
        allowExternalMiniMessage = config.getBoolean("placeholders.parsing.allow-minimessage-from-external-placeholders", false);
        unavailableValue = config.getString("placeholders.unavailable-value", "N/A");
        inactiveValue = config.getString("placeholders.inactive-value", "Inactivo");
        noPlayerValue = config.getString("placeholders.no-player-value", "Nadie");
        inactiveNumberValue = config.getString("placeholders.inactive-number-value", "0");
        inactivePercentageValue = config.getString("placeholders.inactive-percentage-value", "0.0");
        inactivePercentageFormattedValue = config.getString("placeholders.inactive-percentage-formatted-value", "0.0%");
        inactiveTimeValue = config.getString("placeholders.inactive-time-value", "0");
        inactiveTimeFormattedValue = config.getString("placeholders.inactive-time-formatted-value", "0s");
        topEntryFormat = config.getString("placeholders.top-entry-format", "<name> - <points> puntos");
        winsTopEntryFormat = config.getString("placeholders.wins-top-entry-format", "<name> - <wins> victorias");
        distanceMetersFormat = config.getString("placeholders.distance-meters-format", "<distance>m");
        distanceBlocksFormat = config.getString("placeholders.distance-blocks-format", "<distance> bloques");
        distanceArrowFormat = config.getString("placeholders.distance-arrow-format", "<distance>m <arrow>");
        differentWorldValue = config.getString("placeholders.different-world-value", "Otro Mundo");
    }

    public PlaceholderRegistry registry() {
        return registry;
    }

    /**
     * A null context becomes PlaceholderContext.empty(). The lambdas depend on this, because
     * koth(context) and context.player() use the context without a null check.
     */
    public String resolveInternal(String input, PlaceholderContext context) {
        return registry.resolve(input, context == null ? PlaceholderContext.empty() : context);
    }

    /**
     * PlaceholderAPI runs first and MiniPlaceholders then sees its output. Each step needs a
     * non-null player, its toggle on and its plugin loaded, otherwise the text passes through
     * unchanged. A null input becomes an empty string, and neither step returns null, so the
     * result is never null.
     */
    public String resolveExternal(String input, Player player) {
        String output = input == null ? "" : input;
        if (player != null && placeholderApiEnabled && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            output = resolvePlaceholderApi(output, player);
        }
        if (player != null && miniPlaceholdersEnabled && Bukkit.getPluginManager().getPlugin("MiniPlaceholders") != null) {
            output = resolveMiniPlaceholders(output, player);
        }
        return output;
    }

    /**
     * Reads one external placeholder, such as a combat flag, as a boolean. An unresolved
     * placeholder or any other text gives null, so callers can tell "unknown" from false.
     */
    public Boolean resolveExternalBoolean(String placeholder, Player player) {
        // Case and surrounding whitespace are ignored under the root locale, so " Yes " reads as
        // TRUE. The empty string produced for a null placeholder falls to the default branch and
        // gives null.
        return switch (resolveExternal(placeholder, player).trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes" -> Boolean.TRUE;
            case "false", "no" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * These accessors expose the current fallback texts, so other components can print the same
     * words the placeholders use.
     */
    public String unavailableValue() {
        return unavailableValue;
    }

    public String inactiveValue() {
        return inactiveValue;
    }

    public String noPlayerValue() {
        return noPlayerValue;
    }

    public String inactiveNumberValue() {
        return inactiveNumberValue;
    }

    public String inactivePercentageValue() {
        return inactivePercentageValue;
    }

    public String inactivePercentageFormattedValue() {
        return inactivePercentageFormattedValue;
    }

    public String inactiveTimeValue() {
        return inactiveTimeValue;
    }

    public String inactiveTimeFormattedValue() {
        return inactiveTimeFormattedValue;
    }

    /**
     * Looks up placeholders.labels.status.<enum name>. For example, INACTIVE reads
     * placeholders.labels.status.INACTIVE and shows "INACTIVE" when that key is missing or blank.
     * A null status counts as no event and shows inactiveValue.
     */
    public String statusLabel(KothStatus status) {
        if (status == null) {
            return inactiveValue;
        }
        return configuredLabel("placeholders.labels.status." + status.name(), status.name());
    }

    /**
     * Uses the same lookup under capture-mode, but a null mode shows unavailableValue rather than
     * the inactive text.
     */
    public String captureModeLabel(CaptureMode mode) {
        if (mode == null) {
            return unavailableValue;
        }
        return configuredLabel("placeholders.labels.capture-mode." + mode.name(), mode.name());
    }

    /**
     * The KOTH's unit string is used verbatim as the last path segment, so its case must match the
     * config key.
     */
    public String progressUnitLabel(Koth koth) {
        if (koth == null) {
            return unavailableValue;
        }
        String unit = koth.progressUnit();
        return configuredLabel("placeholders.labels.progress-unit." + unit, unit);
    }

    /**
     * Texts of the PlaceholderAPI direction placeholders, from "placeholders.direction.<key>";
     * a missing or blank entry gives the caller's fallback.
     */
    public String directionText(String key, String fallback) {
        return configuredLabel("placeholders.direction." + key, fallback);
    }

    /**
     * Returns the same list instance on every call. List.of makes it unmodifiable, so callers
     * cannot change the shared arrows.
     */
    public List<String> directionArrows() {
        return DIRECTION_ARROWS;
    }

    /**
     * PlaceholderAPI is looked up by class name, so no PlaceholderAPI class is linked at compile
     * time. Any ReflectiveOperationException returns the input unchanged, and that includes an
     * InvocationTargetException wrapping a failure inside the called method.
     */
    private String resolvePlaceholderApi(String input, Player player) {
        try {
            Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Method setPlaceholders = api.getMethod("setPlaceholders", Player.class, String.class);
            // When MiniMessage is allowed, the whole string goes through in one call and any tags
            // in the expansion output stay live.
            if (allowExternalMiniMessage) {
                return String.valueOf(setPlaceholders.invoke(null, player, input));
            }
            // Resolve each %placeholder% separately so its output can be tag-escaped before insertion
            Matcher matcher = PERCENT_PLACEHOLDER.matcher(input);
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                String token = matcher.group();
                // Only the matched token is passed in, so text between tokens never goes through
                // PlaceholderAPI.
                String replacement = String.valueOf(setPlaceholders.invoke(null, player, token));
                // quoteReplacement keeps any $ or \ in the escaped value literal. Without it,
                // appendReplacement would read them as group references or escapes; a value of
                // "$5", for instance, would throw because the pattern has no group 5.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(miniMessage.escapeTags(replacement)));
            }
            // Copies the text after the last token. With no tokens the whole input is copied, so
            // the output equals the input.
            matcher.appendTail(buffer);
            return buffer.toString();
        } catch (ReflectiveOperationException exception) {
            return input;
        }
    }

    /**
     * This step is gated on allowExternalMiniMessage and, unlike the PlaceholderAPI path, has no
     * escaped mode. When MiniMessage is disallowed the text is returned as is.
     */
    private String resolveMiniPlaceholders(String input, Player player) {
        if (!allowExternalMiniMessage) {
            return input;
        }
        try {
            // Both classes are looked up by name, and the player is passed as the Audience
            // argument to parse. A missing class or method, or an exception thrown inside parse,
            // returns the input.
            Class<?> audienceClass = Class.forName("net.kyori.adventure.audience.Audience");
            Class<?> api = Class.forName("io.github.miniplaceholders.api.MiniPlaceholders");
            Method method = api.getMethod("parse", audienceClass, String.class);
            Object result = method.invoke(null, player, input);
            // A null result keeps the input text.
            return result == null ? input : String.valueOf(result);
        } catch (ReflectiveOperationException exception) {
            return input;
        }
    }

    /**
     * Each key maps to a lambda that runs on every resolve, and many keys are aliases, such as
     * koth_status and status, or koth_x and x. Per-KOTH keys need a KOTH in the context and
     * otherwise give a fallback. Distance and arrow keys without the active_ prefix fall back to
     * the first active KOTH.
     */
    private void registerBuiltIns() {
        registry.register("player", context -> playerName(context));
        registry.register("player_name", context -> playerName(context));
        registry.register("player_uuid", context -> context.player() == null ? unavailableValue : context.player().getUniqueId().toString());
        // Reads only cached player data, so a player whose data is not cached shows
        // unavailableValue, as does a null language.
        registry.register("language", context -> {
            if (playerDataService == null || context.player() == null) {
                return unavailableValue;
            }
            return playerDataService.cached(context.player().getUniqueId())
                    .map(data -> data.language() == null ? unavailableValue : data.language())
                    .orElse(unavailableValue);
        });
        registry.register("koth_id", context -> koth(context).map(Koth::id).orElse(unavailableValue));
        registry.register("koth_name", context -> koth(context).map(Koth::displayName).orElse(unavailableValue));
        // With a KOTH in the context, this reports whether KothService counts that KOTH as
        // running. Without one, it reports whether any KOTH is active, so koth_enabled,
        // koth_active and koth_running always give the same result.
        registry.register("koth_enabled", context -> koth(context).map(koth -> String.valueOf(isRunning(koth))).orElse(String.valueOf(kothService != null && !kothService.activeKoths().isEmpty())));
        registry.register("koth_active", context -> koth(context).map(koth -> String.valueOf(isRunning(koth))).orElse(String.valueOf(kothService != null && !kothService.activeKoths().isEmpty())));
        registry.register("koth_running", context -> koth(context).map(koth -> String.valueOf(isRunning(koth))).orElse(String.valueOf(kothService != null && !kothService.activeKoths().isEmpty())));
        // Reports the KOTH's own enabled flag, not the running state the three keys above report.
        registry.register("koth_config_enabled", context -> koth(context).map(koth -> String.valueOf(koth.enabled())).orElse(unavailableValue));
        registry.register("active_koth_id", context -> activeKoth().map(Koth::id).orElse(unavailableValue));
        // active_koth_name falls back to inactiveValue, whereas active_koth_id falls back to
        // unavailableValue.
        registry.register("active_koth_name", context -> activeKoth().map(Koth::displayName).orElse(inactiveValue));
        registry.register("koth_status", context -> koth(context).map(koth -> statusLabel(koth.status())).orElse(inactiveValue));
        registry.register("status", context -> koth(context).map(koth -> statusLabel(koth.status())).orElse(inactiveValue));
        // A KOTH without a center gives unavailableValue here, even though the distance keys can
        // still use its region center through kothLocation.
        registry.register("koth_world", context -> koth(context).map(koth -> koth.center() == null ? unavailableValue : koth.center().worldName()).orElse(unavailableValue));
        registry.register("world", context -> koth(context).map(koth -> koth.center() == null ? unavailableValue : koth.center().worldName()).orElse(unavailableValue));
        registry.register("koth_x", context -> kothCoordinate(context, "x"));
        registry.register("koth_y", context -> kothCoordinate(context, "y"));
        registry.register("koth_z", context -> kothCoordinate(context, "z"));
        registry.register("x", context -> kothCoordinate(context, "x"));
        registry.register("y", context -> kothCoordinate(context, "y"));
        registry.register("z", context -> kothCoordinate(context, "z"));
        // orElseGet defers the active-KOTH lookup, so it runs only when the context has no KOTH.
        registry.register("koth_distance", context -> distanceRaw(context.player(), koth(context).orElseGet(() -> activeKoth().orElse(null))));
        registry.register("distance", context -> distanceRaw(context.player(), koth(context).orElseGet(() -> activeKoth().orElse(null))));
        registry.register("koth_distance_blocks", context -> distanceBlocksFormatted(context.player(), koth(context).orElseGet(() -> activeKoth().orElse(null))));
        registry.register("distance_blocks", context -> distanceBlocksFormatted(context.player(), koth(context).orElseGet(() -> activeKoth().orElse(null))));
        registry.register("koth_distance_meters", context -> distanceMeters(context.player(), koth(context).orElseGet(() -> activeKoth().orElse(null))));
        registry.register("distance_meters", context -> distanceMeters(context.player(), koth(context).orElseGet(() -> activeKoth().orElse(null))));
        registry.register("koth_direction_arrow", context -> directionArrow(context.player(), koth(context).orElseGet(() -> activeKoth().orElse(null))));
        registry.register("direction_arrow", context -> directionArrow(context.player(), koth(context).orElseGet(() -> activeKoth().orElse(null))));
        registry.register("koth_distance_arrow", context -> distanceArrow(context.player(), koth(context).orElseGet(() -> activeKoth().orElse(null))));
        registry.register("distance_arrow", context -> distanceArrow(context.player(), koth(context).orElseGet(() -> activeKoth().orElse(null))));
        // The active_ distance and arrow keys ignore any context KOTH and use only the first
        // active KOTH.
        registry.register("active_koth_distance", context -> distanceRaw(context.player(), activeKoth().orElse(null)));
        registry.register("active_koth_distance_blocks", context -> distanceBlocksFormatted(context.player(), activeKoth().orElse(null)));
        registry.register("active_koth_distance_meters", context -> distanceMeters(context.player(), activeKoth().orElse(null)));
        registry.register("active_koth_direction_arrow", context -> directionArrow(context.player(), activeKoth().orElse(null)));
        registry.register("active_koth_distance_arrow", context -> distanceArrow(context.player(), activeKoth().orElse(null)));
        // A null or blank capturing name shows noPlayerValue, and so does a context with no KOTH.
        registry.register("capture_player", context -> koth(context).map(koth -> blankFallback(koth.capturingPlayerName(), noPlayerValue)).orElse(noPlayerValue));
        registry.register("capture_team", context -> koth(context).map(koth -> blankFallback(koth.capturingTeamName(), noPlayerValue)).orElse(noPlayerValue));
        registry.register("capture_mode", context -> koth(context).map(koth -> captureModeLabel(koth.captureSettings().mode())).orElse(unavailableValue));
        // For a finished, stopped or inactive KOTH, progress, seconds and points show
        // inactiveNumberValue instead of the stored value. The required-amount keys below show
        // configuration and ignore status.
        registry.register("capture_progress", context -> koth(context).map(koth -> isInactive(koth) ? inactiveNumberValue : String.valueOf(koth.progressValue())).orElse(inactiveNumberValue));
        registry.register("capture_required", context -> koth(context).map(koth -> String.valueOf(koth.requiredProgress())).orElse("0"));
        registry.register("capture_unit", context -> koth(context).map(this::progressUnitLabel).orElse(unavailableValue));
        registry.register("capture_seconds", context -> koth(context).map(koth -> isInactive(koth) ? inactiveNumberValue : String.valueOf(koth.progressSeconds())).orElse(inactiveNumberValue));
        registry.register("capture_points", context -> koth(context).map(koth -> isInactive(koth) ? inactiveNumberValue : String.valueOf(koth.capturePoints())).orElse(inactiveNumberValue));
        registry.register("required_seconds", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().requiredSeconds())).orElse("0"));
        registry.register("required_points", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().requiredPoints())).orElse("0"));
        // formatDecimal drops trailing zeros, so 0.50 points per second shows 0.5 and 2.0 shows 2.
        registry.register("points_per_second", context -> koth(context).map(koth -> formatDecimal(koth.captureSettings().pointsPerSecond())).orElse("0"));
        registry.register("points_decay_per_second", context -> koth(context).map(koth -> formatDecimal(koth.captureSettings().pointsDecayPerSecond())).orElse("0"));
        registry.register("event_duration_seconds", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().eventDurationSeconds())).orElse("0"));
        registry.register("event_duration", context -> koth(context).map(koth -> formatSeconds(koth.captureSettings().eventDurationSeconds())).orElse("0s"));
        registry.register("minimum_players", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().minimumPlayers())).orElse("0"));
        registry.register("contested_behavior", context -> koth(context).map(koth -> koth.captureSettings().contestedBehavior().name()).orElse(unavailableValue));
        registry.register("progress_mode", context -> koth(context).map(koth -> koth.captureSettings().progressMode().name()).orElse(unavailableValue));
        registry.register("owner_type", context -> koth(context).map(koth -> koth.captureSettings().ownerType().name()).orElse(unavailableValue));
        registry.register("reset_on_leave", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().resetOnLeave())).orElse(unavailableValue));
        registry.register("reset_on_death", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().resetOnDeath())).orElse(unavailableValue));
        registry.register("reset_on_disconnect", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().resetOnDisconnect())).orElse(unavailableValue));
        registry.register("reset_on_teleport", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().resetOnTeleport())).orElse(unavailableValue));
        registry.register("allow_same_team_inside", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().allowSameTeamInside())).orElse(unavailableValue));
        registry.register("award_highest_progress_on_timeout", context -> koth(context).map(koth -> String.valueOf(koth.captureSettings().awardHighestProgressOnTimeout())).orElse(unavailableValue));
        // reward_groups and winner_reward_groups both list rewardGroups joined by a comma and a
        // space. An empty list gives an empty string, not the fallback.
        registry.register("reward_groups", context -> koth(context).map(koth -> String.join(", ", koth.rewardGroups())).orElse(unavailableValue));
        registry.register("winner_reward_groups", context -> koth(context).map(koth -> String.join(", ", koth.rewardGroups())).orElse(unavailableValue));
        registry.register("participation_reward_groups", context -> koth(context).map(koth -> String.join(", ", koth.participationRewardGroups())).orElse(unavailableValue));
        // Each difficulty key rebuilds the merged settings through difficulty(koth) on every
        // resolve.
        registry.register("difficulty_enabled", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).enabled())).orElse(unavailableValue));
        registry.register("difficulty_mobs_enabled", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).mobsEnabled())).orElse(unavailableValue));
        registry.register("difficulty_mobs_interval", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).interval())).orElse(unavailableValue));
        registry.register("difficulty_mobs_initial_delay", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).firstDelay())).orElse(unavailableValue));
        registry.register("difficulty_mobs_amount", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).integer("mobs.amount-per-wave", 3, 1, 30))).orElse(unavailableValue));
        registry.register("difficulty_mobs_max", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).maxAlive())).orElse(unavailableValue));
        // The glowing, target and effects options have no typed getter; these show the raw value
        // under the path the difficulty menu writes, or unavailableValue when none is set.
        registry.register("difficulty_mobs_glowing", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).values().getOrDefault("mobs.glowing", unavailableValue))).orElse(unavailableValue));
        registry.register("difficulty_mobs_target", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).values().getOrDefault("mobs.target", unavailableValue))).orElse(unavailableValue));
        registry.register("difficulty_effects_enabled", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).values().getOrDefault("effects.enabled", unavailableValue))).orElse(unavailableValue));
        registry.register("difficulty_effects_interval", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).values().getOrDefault("effects.interval", unavailableValue))).orElse(unavailableValue));
        registry.register("difficulty_effects_initial_delay", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).values().getOrDefault("effects.initial-delay", unavailableValue))).orElse(unavailableValue));
        registry.register("difficulty_effects_duration", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).values().getOrDefault("effects.duration-seconds", unavailableValue))).orElse(unavailableValue));
        registry.register("difficulty_effects_amplifier", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).values().getOrDefault("effects.amplifier", unavailableValue))).orElse(unavailableValue));
        registry.register("difficulty_effects_mode", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).values().getOrDefault("effects.mode", unavailableValue))).orElse(unavailableValue));
        registry.register("difficulty_effects_target", context -> koth(context).map(koth -> String.valueOf(difficulty(koth).values().getOrDefault("effects.target", unavailableValue))).orElse(unavailableValue));
        // Rounds to one decimal place with String.format, so 37.46 becomes 37.5. The formatted key
        // adds a percent sign, because %% in the pattern is a literal %.
        registry.register("capture_percentage", context -> koth(context).map(koth -> isInactive(koth) ? inactivePercentageValue : String.format("%.1f", koth.progressPercentage())).orElse(inactivePercentageValue));
        registry.register("capture_percentage_formatted", context -> koth(context).map(koth -> isInactive(koth) ? inactivePercentageFormattedValue : String.format("%.1f%%", koth.progressPercentage())).orElse(inactivePercentageFormattedValue));
        // capture_time shows the configured required seconds, not the time spent capturing; 90
        // shows "1m 30s".
        registry.register("capture_time", context -> koth(context).map(koth -> formatSeconds(koth.captureSettings().requiredSeconds())).orElse("0s"));
        // Remaining time is the event duration minus elapsed time. A 300 s duration with 120 s
        // elapsed gives 180, shown as "3m 0s", and an inactive KOTH shows
        // inactiveTimeFormattedValue.
        registry.register("remaining_time", context -> koth(context).map(koth -> isInactive(koth) ? inactiveTimeFormattedValue : formatSeconds(remainingSeconds(koth))).orElse(inactiveTimeFormattedValue));
        // Elapsed time is truncated to whole seconds and is shown with no status check, so a
        // stopped KOTH still shows it.
        registry.register("event_time", context -> koth(context).map(koth -> formatSeconds((int) koth.elapsed().toSeconds())).orElse("0s"));
        registry.register("participants", context -> koth(context).map(koth -> String.valueOf(koth.participants().size())).orElse("0"));
        // The next_event keys look at the next scheduled entry across all KOTHs and ignore any
        // KOTH in the context.
        registry.register("next_event", context -> nextGlobalScheduleName());
        registry.register("next_event_name", context -> nextGlobalScheduleName());
        registry.register("scheduler_next_name", context -> nextGlobalScheduleName());
        registry.register("next_event_time", context -> nextGlobalScheduleCountdown());
        registry.register("next_event_countdown", context -> nextGlobalScheduleCountdown());
        registry.register("scheduler_next", context -> nextGlobalScheduleCountdown());
        registry.register("next_event_seconds", context -> nextGlobalScheduleSeconds());
        registry.register("scheduler_next_seconds", context -> nextGlobalScheduleSeconds());
        registry.register("next_event_date", context -> nextGlobalScheduleDate());
        registry.register("scheduler_next_date", context -> nextGlobalScheduleDate());
        // The local-date keys format the start time in the zone that ScheduleService picks for the
        // context player.
        registry.register("next_event_local_time", this::nextGlobalScheduleLocalDate);
        registry.register("next_event_time_local", this::nextGlobalScheduleLocalDate);
        registry.register("next_event_local_date", this::nextGlobalScheduleLocalDate);
        registry.register("next_event_date_local", this::nextGlobalScheduleLocalDate);
        // Without a ScheduleService these show unavailableValue. Otherwise the label or zone id
        // comes from the zone ScheduleService resolves for the context player.
        registry.register("next_event_timezone", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneLabel(context.player()));
        registry.register("next_event_tz", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneLabel(context.player()));
        registry.register("next_event_timezone_id", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneId(context.player()).getId());
        registry.register("next_event_tzid", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneId(context.player()).getId());
        // The next_start keys need a KOTH in the context and otherwise show unavailableValue. The
        // scheduler_next keys use the context KOTH when there is one and otherwise fall back to
        // the global next entry.
        registry.register("next_start", context -> koth(context).map(this::nextScheduleCountdown).orElse(unavailableValue));
        registry.register("scheduler_next", context -> koth(context).map(this::nextScheduleCountdown).orElse(nextGlobalScheduleCountdown()));
        registry.register("next_start_seconds", context -> koth(context).map(this::nextScheduleSeconds).orElse(unavailableValue));
        registry.register("scheduler_next_seconds", context -> koth(context).map(this::nextScheduleSeconds).orElse(nextGlobalScheduleSeconds()));
        registry.register("next_start_time", context -> koth(context).map(this::nextScheduleDate).orElse(unavailableValue));
        registry.register("next_start_date", context -> koth(context).map(this::nextScheduleDate).orElse(unavailableValue));
        registry.register("scheduler_next_time", context -> koth(context).map(this::nextScheduleDate).orElse(nextGlobalScheduleDate()));
        registry.register("scheduler_next_date", context -> koth(context).map(this::nextScheduleDate).orElse(nextGlobalScheduleDate()));
        // nextScheduleLocalDate takes the whole context because it needs both the KOTH and the
        // player.
        registry.register("next_start_local_time", this::nextScheduleLocalDate);
        registry.register("next_start_time_local", this::nextScheduleLocalDate);
        registry.register("next_start_local_date", this::nextScheduleLocalDate);
        registry.register("next_start_date_local", this::nextScheduleLocalDate);
        // A context KOTH uses its own next run; without one the global next entry is used. Both
        // are shown in the player's display zone.
        registry.register("scheduler_next_local_time", context -> koth(context).isPresent() ? nextScheduleLocalDate(context) : nextGlobalScheduleLocalDate(context));
        registry.register("scheduler_next_time_local", context -> koth(context).isPresent() ? nextScheduleLocalDate(context) : nextGlobalScheduleLocalDate(context));
        registry.register("next_start_timezone", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneLabel(context.player()));
        registry.register("next_start_tz", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneLabel(context.player()));
        registry.register("next_start_timezone_id", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneId(context.player()).getId());
        registry.register("next_start_tzid", context -> scheduleService == null ? unavailableValue : scheduleService.displayZoneId(context.player()).getId());
        // Registers ranks 1 to 10, and the top_ family gets both an underscore and a no-underscore
        // spelling for each rank.
        for (int rank = 1; rank <= 10; rank++) {
            // Copies the loop variable, because a lambda may capture only an effectively final
            // local and rank changes on every iteration.
            int topRank = rank;
            // top_N follows the context: a KOTH gives that event's ranking, and no KOTH gives the
            // global points leaderboard.
            registry.register("top_" + topRank, context -> topValue(context, topRank, "name"));
            registry.register("top" + topRank, context -> topValue(context, topRank, "name"));
            registry.register("top_" + topRank + "_name", context -> topValue(context, topRank, "name"));
            registry.register("top" + topRank + "_name", context -> topValue(context, topRank, "name"));
            registry.register("top_" + topRank + "_points", context -> topValue(context, topRank, "points"));
            registry.register("top" + topRank + "_points", context -> topValue(context, topRank, "points"));
            registry.register("top_" + topRank + "_name_points", context -> topValue(context, topRank, "name_points"));
            registry.register("top" + topRank + "_name_points", context -> topValue(context, topRank, "name_points"));
            registry.register("top_" + topRank + "_entry", context -> topValue(context, topRank, "entry"));
            registry.register("top" + topRank + "_entry", context -> topValue(context, topRank, "entry"));
            registry.register("top_" + topRank + "_line", context -> topValue(context, topRank, "line"));
            registry.register("top" + topRank + "_line", context -> topValue(context, topRank, "line"));
            registry.register("top_" + topRank + "_wins", context -> topValue(context, topRank, "wins"));
            registry.register("top" + topRank + "_wins", context -> topValue(context, topRank, "wins"));
            registry.register("top_" + topRank + "_uuid", context -> topValue(context, topRank, "uuid"));
            registry.register("top" + topRank + "_uuid", context -> topValue(context, topRank, "uuid"));
            // event_top_N and koth_top_N use only the context KOTH and show the empty-slot
            // fallback when there is none.
            registry.register("event_top_" + topRank, context -> eventTopValue(context, topRank, "name"));
            registry.register("event_top_" + topRank + "_name", context -> eventTopValue(context, topRank, "name"));
            registry.register("event_top_" + topRank + "_points", context -> eventTopValue(context, topRank, "points"));
            registry.register("event_top_" + topRank + "_entry", context -> eventTopValue(context, topRank, "entry"));
            registry.register("koth_top_" + topRank, context -> eventTopValue(context, topRank, "name"));
            registry.register("koth_top_" + topRank + "_name", context -> eventTopValue(context, topRank, "name"));
            registry.register("koth_top_" + topRank + "_points", context -> eventTopValue(context, topRank, "points"));
            registry.register("koth_top_" + topRank + "_entry", context -> eventTopValue(context, topRank, "entry"));
            // wins_top_N and top_wins_N ignore the context and always read the global wins
            // leaderboard.
            registry.register("wins_top_" + topRank, context -> winsTopValue(topRank, "name"));
            registry.register("wins_top_" + topRank + "_name", context -> winsTopValue(topRank, "name"));
            registry.register("wins_top_" + topRank + "_wins", context -> winsTopValue(topRank, "wins"));
            registry.register("wins_top_" + topRank + "_points", context -> winsTopValue(topRank, "points"));
            registry.register("wins_top_" + topRank + "_entry", context -> winsTopValue(topRank, "entry"));
            registry.register("top_wins_" + topRank, context -> winsTopValue(topRank, "name"));
            registry.register("top_wins_" + topRank + "_name", context -> winsTopValue(topRank, "name"));
            registry.register("top_wins_" + topRank + "_wins", context -> winsTopValue(topRank, "wins"));
            registry.register("top_wins_" + topRank + "_points", context -> winsTopValue(topRank, "points"));
            registry.register("top_wins_" + topRank + "_entry", context -> winsTopValue(topRank, "entry"));
        }
    }

    /**
     * Needs a non-null context; resolveInternal ensures one for lookups made through it.
     */
    private Optional<Koth> koth(PlaceholderContext context) {
        if (context.koth() != null) {
            return Optional.of(context.koth());
        }
        return Optional.empty();
    }

    /**
     * The global "difficulty" section with the KOTH's overrides on top, as the menus resolve it.
     */
    private DifficultySettings difficulty(Koth koth) {
        return DifficultySettings.resolve(configManager.config().getConfigurationSection("difficulty"), koth.difficultyOverrides());
    }

    /**
     * A context without a player shows noPlayerValue rather than unavailableValue.
     */
    private String playerName(PlaceholderContext context) {
        Player player = context.player();
        return player == null ? noPlayerValue : player.getName();
    }

    /**
     * Rounds each axis to the nearest whole block with Math.round, so 12.5 gives 13 and -12.5
     * gives -12. An axis other than x, y or z gives unavailableValue.
     */
    private String kothCoordinate(PlaceholderContext context, String axis) {
        return koth(context).map(koth -> {
            if (koth.center() == null) {
                return unavailableValue;
            }
            return switch (axis) {
                case "x" -> String.valueOf(Math.round(koth.center().x()));
                case "y" -> String.valueOf(Math.round(koth.center().y()));
                case "z" -> String.valueOf(Math.round(koth.center().z()));
                default -> unavailableValue;
            };
        }).orElse(unavailableValue);
    }

    /**
     * Null, empty and whitespace-only values are treated alike.
     */
    private String blankFallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * A key that exists but is set to an empty or blank string still gives the fallback, so a
     * blank config entry cannot blank out a label.
     */
    private String configuredLabel(String path, String fallback) {
        String value = configManager.config().getString(path, fallback);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Chooses the leaderboard from the context: a KOTH routes to the per-event ranking, and
     * otherwise the global points ranking is used.
     */
    private String topValue(PlaceholderContext context, int rank, String field) {
        if (context != null && context.koth() != null) {
            return kothTopValue(context.koth(), rank, field);
        }
        return pointsTopValue(rank, field);
    }

    /**
     * Asks for the top rank entries and takes the 1-based position rank. Rank 3 with only two
     * ranked players gives the empty-slot fallback. The default branch covers "name" and any
     * unknown field, with a blank name shown as noPlayerValue.
     */
    private String pointsTopValue(int rank, String field) {
        if (playerDataService == null || rank < 1) {
            return topFallback(field);
        }
        List<PlayerData> leaderboard = playerDataService.leaderboardByPoints(rank);
        if (leaderboard.size() < rank) {
            return topFallback(field);
        }
        PlayerData data = leaderboard.get(rank - 1);
        return switch (field) {
            case "points" -> String.valueOf(data.points());
            case "wins" -> String.valueOf(data.wins());
            case "uuid" -> data.playerId().toString();
            case "name_points", "entry", "line" -> formatTopEntry(data);
            default -> data.playerName() == null || data.playerName().isBlank() ? noPlayerValue : data.playerName();
        };
    }

    /**
     * Works like pointsTopValue, but orders by wins and builds entries with the wins format.
     */
    private String winsTopValue(int rank, String field) {
        if (playerDataService == null || rank < 1) {
            return winsTopFallback(field);
        }
        List<PlayerData> leaderboard = playerDataService.leaderboardByWins(rank);
        if (leaderboard.size() < rank) {
            return winsTopFallback(field);
        }
        PlayerData data = leaderboard.get(rank - 1);
        return switch (field) {
            case "points" -> String.valueOf(data.points());
            case "wins" -> String.valueOf(data.wins());
            case "uuid" -> data.playerId().toString();
            case "name_points", "entry", "line" -> formatWinsTopEntry(data);
            default -> data.playerName() == null || data.playerName().isBlank() ? noPlayerValue : data.playerName();
        };
    }

    /**
     * With no context KOTH this gives the empty-slot fallback. Unlike topValue, it has no global
     * leaderboard to fall back to.
     */
    private String eventTopValue(PlaceholderContext context, int rank, String field) {
        return koth(context).map(koth -> kothTopValue(koth, rank, field)).orElse(topFallback(field));
    }

    /**
     * Ranks the participants of the given KOTH through CaptureService. The points field is the
     * participant's capture progress, and wins come from cached player data, or 0 when that data
     * is not cached.
     */
    public String kothTopValue(Koth koth, int rank, String field) {
        if (captureService == null || koth == null || rank < 1) {
            return topFallback(field);
        }
        List<CaptureService.KothParticipantScore> leaderboard = captureService.rankedParticipants(koth, rank);
        if (leaderboard.size() < rank) {
            return topFallback(field);
        }
        CaptureService.KothParticipantScore score = leaderboard.get(rank - 1);
        String name = score.participant().playerName() == null || score.participant().playerName().isBlank() ? noPlayerValue : score.participant().playerName();
        String uuid = score.participant().playerId().toString();
        return switch (field) {
            case "points" -> String.valueOf(score.progress());
            case "wins" -> String.valueOf(participantWins(score));
            case "uuid" -> uuid;
            case "name_points", "entry", "line" -> formatTopEntry(name, score.progress(), participantWins(score), uuid);
            default -> name;
        };
    }

    /**
     * Gives the values for an empty rank. Entry fields use the points entry format with
     * noPlayerValue, zero points, zero wins and unavailableValue as the uuid.
     */
    private String topFallback(String field) {
        return switch (field) {
            case "name_points", "entry", "line" -> formatTopEntry(noPlayerValue, 0, 0, unavailableValue);
            case "points", "wins" -> "0";
            case "uuid" -> unavailableValue;
            default -> noPlayerValue;
        };
    }

    /**
     * Gives the same empty-slot values, but entry fields use the wins entry format.
     */
    public String winsTopFallback(String field) {
        return switch (field) {
            case "name_points", "entry", "line" -> formatWinsTopEntry(noPlayerValue, 0, 0, unavailableValue);
            case "points", "wins" -> "0";
            case "uuid" -> unavailableValue;
            default -> noPlayerValue;
        };
    }

    /**
     * A null PlayerData gives the empty-slot row, and a blank stored name is replaced by
     * noPlayerValue.
     */
    public String formatTopEntry(PlayerData data) {
        if (data == null) {
            return formatTopEntry(noPlayerValue, 0, 0, unavailableValue);
        }
        String name = data.playerName() == null || data.playerName().isBlank() ? noPlayerValue : data.playerName();
        return formatTopEntry(name, data.points(), data.wins(), data.playerId().toString());
    }

    public String formatWinsTopEntry(PlayerData data) {
        if (data == null) {
            return formatWinsTopEntry(noPlayerValue, 0, 0, unavailableValue);
        }
        String name = data.playerName() == null || data.playerName().isBlank() ? noPlayerValue : data.playerName();
        return formatWinsTopEntry(name, data.points(), data.wins(), data.playerId().toString());
    }

    /**
     * A blank format falls back to the built-in default. Each tag is replaced in both its <tag>
     * and %tag% form, so "<name> - <points> puntos" with name Steve and 120 points gives "Steve -
     * 120 puntos".
     */
    private String formatTopEntry(String name, int points, int wins, String uuid) {
        String format = topEntryFormat == null || topEntryFormat.isBlank() ? "<name> - <points> puntos" : topEntryFormat;
        return format
                .replace("<name>", name)
                .replace("<player>", name)
                .replace("<points>", String.valueOf(points))
                .replace("<wins>", String.valueOf(wins))
                .replace("<uuid>", uuid)
                .replace("%name%", name)
                .replace("%player%", name)
                .replace("%points%", String.valueOf(points))
                .replace("%wins%", String.valueOf(wins))
                .replace("%uuid%", uuid);
    }

    /**
     * Uses the same replacement as formatTopEntry, with a wins-based default: name Steve with 4
     * wins gives "Steve - 4 victorias".
     */
    private String formatWinsTopEntry(String name, int points, int wins, String uuid) {
        String format = winsTopEntryFormat == null || winsTopEntryFormat.isBlank() ? "<name> - <wins> victorias" : winsTopEntryFormat;
        return format
                .replace("<name>", name)
                .replace("<player>", name)
                .replace("<points>", String.valueOf(points))
                .replace("<wins>", String.valueOf(wins))
                .replace("<uuid>", uuid)
                .replace("%name%", name)
                .replace("%player%", name)
                .replace("%points%", String.valueOf(points))
                .replace("%wins%", String.valueOf(wins))
                .replace("%uuid%", uuid);
    }

    /**
     * Reads cached data only, so a participant without cached data counts as 0 wins.
     */
    private int participantWins(CaptureService.KothParticipantScore score) {
        if (playerDataService == null || score == null || score.participant() == null) {
            return 0;
        }
        return playerDataService.cached(score.participant().playerId()).map(PlayerData::wins).orElse(0);
    }

    /**
     * Takes the first element of activeKoths(), so with several active KOTHs the choice follows
     * that collection's iteration order.
     */
    private Optional<Koth> activeKoth() {
        if (kothService == null) {
            return Optional.empty();
        }
        return kothService.activeKoths().stream().findFirst();
    }

    private boolean isRunning(Koth koth) {
        return kothService != null && koth != null && kothService.isRunning(koth);
    }

    /**
     * Each global schedule helper returns unavailableValue when there is no ScheduleService or no
     * next entry.
     */
    private String nextGlobalScheduleName() {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextScheduledKoth().map(entry -> entry.koth().displayName()).orElse(unavailableValue);
    }

    private String nextGlobalScheduleCountdown() {
        if (scheduleService == null) {
            return unavailableValue;
        }
        // The countdown runs through formatDuration: a start 90 seconds ahead shows "1m 30s", and
        // a start already past shows "0s".
        return scheduleService.nextScheduledKoth().map(entry -> formatDuration(secondsUntil(entry.startAt()))).orElse(unavailableValue);
    }

    private String nextGlobalScheduleSeconds() {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextScheduledKoth().map(entry -> String.valueOf(secondsUntil(entry.startAt()))).orElse(unavailableValue);
    }

    private String nextGlobalScheduleDate() {
        if (scheduleService == null) {
            return unavailableValue;
        }
        // Formats in startAt's own zone, not the player's; nextGlobalScheduleLocalDate covers the
        // player's zone.
        return scheduleService.nextScheduledKoth().map(entry -> DATE_TIME_FORMATTER.format(entry.startAt())).orElse(unavailableValue);
    }

    private String nextGlobalScheduleLocalDate(PlaceholderContext context) {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextScheduledKoth()
                .map(entry -> scheduleService.formatDisplayTime(entry.startAt(), context.player()))
                .orElse(unavailableValue);
    }

    /**
     * Uses the same countdown logic as the global helper, but with this KOTH's next run from
     * ScheduleService.
     */
    private String nextScheduleCountdown(Koth koth) {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextRun(koth).map(next -> formatDuration(secondsUntil(next))).orElse(unavailableValue);
    }

    private String nextScheduleSeconds(Koth koth) {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextRun(koth).map(next -> String.valueOf(secondsUntil(next))).orElse(unavailableValue);
    }

    private String nextScheduleDate(Koth koth) {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return scheduleService.nextRun(koth).map(DATE_TIME_FORMATTER::format).orElse(unavailableValue);
    }

    /**
     * flatMap is used because nextRun returns an Optional. No KOTH in the context, or no next run,
     * gives unavailableValue.
     */
    private String nextScheduleLocalDate(PlaceholderContext context) {
        if (scheduleService == null) {
            return unavailableValue;
        }
        return koth(context)
                .flatMap(scheduleService::nextRun)
                .map(next -> scheduleService.formatDisplayTime(next, context.player()))
                .orElse(unavailableValue);
    }

    /**
     * Clamped at 0, so a start time already past shows 0 rather than a negative count. A start 90
     * seconds ahead gives 90.
     */
    private long secondsUntil(ZonedDateTime startAt) {
        return Math.max(0, Duration.between(ZonedDateTime.now(startAt.getZone()), startAt).toSeconds());
    }

    /**
     * Treats the same three statuses as isInactive. For other statuses, the max keeps an overrun
     * at 0: a 300 s duration with 320 s elapsed gives 0.
     */
    private int remainingSeconds(Koth koth) {
        if (koth.status() == KothStatus.FINISHED || koth.status() == KothStatus.STOPPED || koth.status() == KothStatus.INACTIVE) {
            return 0;
        }
        return Math.max(0, koth.captureSettings().eventDurationSeconds() - (int) koth.elapsed().toSeconds());
    }

    /**
     * A null KOTH counts as inactive.
     */
    private boolean isInactive(Koth koth) {
        return koth == null
                || koth.status() == KothStatus.FINISHED
                || koth.status() == KothStatus.STOPPED
                || koth.status() == KothStatus.INACTIVE;
    }

    /**
     * Negative input is clamped to 0. 125 gives "2m 5s" and 45 gives "45s", and hours are not
     * split out, so 3725 gives "62m 5s".
     */
    private String formatSeconds(int seconds) {
        int safe = Math.max(0, seconds);
        int minutes = safe / 60;
        int remainder = safe % 60;
        if (minutes <= 0) {
            return remainder + "s";
        }
        return minutes + "m " + remainder + "s";
    }

    /**
     * Whole values print without a decimal point, so 2.0 gives "2". Other values are rounded to
     * two places under the root locale, then trailing zeros and a bare point are stripped: 1.5
     * becomes "1.50" then "1.5", and 1.004 becomes "1.00", "1." and finally "1".
     */
    private String formatDecimal(double value) {
        if (Math.rint(value) == value) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Shows at most three units starting from the largest non-zero one. 3725 gives "1h 2m 5s",
     * while 90061 gives "1d 1h 1m", dropping the seconds once days appear.
     */
    private String formatDuration(long seconds) {
        long safe = Math.max(0, seconds);
        long days = safe / 86400;
        long hours = (safe % 86400) / 3600;
        long minutes = (safe % 3600) / 60;
        long remainder = safe % 60;
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m " + remainder + "s";
        }
        if (minutes > 0) {
            return minutes + "m " + remainder + "s";
        }
        return remainder + "s";
    }

    /**
     * Prefers the configured center and falls back to the region's center. Returns null when the
     * KOTH has neither, or when toLocation yields null for both.
     */
    public Location kothLocation(Koth koth) {
        if (koth == null) return null;
        if (koth.center() != null) {
            Location loc = koth.center().toLocation();
            if (loc != null) return loc;
        }
        if (koth.region() != null) {
            Location loc = koth.region().center().toLocation();
            if (loc != null) return loc;
        }
        return null;
    }

    public String distanceRaw(Player player, Koth koth) {
        if (player == null || koth == null) return unavailableValue;
        Location target = kothLocation(koth);
        Location playerLoc = player.getLocation();
        // The world checks run before distance(), which Bukkit rejects for locations in different
        // worlds. Worlds are matched by name, ignoring case.
        if (target == null || target.getWorld() == null || playerLoc.getWorld() == null) return unavailableValue;
        if (!playerLoc.getWorld().getName().equalsIgnoreCase(target.getWorld().getName())) {
            return differentWorldValue;
        }
        // Math.round rounds half up, so 12.5 blocks shows 13.
        long dist = Math.round(playerLoc.distance(target));
        return String.valueOf(dist);
    }

    /**
     * Uses the same checks and rounding as distanceRaw, then puts the number into the blocks
     * format.
     */
    public String distanceBlocksFormatted(Player player, Koth koth) {
        if (player == null || koth == null) return unavailableValue;
        Location target = kothLocation(koth);
        Location playerLoc = player.getLocation();
        if (target == null || target.getWorld() == null || playerLoc.getWorld() == null) return unavailableValue;
        if (!playerLoc.getWorld().getName().equalsIgnoreCase(target.getWorld().getName())) {
            return differentWorldValue;
        }
        long dist = Math.round(playerLoc.distance(target));
        return distanceBlocksFormat.replace("<distance>", String.valueOf(dist));
    }

    /**
     * Uses the same checks and rounding as distanceRaw, then puts the number into the meters
     * format.
     */
    public String distanceMeters(Player player, Koth koth) {
        if (player == null || koth == null) return unavailableValue;
        Location target = kothLocation(koth);
        Location playerLoc = player.getLocation();
        if (target == null || target.getWorld() == null || playerLoc.getWorld() == null) return unavailableValue;
        if (!playerLoc.getWorld().getName().equalsIgnoreCase(target.getWorld().getName())) {
            return differentWorldValue;
        }
        long dist = Math.round(playerLoc.distance(target));
        return distanceMetersFormat.replace("<distance>", String.valueOf(dist));
    }

    /**
     * Picks one of eight 45-degree sectors around the way the player faces. The returned
     * characters are the DIRECTION_ARROWS entries in the same order, and the first is straight
     * ahead.
     */
    public String directionArrow(Player player, Koth koth) {
        if (player == null || koth == null) return unavailableValue;
        Location target = kothLocation(koth);
        Location playerLoc = player.getLocation();
        if (target == null || target.getWorld() == null || playerLoc.getWorld() == null) return unavailableValue;
        if (!playerLoc.getWorld().getName().equalsIgnoreCase(target.getWorld().getName())) {
            return differentWorldValue;
        }
        // Only the horizontal offset is used; height does not affect the arrow.
        double dx = target.getX() - playerLoc.getX();
        double dz = target.getZ() - playerLoc.getZ();
        // Yaw pointing at the target, then the angle relative to where the player faces, in [-180, 180]
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        // In Minecraft yaw, 0 faces +Z and 90 faces -X, which atan2(-dx, dz) reproduces. A target
        // at dx 0, dz 10 gives 0, and one at dx -10, dz 0 gives 90.
        double relativeAngle = targetYaw - playerLoc.getYaw();
        // Java's % keeps the sign, so the value lies in (-360, 360), and the two checks below move
        // it into [-180, 180]. A target yaw of -170 with a player yaw of 170 gives -340, which
        // becomes 20, the straight-ahead sector.
        relativeAngle = relativeAngle % 360;
        if (relativeAngle < -180) relativeAngle += 360;
        if (relativeAngle > 180) relativeAngle -= 360;

        // A player at yaw 0 with a target at dx 10, dz 10 gets a target yaw of -45. That lands in
        // [-67.5, -22.5), which gives the last arrow in the list.
        if (relativeAngle >= -22.5 && relativeAngle < 22.5) return "\u2b06";
        if (relativeAngle >= 22.5 && relativeAngle < 67.5) return "\u2197";
        if (relativeAngle >= 67.5 && relativeAngle < 112.5) return "\u27a1";
        if (relativeAngle >= 112.5 && relativeAngle < 157.5) return "\u2198";
        // The back sector wraps across ±180, so it is the only test joined with ||.
        if (relativeAngle >= 157.5 || relativeAngle < -157.5) return "\u2b07";
        if (relativeAngle >= -157.5 && relativeAngle < -112.5) return "\u2199";
        if (relativeAngle >= -112.5 && relativeAngle < -67.5) return "\u2b05";
        if (relativeAngle >= -67.5 && relativeAngle < -22.5) return "\u2196";
        // Fallback for an angle that no range accepted.
        return "\u2b06";
    }

    /**
     * Repeats the world checks before measuring; directionArrow then runs its own checks and
     * computes the arrow for the same player and KOTH.
     */
    public String distanceArrow(Player player, Koth koth) {
        if (player == null || koth == null) return unavailableValue;
        Location target = kothLocation(koth);
        Location playerLoc = player.getLocation();
        if (target == null || target.getWorld() == null || playerLoc.getWorld() == null) return unavailableValue;
        if (!playerLoc.getWorld().getName().equalsIgnoreCase(target.getWorld().getName())) {
            return differentWorldValue;
        }
        long dist = Math.round(playerLoc.distance(target));
        String arrow = directionArrow(player, koth);
        // Substitutes <distance> first and then <arrow> into the configured format, so the default
        // format gives something like "25m" followed by a space and the arrow.
        return distanceArrowFormat.replace("<distance>", String.valueOf(dist)).replace("<arrow>", arrow);
    }
}

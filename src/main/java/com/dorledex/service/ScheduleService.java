/*
 * Starts KOTH events on configured schedules and formats their start times for each player. A
 * one-second global timer walks every enabled koth's schedules and computes each schedule's next
 * run in the configured server zone. It broadcasts announcements when the remaining seconds match
 * an announcement offset, and it starts the event through KothService when the run is at most one
 * second away. Two key sets make each announcement and start fire once per run, and they are
 * trimmed to keys dated today or tomorrow. reload sets the zone, display pattern and per-locale
 * zone maps; until it runs, UTC and the default pattern apply.
 */
package com.dorledex.service;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.model.ScheduleDefinition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class ScheduleService {
    /**
     * The default pattern shows the date, a 24-hour time and the zone name.
     */
    private static final String DEFAULT_DISPLAY_TIME_FORMAT = "yyyy-MM-dd HH:mm z";

    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final KothService kothService;
    private final TextService textService;
    private final PluginScheduler scheduler;
    /**
     * Keys have the form id:runDateTime:start; a run is started at most once even though tick sees
     * it on consecutive seconds.
     */
    private final Set<String> startedWindows = new HashSet<>();
    /**
     * Uses the same key scheme for announcements, with the offset in seconds at the end of each
     * key.
     */
    private final Set<String> announcedWindows = new HashSet<>();
    private TaskHandle task = TaskHandle.NOOP;
    private ZoneId zoneId = ZoneId.of("UTC");
    private DateTimeFormatter displayTimeFormatter = DateTimeFormatter.ofPattern(DEFAULT_DISPLAY_TIME_FORMAT);
    /**
     * These maps are replaced as a whole on each reload with immutable copies.
     */
    private Map<String, ZoneId> displayZonesByLocale = Map.of();
    private Map<String, ZoneId> displayZonesByCountry = Map.of();
    private Map<String, String> displayZoneLabels = Map.of();

    public ScheduleService(ConfigManager configManager, KothManager kothManager, KothService kothService, TextService textService, PluginScheduler scheduler) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.kothService = kothService;
        this.textService = textService;
        this.scheduler = scheduler;
    }

    public void reload() {
        String configured = configManager.config().getString("schedule.timezone", "UTC");
        try {
            // An unknown or malformed zone id makes ZoneId.of throw, and the service falls back to
            // UTC without logging.
            this.zoneId = ZoneId.of(configured);
        } catch (RuntimeException ignored) {
            this.zoneId = ZoneId.of("UTC");
        }
        this.displayTimeFormatter = displayFormatter();
        this.displayZonesByLocale = loadDisplayZonesByLocale();
        this.displayZonesByCountry = loadDisplayZonesByCountry();
        this.displayZoneLabels = loadDisplayZoneLabels();
    }

    public void start() {
        // Cancelling first lets start be called again without doubling the timer; the initial NOOP
        // handle makes the first call harmless.
        task.cancel();
        // The first run comes after 20 ticks and then every 20 ticks, which is once a second.
        task = scheduler.runGlobalTimer(this::tick, 20L, 20L);
    }

    public void shutdown() {
        task.cancel();
    }

    public ZoneId zoneId() {
        return zoneId;
    }

    public ZoneId displayZoneId(Player player) {
        if (player == null) return zoneId;
        try {
            // Player locales look like en_us; turning underscores into hyphens lets forLanguageTag
            // parse language en and country US.
            Locale locale = Locale.forLanguageTag(player.getLocale().replace('_', '-'));
            if (locale == null) return zoneId;

            String language = locale.getLanguage();
            String country = locale.getCountry();
            if (language == null || language.isBlank()) return zoneId;

            // Lookup order is the exact language_COUNTRY key in the locale map, then the country
            // map, then the language alone, then the server zone. For pt_BR with only BR mapped,
            // the country entry wins even if pt is mapped.
            if (country != null && !country.isBlank()) {
                ZoneId exact = displayZonesByLocale.get(normalizeLocaleKey(language + "_" + country));
                if (exact != null) return exact;

                ZoneId countryOverride = displayZonesByCountry.get(normalizeCountryKey(country));
                if (countryOverride != null) return countryOverride;
            }

            ZoneId languageOnly = displayZonesByLocale.get(normalizeLocaleKey(language));
            if (languageOnly != null) return languageOnly;
        } catch (RuntimeException ignored) {
        }
        return zoneId;
    }

    public String displayZoneLabel(Player player) {
        ZoneId displayZone = displayZoneId(player);
        // Labels are keyed by the raw zone id string; without a label, the id itself is shown.
        return displayZoneLabels.getOrDefault(displayZone.getId(), displayZone.getId());
    }

    public String formatDisplayTime(ZonedDateTime startAt, Player player) {
        if (startAt == null) return "";
        // Converts the same instant into the player's zone before formatting, so the clock time
        // differs per player but the moment does not.
        return displayTimeFormatter.format(startAt.withZoneSameInstant(displayZoneId(player)));
    }

    public Optional<ZonedDateTime> nextRun(Koth koth) {
        if (koth == null || !koth.enabled()) return Optional.empty();
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        // Takes the earliest next run among the koth's schedules, or empty when none can run
        // within the coming week.
        return koth.schedules().stream()
                .map(schedule -> nextRun(schedule, now))
                .filter(Objects::nonNull)
                .map(next -> next.atZone(zoneId))
                .min(Comparator.naturalOrder());
    }

    public Optional<ScheduledKoth> nextScheduledKoth() {
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        // Picks the single soonest schedule entry across all enabled koths and keeps the koth it
        // belongs to.
        return kothManager.all().stream()
                .filter(Koth::enabled)
                .flatMap(koth -> koth.schedules().stream()
                        .map(schedule -> nextRun(schedule, now))
                        .filter(Objects::nonNull)
                        .map(next -> new ScheduledKoth(koth, next.atZone(zoneId))))
                .min(Comparator.comparing(ScheduledKoth::startAt));
    }

    private void tick() {
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        for (Koth koth : kothManager.all()) {
            if (!koth.enabled()) continue;
            for (ScheduleDefinition schedule : koth.schedules()) {
                handleSchedule(koth, schedule, now);
            }
        }
        // Keep only keys for runs dated today or tomorrow so the dedupe sets don't grow without bound.
        LocalDate today = now.toLocalDate();
        // Keys embed the run's LocalDateTime text, which begins with its ISO date, so a contains
        // check on the date string matches keys for that day.
        String tomorrow = today.plusDays(1).toString();
        startedWindows.removeIf(key -> !key.contains(today.toString()) && !key.contains(tomorrow));
        announcedWindows.removeIf(key -> !key.contains(today.toString()) && !key.contains(tomorrow));
    }

    private void handleSchedule(Koth koth, ScheduleDefinition schedule, ZonedDateTime now) {
        LocalDateTime next = nextRun(schedule, now);
        if (next == null) return;
        // Both sides are compared as local times in the server zone, and toSeconds truncates, so
        // 1.9 seconds left reads as 1.
        long seconds = Duration.between(now.toLocalDateTime(), next).toSeconds();
        for (Integer secondsBefore : schedule.announcements()) {
            // Allows one second either way to tolerate timer drift; an offset of 60 matches when
            // 59, 60 or 61 seconds remain, and the key set stops repeat announcements.
            if (Math.abs(seconds - secondsBefore) <= 1L) {
                String key = koth.id() + ":" + next + ":announce:" + secondsBefore;
                if (announcedWindows.add(key)) announce(koth, "messages.schedule.announcement", secondsBefore);
            }
        }
        // A start is attempted only when 0 or 1 seconds remain.
        if (seconds < 0L || seconds > 1L) return;
        String key = koth.id() + ":" + next + ":start";
        // Records the run before checking players, so each run gets one start attempt even though
        // the window spans two ticks.
        if (!startedWindows.add(key)) return;
        int minimum = configManager.config().getInt("schedule.minimum-online-players", 1);
        // When too few players are online, the run is announced as cancelled and, because its
        // start key is already recorded, is not retried.
        if (Bukkit.getOnlinePlayers().size() < minimum) {
            announce(koth, "messages.schedule.cancelled-not-enough-players", 0);
            return;
        }
        try {
            kothService.start(koth.id());
        } catch (RuntimeException exception) {
            configManager.logger().warning("Scheduled KOTH " + koth.id() + " could not start: " + exception.getMessage());
        }
    }

    private LocalDateTime nextRun(ScheduleDefinition schedule, ZonedDateTime now) {
        // Interval schedules take precedence, and their time and days are then ignored.
        if (schedule.intervalMinutes() > 0) {
            int minute = now.getHour() * 60 + now.getMinute();
            int mod = minute % schedule.intervalMinutes();
            // The run is aligned to minutes within the day, so an interval of 120 runs at even
            // hours. With interval 15 at 10:07:30, mod is 7, so 8 minutes are added and seconds
            // dropped, giving 10:15:00. At 10:15:20, mod is 0 and 10:15:00 is already past, so the
            // next run is 10:30:00.
            ZonedDateTime candidate = now.plusMinutes(mod == 0 ? 0L : schedule.intervalMinutes() - mod).withSecond(0).withNano(0);
            if (candidate.toLocalDateTime().isBefore(now.toLocalDateTime())) {
                candidate = candidate.plusMinutes(schedule.intervalMinutes());
            }
            return candidate.toLocalDateTime();
        }
        LocalTime time = schedule.time();
        if (time == null) return null;
        // Checks today and the next seven days; day 7 covers a weekly run whose time today has
        // passed, so a Monday-only 18:00 run checked on Monday at 19:00 lands on the next Monday.
        for (int day = 0; day <= 7; day++) {
            LocalDate date = now.toLocalDate().plusDays(day);
            DayOfWeek dow = date.getDayOfWeek();
            // An empty days set means the schedule runs every day.
            if (!schedule.days().isEmpty() && !schedule.days().contains(dow)) continue;
            LocalDateTime candidate = LocalDateTime.of(date, time);
            if (!candidate.isBefore(now.toLocalDateTime())) return candidate;
        }
        return null;
    }

    public record ScheduledKoth(Koth koth, ZonedDateTime startAt) {
    }

    private DateTimeFormatter displayFormatter() {
        String configured = configManager.config().getString("schedule.display.time-format", DEFAULT_DISPLAY_TIME_FORMAT);
        try {
            // A blank pattern falls back to the default; an invalid one makes ofPattern throw and
            // is logged below.
            return DateTimeFormatter.ofPattern(configured == null || configured.isBlank() ? DEFAULT_DISPLAY_TIME_FORMAT : configured);
        } catch (RuntimeException exception) {
            configManager.logger().warning("Invalid schedule.display.time-format '" + configured + "'. Using " + DEFAULT_DISPLAY_TIME_FORMAT + ".");
            return DateTimeFormatter.ofPattern(DEFAULT_DISPLAY_TIME_FORMAT);
        }
    }

    private Map<String, ZoneId> loadDisplayZonesByLocale() {
        ConfigurationSection section = configManager.config().getConfigurationSection("schedule.display.timezone-by-locale");
        return loadZoneMap(section, "schedule.display.timezone-by-locale", true);
    }

    private Map<String, ZoneId> loadDisplayZonesByCountry() {
        ConfigurationSection section = configManager.config().getConfigurationSection("schedule.display.timezone-by-country");
        return loadZoneMap(section, "schedule.display.timezone-by-country", false);
    }

    /**
     * Normalizes config keys the same way displayZoneId normalizes its lookups, so en-us and EN_us
     * both match. Blank values are skipped, and invalid zones are logged and skipped.
     */
    private Map<String, ZoneId> loadZoneMap(ConfigurationSection section, String path, boolean localeKeys) {
        if (section == null) return Map.of();
        Map<String, ZoneId> zones = new HashMap<>();
        for (String key : section.getKeys(false)) {
            String configured = section.getString(key);
            if (configured == null || configured.isBlank()) continue;
            try {
                String normalizedKey = localeKeys ? normalizeLocaleKey(key) : normalizeCountryKey(key);
                zones.put(normalizedKey, ZoneId.of(configured));
            } catch (RuntimeException exception) {
                configManager.logger().warning("Invalid timezone '" + configured + "' for " + path + "." + key + ".");
            }
        }
        // Returns an immutable copy, so the map cannot be changed after loading.
        return Map.copyOf(zones);
    }

    private Map<String, String> loadDisplayZoneLabels() {
        ConfigurationSection section = configManager.config().getConfigurationSection("schedule.display.timezone-labels");
        if (section == null) return Map.of();
        Map<String, String> labels = new HashMap<>();
        for (String key : section.getKeys(false)) {
            String label = section.getString(key);
            if (label == null || label.isBlank()) continue;
            labels.put(key, label);
        }
        return Map.copyOf(labels);
    }

    private String normalizeLocaleKey(String value) {
        if (value == null || value.isBlank()) return "";
        String cleaned = value.trim().replace('-', '_');
        int separator = cleaned.indexOf('_');
        if (separator < 0) return cleaned.toLowerCase(Locale.ROOT);
        // Lower-cases the part before the first separator and upper-cases the rest, so en-us
        // becomes en_US.
        return cleaned.substring(0, separator).toLowerCase(Locale.ROOT) + "_" + cleaned.substring(separator + 1).toUpperCase(Locale.ROOT);
    }

    private String normalizeCountryKey(String value) {
        // Country keys are trimmed and upper-cased, so " br" becomes BR.
        return value == null || value.isBlank() ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private void announce(Koth koth, String key, int seconds) {
        Bukkit.getOnlinePlayers().forEach(player -> {
            // Only players with this permission receive schedule messages, and the offset is
            // passed as seconds_before.
            if (player.hasPermission("dorledex.player.notifications")) {
                PlaceholderContext context = PlaceholderContext.builder().player(player).koth(koth).value("seconds_before", seconds).build();
                // Each message is sent on that player's own entity scheduler.
                scheduler.runEntity(player, () -> textService.send(player, "lang:" + key, context));
            }
        });
    }
}

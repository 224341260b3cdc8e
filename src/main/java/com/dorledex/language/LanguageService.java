/*
 * Decides which language a player sees and looks up translation text by key across per-language
 * YAML files. languageFor tries the manual resolver, then the client locale, then the configured
 * default; raw and rawList then walk searchOrder, reading "languages/<code>.yml" through
 * ConfigManager until one file contains the key. Settings come from the field initializers until
 * reload is called. A key found nowhere yields a bracketed readable placeholder and a warning that
 * is logged once per language-and-key pair until the next reload.
 */
package com.dorledex.language;

import com.dorledex.configuration.ConfigManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class LanguageService {
    private final ConfigManager configManager;
    /**
     * Holds "language:key" strings already warned about. It is a concurrent set, so adds from more
     * than one thread need no extra locking.
     */
    private final Set<String> missingWarnings = ConcurrentHashMap.newKeySet();
    /**
     * Fixed list of supported codes in normalized form; isAvailable checks against it, so any
     * configured code outside it is skipped everywhere.
     */
    private final Set<String> availableLanguages = new LinkedHashSet<>(List.of("en_US", "es_ES", "ru_RU"));
    /**
     * The default returns null, which normalize keeps as null, so isAvailable fails and
     * languageFor falls through to client detection.
     */
    private Function<Player, String> manualLanguageResolver = player -> null;
    private String defaultLanguage = "es_ES";
    private String fallbackLanguage = "en_US";
    private List<String> fallbackLanguages = List.of("en_US");
    private boolean autoDetectClient = true;
    private boolean closeAfterSelection = true;
    private boolean refreshAfterSelection = false;

    public LanguageService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void reload() {
        FileConfiguration config = configManager.config();
        // Values are normalized, so "es" becomes "es_ES" and "EN-us" becomes "en_US".
        this.defaultLanguage = normalize(config.getString("language.default", "es_ES"));
        this.fallbackLanguage = normalize(config.getString("language.fallback", "en_US"));
        // Blank entries normalize to null and stay in the list; searchOrder drops them because
        // isAvailable rejects null.
        this.fallbackLanguages = config.getStringList("language.fallbacks").stream().map(this::normalize).toList();
        this.autoDetectClient = config.getBoolean("language.auto-detect-client", true);
        this.closeAfterSelection = config.getBoolean("language.menu.close-after-selection", true);
        this.refreshAfterSelection = config.getBoolean("language.menu.refresh-after-selection", false);
        // Clearing lets each missing-key warning be logged once more after a reload.
        missingWarnings.clear();
    }

    public void manualLanguageResolver(Function<Player, String> resolver) {
        this.manualLanguageResolver = Objects.requireNonNull(resolver, "resolver");
    }

    public String languageFor(Player player) {
        if (player != null) {
            String saved = normalize(manualLanguageResolver.apply(player));
            if (isAvailable(saved)) return saved;
            if (autoDetectClient) {
                String client = detectClientLanguage(player);
                if (isAvailable(client)) return client;
            }
        }
        // If the default is not supported, the fallback is returned without its own availability
        // check.
        return isAvailable(defaultLanguage) ? defaultLanguage : fallbackLanguage;
    }

    public String raw(Player player, String language, String key) {
        String selected = normalize(language);
        // An unsupported or null language is replaced by the player's language, or by the default
        // when there is no player.
        if (!isAvailable(selected)) selected = player == null ? defaultLanguage : languageFor(player);
        for (String candidate : searchOrder(selected)) {
            FileConfiguration file = configManager.get("languages/" + candidate + ".yml");
            if (file.contains(key)) {
                // A list value is joined into one string with newline separators.
                if (file.isList(key)) return String.join("\n", file.getStringList(key));
                return file.getString(key, readableKey(key));
            }
        }
        // The warning names the selected language, although every candidate in the search order
        // was tried.
        warnMissing(key, selected);
        return readableKey(key);
    }

    public List<String> rawList(Player player, String language, String key) {
        String selected = normalize(language);
        if (!isAvailable(selected)) selected = player == null ? defaultLanguage : languageFor(player);
        for (String candidate : searchOrder(selected)) {
            FileConfiguration file = configManager.get("languages/" + candidate + ".yml");
            if (file.contains(key)) {
                if (file.isList(key)) return file.getStringList(key);
                // A single string becomes a one-element list; it is not split on newlines.
                return List.of(file.getString(key, readableKey(key)));
            }
        }
        warnMissing(key, selected);
        return List.of(readableKey(key));
    }

    public String resolveLangReference(Player player, String value) {
        if (value == null) return "";
        // For example "lang:menu.title" looks up "menu.title" with a null language, so raw uses
        // the player's own language.
        if (value.startsWith("lang:")) return raw(player, null, value.substring("lang:".length()));
        return value;
    }

    public List<String> resolveLangReferenceList(Player player, List<String> values) {
        List<String> resolved = new ArrayList<>();
        for (String value : values) {
            if (value != null && value.startsWith("lang:")) {
                // One reference can expand into several lines; null entries become empty strings.
                resolved.addAll(rawList(player, null, value.substring("lang:".length())));
            } else {
                resolved.add(value == null ? "" : value);
            }
        }
        return resolved;
    }

    public boolean isAvailable(String language) {
        // Normalizing here lets "es" or "en-us" match the stored codes.
        return language != null && availableLanguages.contains(normalize(language));
    }

    public Set<String> availableLanguages() {
        return Set.copyOf(availableLanguages);
    }

    public boolean closeAfterSelection() {
        return closeAfterSelection;
    }

    public boolean refreshAfterSelection() {
        return refreshAfterSelection;
    }

    public String defaultLanguage() {
        return defaultLanguage;
    }

    public String fallbackLanguage() {
        return fallbackLanguage;
    }

    /**
     * Builds the lookup order: primary, fallback, extra fallbacks, default, then "en_US" last.
     * LinkedHashSet keeps only the first position of each repeat, so primary "ru_RU", fallback
     * "en_US", fallbacks ["es"] and default "es_ES" give [ru_RU, en_US, es_ES].
     */
    private List<String> searchOrder(String primary) {
        LinkedHashSet<String> order = new LinkedHashSet<>();
        if (isAvailable(primary)) order.add(normalize(primary));
        if (isAvailable(fallbackLanguage)) order.add(fallbackLanguage);
        for (String fallback : fallbackLanguages) if (isAvailable(fallback)) order.add(normalize(fallback));
        if (isAvailable(defaultLanguage)) order.add(defaultLanguage);
        order.add("en_US");
        return List.copyOf(order);
    }

    private String detectClientLanguage(Player player) {
        try {
            // A client locale of "en_us" becomes tag "en-us", giving language "en" and country
            // "US".
            Locale locale = Locale.forLanguageTag(player.getLocale().replace('_', '-'));
            if (locale == null) return null;
            String language = locale.getLanguage();
            String country = locale.getCountry();
            // With a country the result is normalized as is, so "pt_br" gives "pt_BR", which
            // languageFor then rejects as unsupported.
            if (!country.isBlank()) return normalize(language + "_" + country);
            if ("es".equalsIgnoreCase(language)) return "es_ES";
            if ("ru".equalsIgnoreCase(language)) return "ru_RU";
            if ("en".equalsIgnoreCase(language)) return "en_US";
        } catch (RuntimeException ignored) {
        }
        // Unsupported bare languages and any RuntimeException while reading or parsing the locale
        // both end here with no detected language.
        return null;
    }

    /**
     * Blank input gives null. Hyphens become underscores; a bare "es", "en" or "ru" is expanded,
     * and other bare codes are only trimmed. With an underscore, the part before the first one is
     * lowercased and the rest uppercased, so "Es-mx" becomes "es_MX".
     */
    private String normalize(String language) {
        if (language == null || language.isBlank()) return null;
        String cleaned = language.trim().replace('-', '_');
        int separator = cleaned.indexOf('_');
        if (separator < 0) {
            return switch (cleaned.toLowerCase(Locale.ROOT)) {
                case "es" -> "es_ES";
                case "en" -> "en_US";
                case "ru" -> "ru_RU";
                default -> cleaned;
            };
        }
        return cleaned.substring(0, separator).toLowerCase(Locale.ROOT) + "_" + cleaned.substring(separator + 1).toUpperCase(Locale.ROOT);
    }

    private String readableKey(String key) {
        if (key == null || key.isBlank()) return "Missing translation";
        // Takes the text after the last dot and turns hyphens and underscores into spaces, so
        // "messages.no-permission" becomes "[no permission]".
        String leaf = key.substring(key.lastIndexOf('.') + 1).replace('-', ' ').replace('_', ' ');
        return "[" + leaf + "]";
    }

    private void warnMissing(String key, String language) {
        String warningKey = language + ":" + key;
        // Set.add returns false for a pair already seen, so each language and key is logged at
        // most once.
        if (missingWarnings.add(warningKey)) {
            configManager.logger().warning("Missing translation key '" + key + "' for language " + language + ". This warning is shown once per key.");
        }
    }
}

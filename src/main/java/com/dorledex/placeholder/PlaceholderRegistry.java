package com.dorledex.placeholder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plugin's own {@code <key>} placeholders. Texts are MiniMessage, so a tag that is neither a
 * context value nor a registered key, such as {@code <gray>}, is left for MiniMessage to parse.
 */
public final class PlaceholderRegistry {
    private static final Pattern TOKEN = Pattern.compile("<([A-Za-z0-9_]+)>");

    /**
     * Read from many threads while texts are resolved, hence the concurrent map.
     */
    private final Map<String, Function<PlaceholderContext, String>> resolvers = new ConcurrentHashMap<>();

    /**
     * Registering a key again replaces the earlier resolver.
     */
    public void register(String key, Function<PlaceholderContext, String> resolver) {
        resolvers.put(key, resolver);
    }

    /**
     * Context values win over registered keys, so a caller can override a built-in for one text.
     * Replacements are not scanned again. A null input gives an empty string.
     */
    public String resolve(String input, PlaceholderContext context) {
        if (input == null) {
            return "";
        }
        if (input.indexOf('<') < 0) {
            return input;
        }
        Matcher matcher = TOKEN.matcher(input);
        StringBuilder output = new StringBuilder(input.length());
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = context.values().get(key);
            if (value == null) {
                Function<PlaceholderContext, String> resolver = resolvers.get(key);
                value = resolver == null ? matcher.group() : resolver.apply(context);
            }
            matcher.appendReplacement(output, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(output);
        return output.toString();
    }
}

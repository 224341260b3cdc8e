// A stand-in of io.github.miniplaceholders.api.MiniPlaceholders so that DorleDex runs here.
package io.github.miniplaceholders.api;

import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.audience.Audience;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Fills MiniPlaceholders' own tags in a MiniMessage text for an audience. */
public final class MiniPlaceholders {
    private static final Pattern TAG = Pattern.compile("<([a-z0-9_]+)>");
    /** The stand-in's placeholders; a player's own ones stay as they are for an audience that is no player. */
    private static final Map<String, Function<Audience, String>> PLACEHOLDERS = Map.of(
            "player_name", audience -> audience instanceof Player player ? player.getName() : null,
            "server_online", audience -> String.valueOf(Bukkit.getOnlinePlayers().size()));

    private MiniPlaceholders() {}

    /** Unknown tags are left for MiniMessage. */
    public static String parse(Audience audience, String text) {
        Matcher matcher = TAG.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            Function<Audience, String> placeholder = PLACEHOLDERS.get(matcher.group(1));
            String value = placeholder == null ? null : placeholder.apply(audience);
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}

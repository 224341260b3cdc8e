// Part of the host stand-in so that DorleDex runs here: where everything a player would see is printed.
package standin;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.Location;

/**
 * One line per thing a player would see or the world would show. A run prints them; tests leave
 * the sink silent and read each player's own record.
 */
public final class Output {
    /** A client hides § with any next character (scoreboards use unknown ones such as §g to keep lines apart). */
    private static final Pattern COLOUR_CODE = Pattern.compile("§.?|&[0-9A-FK-ORXa-fk-orx]");

    public static volatile Consumer<String> sink = line -> {};

    private Output() {
    }

    public static void line(String text) {
        sink.accept(text);
    }

    /**
     * Drops § and & colour codes, hex colours included, and § with any other character.
     */
    public static String plain(String text) {
        return text == null ? "" : COLOUR_CODE.matcher(text).replaceAll("");
    }

    static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }

    static String position(Location location) {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f", location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ());
    }
}

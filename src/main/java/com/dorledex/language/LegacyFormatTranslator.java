package com.dorledex.language;

/**
 * Turns legacy colour codes into MiniMessage tags, so texts from old configs and from external
 * placeholders still colour after the whole line is parsed as MiniMessage. Both {@code &} and
 * {@code §} start a code; {@code &#rrggbb} and {@code &x&r&r&g&g&b&b} are hex colours. MiniMessage
 * tags are copied as they are, so an {@code &} inside a click URL stays intact.
 */
public final class LegacyFormatTranslator {
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {
        "<black>", "<dark_blue>", "<dark_green>", "<dark_aqua>", "<dark_red>", "<dark_purple>", "<gold>", "<gray>",
        "<dark_gray>", "<blue>", "<green>", "<aqua>", "<red>", "<light_purple>", "<yellow>", "<white>",
        "<obfuscated>", "<bold>", "<strikethrough>", "<underlined>", "<italic>", "<reset>"
    };

    private LegacyFormatTranslator() {}

    public static String toMiniMessage(String text) {
        if (text == null || (text.indexOf('&') < 0 && text.indexOf('§') < 0)) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '<') {
                int end = text.indexOf('>', i);
                int nextOpen = text.indexOf('<', i + 1);
                if (end > i && (nextOpen < 0 || nextOpen > end)) {
                    out.append(text, i, end + 1);
                    i = end + 1;
                    continue;
                }
            }
            if ((c == '&' || c == '§') && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                // "&#12ab5f" is 8 characters; it becomes <#12ab5f>.
                if (next == '#' && i + 8 <= text.length() && isHex(text, i + 2, i + 8)) {
                    out.append("<#").append(text, i + 2, i + 8).append('>');
                    i += 8;
                    continue;
                }
                // "&x&1&2&a&b&5&f" is the hex form servers send; it becomes <#12ab5f> too.
                if ((next == 'x' || next == 'X') && isSpigotHex(text, i)) {
                    out.append("<#");
                    for (int digit = i + 3; digit < i + 14; digit += 2) {
                        out.append(text.charAt(digit));
                    }
                    out.append('>');
                    i += 14;
                    continue;
                }
                int code = CODES.indexOf(Character.toLowerCase(next));
                if (code >= 0) {
                    out.append(TAGS[code]);
                    i += 2;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static boolean isSpigotHex(String text, int start) {
        if (start + 14 > text.length()) {
            return false;
        }
        for (int i = start + 2; i < start + 14; i += 2) {
            char marker = text.charAt(i);
            if ((marker != '&' && marker != '§') || Character.digit(text.charAt(i + 1), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHex(String text, int from, int to) {
        for (int i = from; i < to; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}

package com.dorledex.util;

/**
 * Small caps transform. {@code MiniMessage} tags, command names and
 * {@code %placeholders%} are copied unchanged.
 */
public final class SmallCaps {

    private static final String FROM = "abcdefghijklmnopqrtuvwyz";
    private static final String TO = "\u1D00\u0299\u1D04\u1D05\u1D07\uA730\u0262\u029C\u026A\u1D0A\u1D0B\u029F\u1D0D\u0274\u1D0F\u1D18\uA7AF\u0280\u1D1B\u1D1C\u1D20\u1D21\u028F\u1D22";

    private SmallCaps() {}

    public static String of(String input) {
        if (input == null || input.isEmpty()) return "";
        StringBuilder out = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            // Tags are copied up to and including the closing '>'
            if (c == '<') {
                int end = input.indexOf('>', i);
                if (end < 0) end = input.length() - 1;
                out.append(input, i, end + 1);
                i = end + 1;
                continue;
            }
            // Commands are copied up to the next tag, '.' or ','
            if (c == '/' && i + 1 < input.length() && Character.isLetter(input.charAt(i + 1))) {
                int end = i;
                while (end < input.length()) {
                    char d = input.charAt(end);
                    if (d == '<' || d == '.' || d == ',') break;
                    end++;
                }
                out.append(input, i, end);
                i = end;
                continue;
            }
            // Placeholders without spaces and at most 48 characters apart are copied
            if (c == '%') {
                int end = input.indexOf('%', i + 1);
                int space = input.indexOf(' ', i);
                if (end > i && (end - i) <= 48 && (space < 0 || space > end)) {
                    out.append(input, i, end + 1);
                    i = end + 1;
                    continue;
                }
            }
            char lower = Character.toLowerCase(c);
            int idx = FROM.indexOf(lower);
            out.append(idx >= 0 ? TO.charAt(idx) : lower);
            i++;
        }
        return out.toString();
    }
}

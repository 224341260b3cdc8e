/*
 * Tests SmallCaps.of. Letters become small capitals, and letters without one are only lowercased.
 * Digits and punctuation stay as they are, null gives an empty string, and tags, slash-commands
 * and short %placeholders% are copied unchanged.
 */
package com.dorledex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SmallCapsTest {

    @Test
    void lettersBecomeSmallCapitalsAndTheRestIsLowered() {
        // "S" and "X" come out as plain lowercase, showing what happens to letters that have no
        // small capital.
        assertEquals("\u1D00\u0299\u1D04 \u1D22\u028F s x 42!", SmallCaps.of("aBc ZY S X 42!"));
        assertEquals("", SmallCaps.of(null));
    }

    @Test
    void tagsAreCopiedUnchanged() {
        // An unclosed "<bold" is copied as written too.
        assertEquals("<Gold>\u029C\u026A</Gold><bold", SmallCaps.of("<Gold>Hi</Gold><bold"));
    }

    @Test
    void commandsAreCopiedUpToATagDotOrComma() {
        // The command is copied up to the comma, and the text after it is converted again.
        assertEquals("/Koth Start arena, \u0274\u1D0F\u1D21", SmallCaps.of("/Koth Start arena, now"));
        assertEquals("/Spawn<red>.", SmallCaps.of("/Spawn<red>."));
        // A slash followed by a space is still copied.
        assertEquals("/ 1", SmallCaps.of("/ 1"));
    }

    @Test
    void onlyShortPlaceholdersWithoutSpacesAreCopied() {
        assertEquals("%Player_Name% \u1D0F\u1D0B", SmallCaps.of("%Player_Name% ok"));
        // A space inside the percent signs stops it being a placeholder, so its letters are
        // converted.
        assertEquals("%\u1D00 \u0299%", SmallCaps.of("%a b%"));
        String tooLong = "%" + "a".repeat(48) + "%";
        // 48 letters between the percent signs are too long to count as a placeholder.
        assertEquals("%" + "\u1D00".repeat(48) + "%", SmallCaps.of(tooLong));
    }
}

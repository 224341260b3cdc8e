/*
 * Checks how LegacyFormatTranslator turns '&' and '§' codes into MiniMessage tags while leaving
 * other text alone.
 */
package com.dorledex.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LegacyFormatTranslatorTest {

    @Test
    void bothMarkersAndEitherCaseGiveTags() {
        assertEquals("<green>Go <bold>now<reset>!<red>", LegacyFormatTranslator.toMiniMessage("&aGo §lnow&r!&C"));
    }

    @Test
    void bothHexFormsGiveAHexTag() {
        assertEquals("<#12ab5f>x", LegacyFormatTranslator.toMiniMessage("&#12ab5fx"));
        // The '&#' form and the six-digit '§x' form give the same hex tag; a code with non-hex
        // digits is left as typed.
        assertEquals("<#12ab5f>x", LegacyFormatTranslator.toMiniMessage("§x§1§2§a§b§5§fx"));
        assertEquals("&#12zz5f", LegacyFormatTranslator.toMiniMessage("&#12zz5f"));
    }

    @Test
    void tagsAndUnknownCodesStayAsTheyAre() {
        String link = "<click:open_url:'https://x.io/?a=1&b=2'>&6site</click>";
        assertEquals("<click:open_url:'https://x.io/?a=1&b=2'><gold>site</click>", LegacyFormatTranslator.toMiniMessage(link));
        // A letter with no meaning after '&', and a trailing '&', stay unchanged; null gives null.
        assertEquals("Tom &z Jerry &", LegacyFormatTranslator.toMiniMessage("Tom &z Jerry &"));
        assertNull(LegacyFormatTranslator.toMiniMessage(null));
    }
}

/*
 * Checks how PlaceholderRegistry.resolve fills <key> tags in a text. A value from the
 * PlaceholderContext beats a function registered under the same key, and a later register for a
 * key replaces the earlier one. Tags with no value, such as MiniMessage tags or unknown ones, stay
 * as written, and replacement text is inserted as is and not resolved again.
 */
package com.dorledex.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlaceholderRegistryTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets an empty registry
     * and keys registered in one test don't carry over.
     */
    private final PlaceholderRegistry registry = new PlaceholderRegistry();

    @Test
    void contextValuesWinOverRegisteredKeys() {
        registry.register("koth", context -> "registered");
        assertEquals("<gold>arena</gold>", registry.resolve("<gold><koth></gold>",
                PlaceholderContext.builder().value("koth", "arena").build()));
        assertEquals("registered", registry.resolve("<koth>", PlaceholderContext.empty()));
    }

    @Test
    void unknownTagsAreLeftForMiniMessage() {
        registry.register("time", context -> "5s");
        assertEquals("<gray>in 5s <click:run_command:/koth></gray> <unknown>",
                registry.resolve("<gray>in <time> <click:run_command:/koth></gray> <unknown>", PlaceholderContext.empty()));
    }

    @Test
    void registeringAgainReplaces() {
        registry.register("winner", context -> "first");
        registry.register("winner", context -> "second");
        assertEquals("second", registry.resolve("<winner>", PlaceholderContext.empty()));
    }

    @Test
    void replacementsAreTakenLiterallyAndNotScannedAgain() {
        registry.register("inner", context -> "bad");
        registry.register("missing", context -> null);
        PlaceholderContext context = PlaceholderContext.builder().value("outer", "<inner> $1 \\").build();
        // The context value holds a tag, a $1 group reference and a backslash, and all three come
        // out unchanged. A function returning null leaves nothing between the brackets.
        assertEquals("<inner> $1 \\ []", registry.resolve("<outer> [<missing>]", context));
        assertEquals("", registry.resolve(null, context));
    }
}

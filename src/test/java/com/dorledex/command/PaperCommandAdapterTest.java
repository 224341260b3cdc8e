/*
 * Checks that PaperCommandAdapter hands a Brigadier command source and its raw argument array on
 * to DorleDexCommand unchanged. Before each test, a StandInFixture is built in a temporary folder
 * with a single English language file. A DorleDexCommand is then wired with only its language and
 * text services, and Alex joins. The fixture is closed after each test, and the results are read
 * from what Alex receives and from the suggestion list.
 */
package com.dorledex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorledex.StandInFixture;
import com.dorledex.language.LanguageService;
import com.dorledex.language.TextService;
import com.dorledex.placeholder.PlaceholderService;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/**
 * Paper's registration reaches the plugin only through the adapter, so the arguments and the
 * sender must arrive at DorleDexCommand as they were typed.
 */
class PaperCommandAdapterTest {
    @TempDir
    Path folder;
    private StandInFixture fixture;
    private PaperCommandAdapter adapter;
    private StandInPlayer alex;

    @BeforeEach
    void start() throws Exception {
        // The empty prefix leaves the chat line as the bare message, so the expected text has
        // nothing before 'Unknown:'.
        fixture = new StandInFixture(folder, Map.of("languages/en_US.yml", """
                prefix: ''
                messages:
                  command:
                    unknown-subcommand: 'Unknown: <subcommand>'
                """));
        LanguageService languages = new LanguageService(fixture.config);
        TextService text = new TextService(languages, new PlaceholderService(fixture.config));
        adapter = new PaperCommandAdapter(new DorleDexCommand(fixture.config, null, null, null, languages, text,
                null, null, null, null, null, null, null, null, () -> {}));
        alex = fixture.server.join("Alex", true);
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    /**
     * Only the sender is supplied; location and executor return null.
     */
    private static CommandSourceStack source(CommandSender sender) {
        return new CommandSourceStack() {
            public Location getLocation() {
                return null;
            }

            public CommandSender getSender() {
                return sender;
            }

            public Entity getExecutor() {
                return null;
            }
        };
    }

    @Test
    void executeHandsTheArgumentsAndSenderOn() {
        // The reply shows 'bogus' in lower case, so the first argument reached the command and was
        // lowered before the lookup; the extra 'x' leaves the reply unchanged.
        adapter.execute(source(alex), new String[] {"Bogus", "x"});
        assertEquals(List.of("chat: Unknown: bogus"), alex.received());
    }

    @Test
    void suggestHandsTheTypedWordOn() {
        // The prefix 'sc' yields the two subcommands that start with it, in this order.
        assertEquals(List.of("schedule", "scoreboard"), adapter.suggest(source(alex), new String[] {"sc"}));
    }
}

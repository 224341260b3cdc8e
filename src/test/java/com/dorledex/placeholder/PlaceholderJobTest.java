/*
 * Runs the server with PlaceholderAPI and MiniPlaceholders loaded and checks the %dorledex_...%
 * values through PlaceholderAPI's console command "papi parse". It also checks how external
 * placeholders inside DorleDex texts appear on the sidebar. The parse helper returns the console
 * line printed by each such command. Config changes go through dex.reload before the behavior they
 * affect is checked.
 */
package com.dorledex.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 38: %dorledex_...% placeholders through PlaceholderAPI, and external ones in DorleDex texts. */
class PlaceholderJobTest {
    @TempDir
    Path folder;
    private DorleDexServer dex;
    private StandInPlayer steve;

    @BeforeEach
    void setUp() {
        // The list names the extra plugins loaded beside DorleDex.
        dex = new DorleDexServer(folder, List.of("PlaceholderAPI", "MiniPlaceholders"));
        steve = dex.join("Steve", false);
    }

    @AfterEach
    void close() {
        dex.close();
    }

    /** What PlaceholderAPI makes of the text for Steve, as "papi parse" shows it on the console. */
    private String parse(String text) {
        // Counting console lines first lets get(before) pick the first line printed after this
        // command.
        int before = dex.printed("console: ").size();
        dex.console("papi parse Steve " + text);
        return dex.printed("console: ").get(before).substring("console: ".length());
    }

    @Test
    void job38TheRunningKothAndThePlayerAreReadThroughPlaceholderApi() {
        dex.console("dorledex start example");
        dex.tick(30);
        // After 30 ticks the running KOTH reports Steve as capturer, progress 1 of 300, no wins
        // and language es_ES.
        assertEquals("Example Steve Capturando 1/300 0 es_ES", parse("%dorledex_active_name% %dorledex_capture_player_example%"
                + " %dorledex_status_example% %dorledex_progress_example%/%dorledex_required_progress_example%"
                + " %dorledex_player_wins% %dorledex_player_language%"));
    }

    // The rules this job rests on.

    @Test
    void theScheduleIsShownInTheZoneOfTheClientsCountry() {
        dex.reload("config.yml", "schedule.display.timezone-by-country", Map.of("ES", "Europe/Madrid"));
        // The zone mapped to ES is what Steve is shown.
        assertEquals("Europe/Madrid", parse("%dorledex_next_event_timezone_id%"));
    }

    @Test
    void idleKothsAndUnknownKeysShowTheConfiguredValues() {
        // With no KOTH running, these keys show Inactivo, Nadie and 0, and an unknown key shows
        // N/A.
        assertEquals("Inactivo Nadie 0 N/A", parse("%dorledex_active_name% %dorledex_capture_player_example%"
                + " %dorledex_participants_example% %dorledex_no_such_key%"));
        dex.reload("config.yml", "placeholders.unavailable-value", "?");
        assertEquals("?", parse("%dorledex_no_such_key%"));
    }

    @Test
    void leaderboardsShowWhatWasSavedAtTheirLastRefresh() {
        // Requiring one second lets the capture finish within the 40 ticks.
        dex.reload("koths/example.yml", "capture.required-seconds", 1);
        dex.console("dorledex start example");
        dex.tick(40);
        dex.console("dorledex reload");
        // The reload right after the win still shows no one on the leaderboard.
        assertEquals("Nadie", parse("%dorledex_top_1_name%"));
        dex.server.quit(steve);
        steve = dex.join("Steve", false);
        dex.console("dorledex reload");
        // Only after Steve quits and rejoins does the next reload list him, with 10 points and 1
        // win.
        assertEquals("Steve - 10 puntos | Steve - 1 victorias | Nadie", parse("%dorledex_top_1_entry% | %dorledex_wins_top_1_entry%"
                + " | %dorledex_top_2_name%"));
    }

    @Test
    void externalValuesInDorleDexTextsKeepTheirTagsLiteralUnlessAllowed() {
        // Registers a PlaceholderAPI expansion whose value for %test_x% is "<red>x", which carries
        // a MiniMessage tag.
        new PlaceholderExpansion() {
            @Override public String getIdentifier() { return "test"; }
            @Override public String getAuthor() { return "test"; }
            @Override public String getVersion() { return "1"; }

            @Override
            public String onRequest(OfflinePlayer player, String params) {
                return "<red>" + params;
            }
        }.register();
        dex.reload("config.yml", "scoreboard.lines", List.of("A %test_x% <server_online>"));
        dex.console("dorledex start example");
        List<String> seen = dex.watch(steve, () -> dex.tick(20));
        // By default both <red> from the external value and the <server_online> tag stay as
        // literal text.
        assertTrue(seen.contains("sidebar: 1 A <red>x <server_online>"));
        dex.reload("config.yml", "placeholders.parsing.allow-minimessage-from-external-placeholders", true);
        dex.console("dorledex start example");
        seen = dex.watch(steve, () -> dex.tick(20));
        // Once MiniMessage from external placeholders is allowed, <red> is parsed away and
        // <server_online> resolves to 1.
        assertTrue(seen.contains("sidebar: 1 A x 1"));
        dex.reload("config.yml", "placeholders.placeholderapi.enabled", false);
        dex.console("dorledex start example");
        seen = dex.watch(steve, () -> dex.tick(20));
        // With PlaceholderAPI turned off, %test_x% stays as written while <server_online> still
        // resolves.
        assertTrue(seen.contains("sidebar: 1 A %test_x% 1"));
    }
}

/*
 * Checks the admin commands as an operator sees them in chat: the version and debug counts before
 * and after a reload, how a reload treats a config.yml that fails to parse, and the capture log
 * switch. Each test gets a new server in a temporary folder and an operator named Admin.
 */
package com.dorledex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 39: an admin reloads the files, reads the plugin's state and turns the capture log on. */
class AdminJobTest {
    @TempDir
    Path folder;
    private DorleDexServer dex;
    private StandInPlayer admin;

    @BeforeEach
    void setUp() {
        dex = new DorleDexServer(folder);
        admin = dex.join("Admin", true);
    }

    @AfterEach
    void close() {
        dex.close();
    }

    private boolean captureLog() {
        // Read back from the saved config.yml, so the switch must be written to disk, not only
        // kept in memory.
        return dex.file("config.yml").getBoolean("debug.capture");
    }

    @Test
    void job39ReloadReadsNewFilesAndTheStatusCommandsCountThem() {
        // Before the new file there is one KOTH, the bundled example, and none are running.
        assertEquals(List.of("chat: [DorleDex] DorleDex 1.0.0 | H2 | KOTHs: 1 | Activos: 0"), dex.as(admin, "dorledex version"));
        dex.write("koths/arena.yml", """
                name: Arena
                region: {world: world, min-x: 100, min-y: 64, min-z: 100, max-x: 110, max-y: 70, max-z: 110}
                center: {world: world, x: 105.5, y: 64.0, z: 105.5}
                """);
        // The reload reads koths/arena.yml, so debug and the short alias ver both count two KOTHs
        // afterwards.
        assertEquals(List.of("chat: [DorleDex] Configuración recargada."), dex.as(admin, "dorledex reload"));
        assertEquals(List.of("chat: [DorleDex] Almacenamiento: H2 | KOTHs: 2 | Activos: 0"), dex.as(admin, "dorledex debug"));
        assertEquals(List.of("chat: [DorleDex] DorleDex 1.0.0 | H2 | KOTHs: 2 | Activos: 0"), dex.as(admin, "dorledex ver"));
    }

    @Test
    void aConfigThatDoesNotParseIsLeftAsTheAdminWroteItOnReload() throws IOException {
        // The flow list opened by [3 is never closed, so the YAML cannot be parsed. The reload
        // still reports success, and the file must stay exactly as written.
        String broken = "schedule:\n  timezone: Europe/Madrid\n  minimum-online-players: [3\n";
        dex.write("config.yml", broken);
        assertEquals(List.of("chat: [DorleDex] Configuración recargada."), dex.as(admin, "dorledex reload"));
        assertEquals(broken, Files.readString(dex.dataFolder().toPath().resolve("config.yml")));
    }

    @Test
    void job39TheCaptureLogIsSavedInTheConfigAndExplainsTheRun() {
        dex.as(admin, "dorledex logs on");
        assertTrue(captureLog());
        // The admin moves off the spawn before Steve joins, so Steve is the one the log names as
        // capturing.
        dex.move(admin, 20, 64, 20);
        dex.join("Steve", false);
        dex.console("dorledex start example");
        dex.tick(20);
        // One matching console line is expected over twenty ticks, not one per tick.
        assertEquals(1, dex.printed("[debug.capture] [example] Estado: capturando desde Steve (Steve)").size());
        // Sent with no argument after "on", the log is expected to end up off.
        dex.as(admin, "dorledex logs");
        assertFalse(captureLog());
    }
}

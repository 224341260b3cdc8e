/*
 * Runs the example KOTH on a full DorleDexServer and checks the hologram drawn for it. In the
 * first test the hologram is a TextDisplay entity in the world; in the second it goes through the
 * AxoHologram plugin. Each test creates its own server, since the second needs AxoHologram listed,
 * and the shared close shuts it down afterwards. holograms() counts TextDisplay entities in the
 * world, so a hologram drawn through AxoHologram shows up only in the printed output.
 */
package com.dorledex.hologram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInTextDisplay;

/** Job 35: the example KOTH's hologram shows its state while it runs, and admins place it. */
class HologramJobTest {
    @TempDir
    Path folder;
    private DorleDexServer dex;

    @AfterEach
    void close() {
        dex.close();
    }

    private List<TextDisplay> holograms() {
        return dex.server.getWorld("world").getEntities().stream()
                .filter(TextDisplay.class::isInstance).map(TextDisplay.class::cast).toList();
    }

    @Test
    void job35TheHologramFollowsTheRunAndTheAdminsCommands() {
        dex = new DorleDexServer(folder);
        StandInPlayer admin = dex.join("Admin", true);
        dex.console("dorledex start example");
        dex.tick(20);
        assertEquals(1, holograms().size());
        StandInTextDisplay shown = (StandInTextDisplay) holograms().get(0);
        // The hologram sits at y 67, three blocks above the example centre's y of 64.
        assertEquals(67.0, shown.getLocation().getY());
        assertTrue(shown.getText().contains("Estado: Capturando"), shown.getText());

        dex.move(admin, 20, 64, 20);
        // Only the chat lines of the reply are compared.
        assertEquals(List.of("chat: [DorleDex] Holograma de example movido donde estás."),
                dex.as(admin, "dorledex holo example move").stream().filter(line -> line.startsWith("chat:")).toList());
        dex.tick(20);
        // After the next 20 ticks the entity stands at the admin's x of 20, and the placement has
        // been written to holograms.yml.
        assertEquals(20.0, holograms().get(0).getLocation().getX());
        assertTrue(new File(dex.dataFolder(), "holograms.yml").isFile());
        dex.as(admin, "dorledex hologram example hide");
        // hide removes the entity while the KOTH still runs, and show brings it back; holo and
        // hologram are both accepted.
        assertEquals(0, holograms().size());
        dex.as(admin, "dorledex hologram example show");
        assertEquals(1, holograms().size());
        assertTrue(dex.as(admin, "dorledex hologram example spin").contains(
                "chat: [DorleDex] Acción desconocida: spin. Usa move, show, hide, reload o create."));
        dex.console("dorledex stop example");
        // Stopping the KOTH removes the hologram entity.
        assertEquals(0, holograms().size());
    }

    // The rules this job rests on.

    @Test
    void withAxoHologramTheHologramIsDrawnThroughItAtItsSavedPlace() {
        dex = new DorleDexServer(folder, List.of("AxoHologram"));
        StandInPlayer admin = dex.join("Admin", true);
        dex.move(admin, 20, 64, 20);
        dex.as(admin, "dorledex holo example");
        dex.console("dorledex start example");
        dex.tick(20);
        // With AxoHologram present, no TextDisplay is spawned; the printed line gives the saved
        // place 20, 64, 20 where the admin stood.
        assertEquals(0, holograms().size());
        assertTrue(dex.printed("hologram ").stream().anyMatch(line -> line.contains(" world 20.00 64.00 20.00: KOTH Example")));
        dex.console("dorledex stop example");
        // After the stop, the last printed hologram line ends in deleted.
        assertTrue(dex.printed("hologram ").getLast().endsWith(" deleted"));
    }
}

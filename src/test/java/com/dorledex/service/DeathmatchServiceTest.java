/*
 * Tests DeathmatchService directly on a KOTH named arena, created in code with a region around the
 * origin. The fixture writes config.yml with deathmatch on, a 60 s reconnect window and
 * announcements off. Tests then change values in the loaded config through fixture.config. start
 * registers Alex as a participant, so tests that need two fighters add Bea through fight. The
 * tests cover when a deathmatch may begin, how a winner is picked, and what handleDisconnect
 * returns and records for each disconnect action.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.StandInFixture;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.model.ParticipantSnapshot;
import com.dorledex.scheduler.ReflectivePluginScheduler;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class DeathmatchServiceTest {
    @TempDir
    Path folder;
    private StandInFixture fixture;
    private DeathmatchService deathmatch;
    /**
     * A new KOTH for each test instance; start gives it a region and starts it before any
     * deathmatch call.
     */
    private final Koth koth = Koth.createEmpty("arena");
    private StandInPlayer alex;
    private StandInPlayer bea;

    @BeforeEach
    void start() throws Exception {
        fixture = new StandInFixture(folder, Map.of("config.yml", """
                deathmatch:
                  enabled: true
                  reconnect-seconds: 60
                announcements:
                  enabled: false
                """));
        // The service gets the fixture's config and text service, and a scheduler built on the
        // fixture plugin.
        deathmatch = new DeathmatchService(fixture.config, fixture.textService(), new ReflectivePluginScheduler(fixture.plugin));
        koth.region(new CuboidRegion(fixture.server.getWorld("world").getUID(), "world", -5, 60, -5, 5, 70, 5));
        koth.start();
        alex = fixture.server.join("Alex", false);
        bea = fixture.server.join("Bea", false);
        fight(alex);
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    private ParticipantSnapshot fight(Player player) {
        // Being in koth.participants under the player's id is what makes a player a fighter here.
        // The snapshot is returned so that tests can compare winners by equality.
        ParticipantSnapshot snapshot = new ParticipantSnapshot(player.getUniqueId(), player.getName(),
                player.getUniqueId().toString(), player.getName(), Instant.now());
        koth.participants().put(player.getUniqueId(), snapshot);
        return snapshot;
    }

    private void action(String value) {
        // Changes the disconnect action in the loaded config, and the next handleDisconnect call
        // uses it.
        fixture.config.config().set("deathmatch.disconnect-action", value);
    }

    @Test
    void aDeathmatchNeedsTheSwitchAndTwoFighters() {
        // begin refuses while only Alex fights, and with Bea added it still refuses while
        // deathmatch.enabled is false.
        assertFalse(deathmatch.begin(koth));
        fight(bea);
        fixture.config.config().set("deathmatch.enabled", false);
        assertFalse(deathmatch.begin(koth));
        fixture.config.config().set("deathmatch.enabled", true);
        assertTrue(deathmatch.begin(koth));
        assertTrue(deathmatch.isRunning(koth));
        // begin puts the KOTH in DEATHMATCH status, and stop ends the running state.
        assertEquals(KothStatus.DEATHMATCH, koth.status());
        deathmatch.stop(koth);
        assertFalse(deathmatch.isRunning(koth));
    }

    @Test
    void theLastFighterStandingOrTheFirstFighterToKillWins() {
        ParticipantSnapshot alexEntry = koth.participants().get(alex.getUniqueId());
        ParticipantSnapshot beaEntry = fight(bea);
        // With two fighters there is no last alive winner. killWinner returns the killer's
        // snapshot for a participant, and null for Cid, who never fought.
        assertNull(deathmatch.lastAliveWinner(koth));
        assertEquals(beaEntry, deathmatch.killWinner(koth, bea.getUniqueId()));
        assertNull(deathmatch.killWinner(koth, fixture.server.join("Cid", false).getUniqueId()));
        koth.participants().remove(bea.getUniqueId());
        // Removing Bea leaves Alex alone, and he becomes the last alive winner.
        assertEquals(alexEntry, deathmatch.lastAliveWinner(koth));
    }

    @Test
    void killOnDisconnectGivesNoWayBackAndOutsidersAreNotTouched() {
        fight(bea);
        deathmatch.begin(koth);
        action("KILL");
        // KILL is returned for a fighter and allows no return. Cid, who is not in the deathmatch,
        // gets NONE.
        assertEquals(DeathmatchService.DisconnectResult.KILL, deathmatch.handleDisconnect(alex));
        assertFalse(deathmatch.isAllowedReturn(koth, alex.getUniqueId()));
        assertEquals(DeathmatchService.DisconnectResult.NONE, deathmatch.handleDisconnect(fixture.server.join("Cid", false)));
    }

    @Test
    void anUnknownActionAllowsAReturnWithinTheWindow() {
        fight(bea);
        deathmatch.begin(koth);
        // An unrecognised action string is handled as ALLOW_RETURN.
        action("vanish");
        assertEquals(DeathmatchService.DisconnectResult.ALLOW_RETURN, deathmatch.handleDisconnect(alex));
        fixture.server.quit(alex);
        assertTrue(deathmatch.isAllowedReturn(koth, alex.getUniqueId()));
        // Within the 60 s window nothing has expired yet.
        assertEquals(List.of(), deathmatch.expiredReconnects(koth));
    }

    @Test
    void aLapsedReturnIsReportedOnceUnlessTheFighterIsBackInside() {
        fight(bea);
        deathmatch.begin(koth);
        action("ALLOW_RETURN");
        // A zero-second window makes a return lapse at once. Bea also disconnects but never leaves
        // the server, so only Alex, who quit, is reported.
        fixture.config.config().set("deathmatch.reconnect-seconds", 0);
        deathmatch.handleDisconnect(alex);
        deathmatch.handleDisconnect(bea);
        fixture.server.quit(alex);
        assertEquals(List.of(alex.getUniqueId()), deathmatch.expiredReconnects(koth));
        // A second call returns nothing, so each lapse is reported only once.
        assertEquals(List.of(), deathmatch.expiredReconnects(koth));
    }
}

/*
 * Drives a DorleDex run through the API that another plugin would use, and checks the order of the
 * events it fires. A Listener registered on the test server records the events. Each test builds a
 * fresh DorleDexServer in a JUnit temporary folder and closes it afterwards. The Watcher appends
 * one short text per event to a shared list and sets each cancellable event to the current veto
 * flag. The assertions compare that list whole, so an extra, missing or reordered event fails the
 * test.
 */
package com.dorledex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;
import com.dorledex.api.event.KothCaptureCancelEvent;
import com.dorledex.api.event.KothCaptureProgressEvent;
import com.dorledex.api.event.KothCaptureStartEvent;
import com.dorledex.api.event.KothContestedEvent;
import com.dorledex.api.event.KothRewardEvent;
import com.dorledex.api.event.KothStartEvent;
import com.dorledex.api.event.KothStopEvent;
import com.dorledex.api.event.KothWinEvent;
import com.dorledex.model.KothStatus;
import com.dorledex.team.TeamIdentity;
import com.dorledex.team.TeamProvider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 41: another plugin reaches DorleDex through its API and follows a run through its events. */
class ApiJobTest {
    @TempDir
    Path folder;
    private DorleDexServer dex;
    /**
     * Filled by the Watcher in firing order and compared whole, so every expected list must name
     * each event, repeats included, unless the test collapses them first.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Read by the cancellable handlers at the moment each event fires, so flipping it between
     * commands and ticks decides which attempts are vetoed.
     */
    private volatile boolean veto;

    /** The events another plugin would listen to, noted in order; the cancellable ones vetoed while veto is set. */
    public final class Watcher implements Listener {
        @EventHandler
        public void on(KothStartEvent event) {
            events.add("start " + event.getKoth().id());
            // The flag is written both ways, so with veto clear this handler sets the event back
            // to not cancelled.
            event.setCancelled(veto);
        }

        @EventHandler
        public void on(KothCaptureStartEvent event) {
            events.add("capture-start " + event.getPlayerName() + " " + event.getTeamName());
            event.setCancelled(veto);
        }

        @EventHandler
        public void on(KothCaptureProgressEvent event) {
            // With required-seconds set to 1, the runs below expect progress 0 and then progress 1
            // before the win.
            events.add("progress " + event.getProgress());
        }

        @EventHandler
        public void on(KothCaptureCancelEvent event) {
            events.add("cancel " + event.getReason());
        }

        @EventHandler
        public void on(KothContestedEvent event) {
            events.add("contested");
            event.setCancelled(veto);
        }

        @EventHandler
        public void on(KothWinEvent event) {
            events.add("win " + event.getWinnerName());
        }

        @EventHandler
        public void on(KothRewardEvent event) {
            events.add("reward " + event.getRewardGroup());
        }

        @EventHandler
        public void on(KothStopEvent event) {
            events.add("stop " + event.getStatus());
        }
    }

    @BeforeEach
    void setUp() {
        // A new server per test, so a file edited by one test never reaches the next.
        dex = new DorleDexServer(folder);
        // Events fired before this registration are not noted, so each list starts at the first
        // start event.
        dex.server.getPluginManager().registerEvents(new Watcher(), dex.plugin);
    }

    @AfterEach
    void close() {
        dex.close();
    }

    @Test
    void job41TheApiIsPublishedExtendedByOthersAndARunFiresItsEventsInOrder() {
        // The same API instance must be reachable through Bukkit's ServicesManager and through the
        // static DorleDexProvider.
        DorleDexAPI api = dex.server.getServicesManager().getRegistration(DorleDexAPI.class).getProvider();
        assertSame(api, DorleDexProvider.get());
        // Adds a placeholder named season that returns 7, so the boss bar title Temporada <season>
        // set below should render as Temporada 7.
        api.placeholderService().registry().register("season", context -> "7");
        // Registered under the lower-case id season_bonus, while the reward file below uses the
        // tag [SEASON_BONUS]. The argument 7 should reach this action and show as chat "bonus 7".
        api.rewardService().register("season_bonus", (player, koth, argument) -> player.sendMessage("bonus " + argument));
        // One second of capture lets the run finish inside the 40 ticks (two seconds at 20 ticks
        // per second) given below.
        dex.edit("koths/example.yml", "capture.required-seconds", 1);
        dex.edit("rewards.yml", "rewards.winner.actions", List.of("[SEASON_BONUS] 7"));
        dex.reload("config.yml", "bossbar.title", "Temporada <season>");
        // Steve is the only player and not an operator, so he captures alone. The expected
        // capture-start Steve Steve shows his team name falling back to his own name.
        StandInPlayer steve = dex.join("Steve", false);
        List<String> seen = dex.watch(steve, () -> {
            assertTrue(api.kothService().start("example"));
            dex.tick(40);
        });
        // containsAll, because the watched lines also hold other HUD updates whose count is not
        // fixed.
        assertTrue(seen.containsAll(List.of("bossbar: shown Temporada 7 (100%)", "chat: bonus 7")));
        // The capture ends with reason stopped only after the win and the winner reward, and the
        // stop event with status FINISHED comes last.
        assertEquals(List.of("start example", "capture-start Steve Steve", "progress 0", "progress 1", "win Steve",
                "reward winner", "cancel stopped", "stop FINISHED"), events);
        // Closing inside the test must withdraw the API: the provider then throws
        // IllegalStateException and the service registration is gone. The AfterEach close runs a
        // second time after this.
        dex.close();
        assertThrows(IllegalStateException.class, DorleDexProvider::get);
        assertNull(dex.server.getServicesManager().getRegistration(DorleDexAPI.class));
    }

    // The rules this job rests on.

    @Test
    void vetoedEventsStopTheStartTheCaptureAndTheContest() {
        // The first start is vetoed, so the KOTH must still read INACTIVE straight after it.
        veto = true;
        StandInPlayer steve = dex.join("Steve", false);
        dex.console("dorledex start example");
        KothStatus before = DorleDexProvider.get().kothManager().find("example").orElseThrow().status();
        // Cleared only for the second start so the run goes through. The veto is then set again so
        // that Steve's capture starts are cancelled during the next twenty ticks.
        veto = false;
        dex.console("dorledex start example");
        veto = true;
        dex.tick(20);
        StandInPlayer alex = dex.join("Alex", false);
        // Alex steps into the hill while the veto holds, so the contested event is cancelled and
        // the KOTH stays ACTIVE.
        dex.move(alex, 1, 64, 2);
        dex.tick(20);
        assertEquals(KothStatus.ACTIVE, DorleDexProvider.get().kothManager().find("example").orElseThrow().status());
        veto = false;
        // With the veto cleared, Alex leaves, and ten ticks let Steve's capture start and advance.
        // Moving Steve away then cancels it with reason leave.
        dex.move(alex, 20, 64, 20);
        dex.tick(10);
        dex.move(steve, 20, 64, 20);
        assertEquals(KothStatus.INACTIVE, before);
        // Collapses consecutive equal entries, because vetoed attempts repeat the same
        // capture-start and contested lines. The assertion therefore does not depend on how many
        // times each one repeated.
        List<String> runs = new ArrayList<>();
        for (String event : events) {
            if (runs.isEmpty() || !runs.getLast().equals(event)) {
                runs.add(event);
            }
        }
        assertEquals(List.of("start example", "capture-start Steve Steve", "contested", "capture-start Steve Steve",
                "progress 0", "progress 1", "cancel leave"), runs);
    }

    @Test
    void aTeamProviderRegisteredAfterEnableIsUsedAtOnce() {
        dex.edit("koths/example.yml", "capture.required-seconds", 1);
        // The config names the provider probeteams in lower case while its id is ProbeTeams. The
        // provider is registered only after this reload, yet it must be used at once.
        dex.reload("config.yml", "teams.provider", "probeteams");
        DorleDexProvider.get().teamRegistry().register(new TeamProvider() {
            public String id() {
                return "ProbeTeams";
            }

            public Optional<TeamIdentity> resolve(Player player) {
                // Every player resolves to the same team, so Steve and Alex are allies. There is
                // no contested event, and the run pays a participation reward as well as the
                // winner reward.
                return Optional.of(new TeamIdentity("red", "Red Team"));
            }
        });
        dex.join("Steve", false);
        dex.join("Alex", false);
        dex.console("dorledex start example");
        dex.tick(40);
        assertEquals(List.of("start example", "capture-start Steve Red Team", "progress 0", "progress 1", "win Steve",
                "reward winner", "reward participation", "cancel stopped", "stop FINISHED"), events);
    }
}

/*
 * Checks three things about a KOTH schedule. A fixed UTC time is shown in the admin schedule menu,
 * announced in chat, then started on time. A two-hour interval lands on even hours of a configured
 * zone. A run is called off when too few players are online. Each test builds its server in the
 * temporary folder before teardown closes it. Real wall time passes while ticks are driven by
 * hand, so the outcomes depend on the actual clock.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 30: the example KOTH starts by itself at its scheduled time (UTC), announced before. */
class ScheduleJobTest {
    /**
     * The exact chat line a watched player receives when the run begins. One test expects it after
     * the announcement; another expects it to be absent.
     */
    private static final String STARTED = "chat: [DorleDex] ¡El KOTH Example ha comenzado!";

    @TempDir
    Path folder;
    /**
     * Assigned inside each test. close() dereferences it, so a test that never sets it fails in
     * teardown.
     */
    private DorleDexServer dex;

    @AfterEach
    void close() {
        dex.close();
    }

    /** Schedules the example KOTH four seconds from now, announced two seconds before. */
    private String scheduleSoon(int minimumPlayers) {
        dex = new DorleDexServer(folder);
        // Truncating to whole seconds gives an HH:mm:ss string. For example, 10:15:30.7 UTC
        // becomes "10:15:34". The four-second lead leaves room for the two-second announcement
        // before the start.
        String at = LocalTime.now(ZoneOffset.UTC).plusSeconds(4).truncatedTo(ChronoUnit.SECONDS).toString();
        dex.edit("config.yml", "schedule.minimum-online-players", minimumPlayers);
        dex.reload("koths/example.yml", "schedule.enabled", true, "schedule.announcements", List.of(Map.of("seconds-before", 2)),
                "schedule.times", List.of(Map.of("time", at)));
        return at;
    }

    /** What the player sees while the clock runs at about its real pace for six seconds. */
    private List<String> waitForTheSchedule(StandInPlayer player) {
        // 24 rounds of 5 ticks and 250 ms give 120 ticks in about 6 real seconds. At 20 ticks per
        // second, game time keeps pace with the wall clock and passes the 4-second lead.
        return dex.watch(player, () -> {
            for (int i = 0; i < 24; i++) {
                dex.tick(5);
                try {
                    Thread.sleep(250);
                } catch (InterruptedException exception) {
                    // Restoring the flag makes later sleeps throw at once, so the loop then
                    // finishes without waiting.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    @Test
    void job30TheKothIsAnnouncedThenStartsAtItsTime() {
        // A minimum of one player is met once the two players below join.
        String at = scheduleSoon(1);
        StandInPlayer steve = dex.join("Steve", false);
        StandInPlayer admin = dex.join("Admin", true);
        // Slot 13 is the middle of the top row of a 27-slot inventory.
        List<String> menu = dex.as(admin, "dorledex schedule");
        assertTrue(menu.contains("inventory: open DorleDex · Horarios (27 slots)"), menu.toString());
        // Only HH:mm is compared, so the menu need not show seconds.
        assertTrue(menu.stream().anyMatch(line -> line.startsWith("item: 13 CLOCK x1 \"Próximo KOTH: Example\"")
                && line.contains(at.substring(0, 5))), menu.toString());
        List<String> seen = waitForTheSchedule(steve);
        // indexOf gives the first occurrence; the start line must appear later than the
        // announcement.
        int announced = seen.indexOf("chat: [DorleDex] El KOTH Example empieza en 2s.");
        assertTrue(announced >= 0 && seen.indexOf(STARTED) > announced, seen.toString());
    }

    // The rules this job rests on.

    @Test
    void anIntervalOfTwoHoursRunsAtTheEvenHoursOfTheDay() {
        // A zone where it is now 16 to 45 minutes into an odd hour, so the next run is the next hour.
        int minute = LocalTime.now(ZoneOffset.UTC).get(ChronoField.MINUTE_OF_DAY);
        // Worked example: at 10:00 UTC the minute is 600, and floorMod(-495, 120) is 105. That
        // rounds down to 90 minutes, so the zone is +01:30 and local time is 11:30. The offset is
        // always 0, 30, 60 or 90 minutes.
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(Math.floorMod(105 - minute, 120) / 30 * 30 * 60);
        dex = new DorleDexServer(folder);
        dex.edit("config.yml", "schedule.timezone", zone.getId());
        dex.reload("koths/example.yml", "schedule.enabled", true, "schedule.times", List.of(Map.of("interval-minutes", 120)));
        // Now falls in an odd hour, so the following hour is even; from 11:30 this gives "12:00",
        // the expected next run.
        String next = LocalTime.now(zone).truncatedTo(ChronoUnit.HOURS).plusHours(1).toString();
        List<String> menu = dex.as(dex.join("Admin", true), "dorledex schedule");
        // The surrounding spaces require the time to appear as a separate word in the item line.
        assertTrue(menu.stream().anyMatch(line -> line.startsWith("item: 13 CLOCK") && line.contains(" " + next + " ")), menu.toString());
    }

    @Test
    void withTooFewPlayersOnlineTheRunIsCalledOff() {
        // Two players are required but only one joins, so the schedule must announce the call-off
        // and never start.
        scheduleSoon(2);
        StandInPlayer steve = dex.join("Steve", false);
        List<String> seen = waitForTheSchedule(steve);
        assertTrue(seen.contains("chat: [DorleDex] El KOTH Example no empieza: no hay suficientes jugadores conectados."),
                seen.toString());
        assertFalse(seen.contains(STARTED));
    }
}

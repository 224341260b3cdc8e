/*
 * Checks that player statistics and KOTH history reach the H2 database and survive a restart. Each
 * test starts a DorleDexServer in a temporary folder and plays events through it. It then closes
 * the server so the database file is released. Next it opens that file directly over JDBC with
 * rows. The first test also starts a new server on the same folder and reads the data back through
 * commands.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 37: statistics and history are kept in the H2 database and outlive a restart. */
class PlayerDataJobTest {
    @TempDir
    Path folder;
    private DorleDexServer dex;

    @AfterEach
    void close() {
        dex.close();
    }

    /** Rows of the stopped server's database, each as "column=value, ...". */
    private List<String> rows(String sql) throws SQLException {
        File base = new File(folder.toFile(), "plugins/DorleDex/data/dorledex-h2");
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + base.getAbsolutePath());
             ResultSet result = connection.createStatement().executeQuery(sql)) {
            while (result.next()) {
                List<String> values = new ArrayList<>();
                for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                    values.add(result.getMetaData().getColumnLabel(column).toLowerCase() + "=" + result.getString(column));
                }
                rows.add(String.join(", ", values));
            }
        }
        return rows;
    }

    @Test
    void job37WinsKillsAndDeathsAreSavedAndShownAgainAfterARestart() throws SQLException {
        dex = new DorleDexServer(folder);
        dex.reload("koths/example.yml", "capture.required-seconds", 1);
        StandInPlayer steve = dex.join("Steve", false);
        StandInPlayer alex = dex.join("Alex", false);
        // Steve kills Alex at the spawn, inside the zone, which counts one kill for Steve and one
        // death for Alex.
        alex.hurt(alex.getHealth(), steve);
        alex.respawn();
        // Alex is moved to 20,64,20, out of the region, so Steve captures alone.
        dex.move(alex, 20, 64, 20);
        dex.console("dorledex start example");
        // 40 ticks are two seconds, more than the one required capture second. Steve ends with one
        // win, 10 points and 1 capture second.
        dex.tick(40);
        dex.close();
        assertEquals(List.of("name=Alex, wins=0, participations=0, points=0, deaths_during_events=1, kills_inside_zones=0, total_capture_seconds=0",
                "name=Steve, wins=1, participations=1, points=10, deaths_during_events=0, kills_inside_zones=1, total_capture_seconds=1"),
                rows("SELECT name, wins, participations, points, deaths_during_events, kills_inside_zones, total_capture_seconds"
                        + " FROM dorledex_players ORDER BY name"));
        assertEquals(List.of("koth_id=example, winner_name=Steve"), rows("SELECT koth_id, winner_name FROM dorledex_history"));

        // A new server on the same folder must read the saved rows back.
        dex = new DorleDexServer(folder);
        steve = dex.join("Steve", false);
        assertEquals(List.of("chat: [DorleDex] Victorias: 1 | Participaciones: 1 | Puntos: 10"), dex.as(steve, "dorledex stats"));
        StandInPlayer admin = dex.join("Admin", true);
        assertEquals(List.of("chat: [DorleDex] Almacenamiento: H2"), dex.as(admin, "dorledex database"));
        // The check reads the second history line, where the entry for the Example run won by
        // Steve appears.
        assertTrue(dex.as(admin, "dorledex history").get(1).endsWith("Example - Steve"));
    }

    // The rules this job rests on.

    @Test
    void aDeathCountsAnywhereButAKillOnlyInsideAZone() throws SQLException {
        dex = new DorleDexServer(folder);
        StandInPlayer steve = dex.join("Steve", false);
        StandInPlayer alex = dex.join("Alex", false);
        // Alex is moved outside the zone before the kill, and no KOTH is running. His death still
        // counts, but Steve gets no kill.
        dex.move(alex, 20, 64, 20);
        alex.hurt(alex.getHealth(), steve);
        dex.close();
        assertEquals(List.of("name=Alex, deaths_during_events=1, kills_inside_zones=0",
                "name=Steve, deaths_during_events=0, kills_inside_zones=0"),
                rows("SELECT name, deaths_during_events, kills_inside_zones FROM dorledex_players ORDER BY name"));
    }
}

// A stand-in of org.bukkit.scoreboard.ScoreboardManager so that DorleDex runs here.
package org.bukkit.scoreboard;

/**
 * Hands out the server's main scoreboard and new private ones.
 */
public interface ScoreboardManager {

    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}

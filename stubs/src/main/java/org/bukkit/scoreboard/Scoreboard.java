// A stand-in of org.bukkit.scoreboard.Scoreboard so that DorleDex runs here.
package org.bukkit.scoreboard;

/**
 * Objectives, their scores and teams, shown to the players that use this scoreboard.
 */
public interface Scoreboard {

    /**
     * Refuses a name already taken.
     */
    Objective registerNewObjective(String name, String criteria, String displayName);

    Team getTeam(String name);

    /**
     * Refuses a name already taken.
     */
    Team registerNewTeam(String name);

    /**
     * Removes the entry's score from every objective.
     */
    void resetScores(String entry);
}

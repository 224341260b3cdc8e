// A stand-in of org.bukkit.scoreboard.Score so that DorleDex runs here.
package org.bukkit.scoreboard;

/**
 * One entry's score in one objective.
 */
public interface Score {

    int getScore();

    void setScore(int score);
}

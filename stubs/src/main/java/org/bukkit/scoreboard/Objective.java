// A stand-in of org.bukkit.scoreboard.Objective so that DorleDex runs here.
package org.bukkit.scoreboard;

/**
 * A named set of scores, shown in a display slot under its display name.
 */
public interface Objective {

    void setDisplayName(String displayName);

    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);
}

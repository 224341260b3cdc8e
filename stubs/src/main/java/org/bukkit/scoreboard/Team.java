// A stand-in of org.bukkit.scoreboard.Team so that DorleDex runs here.
package org.bukkit.scoreboard;

/**
 * Entries shown with a common prefix.
 */
public interface Team {

    String getPrefix();

    void setPrefix(String prefix);

    void addEntry(String entry);

    void unregister();
}

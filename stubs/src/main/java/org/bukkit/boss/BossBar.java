// A stand-in of org.bukkit.boss.BossBar so that DorleDex runs here.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * A bar at the top of the screen of the players added to it.
 */
public interface BossBar {

    String getTitle();

    void setTitle(String title);

    BarColor getColor();

    void setColor(BarColor color);

    BarStyle getStyle();

    void setStyle(BarStyle style);

    double getProgress();

    /**
     * Between 0.0 and 1.0.
     */
    void setProgress(double progress);

    void addPlayer(Player player);

    void removePlayer(Player player);

    List<Player> getPlayers();
}

// Part of the host stand-in so that DorleDex runs here: a boss bar.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Title, colour, style and progress; its players see it appear ("bossbar: shown <title> (<n>%)"),
 * change ("bossbar: <title> (<n>%)") and go ("bossbar: hidden <title>").
 */
public final class StandInBossBar implements BossBar {
    private final Set<StandInPlayer> players = ConcurrentHashMap.newKeySet();
    private volatile String title;
    private volatile BarColor color;
    private volatile BarStyle style;
    private volatile double progress = 1D;

    public StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        String before = shown();
        this.title = title;
        changed(before);
    }

    @Override
    public BarColor getColor() {
        return color;
    }

    @Override
    public void setColor(BarColor color) {
        // Colour and style changes print nothing for the bar's players, unlike Bukkit, which sends
        // the update to each viewer.
        this.color = color;
    }

    @Override
    public BarStyle getStyle() {
        return style;
    }

    @Override
    public void setStyle(BarStyle style) {
        this.style = style;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0D || progress > 1D) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0, not " + progress);
        }
        String before = shown();
        this.progress = progress;
        changed(before);
    }

    @Override
    public void addPlayer(Player player) {
        StandInPlayer viewer = (StandInPlayer) player;
        if (players.add(viewer)) {
            viewer.bossBarShown(this);
            viewer.show("bossbar", "shown " + shown());
        }
    }

    @Override
    public void removePlayer(Player player) {
        StandInPlayer viewer = (StandInPlayer) player;
        if (players.remove(viewer)) {
            viewer.bossBarHidden(this);
            viewer.show("bossbar", "hidden " + Output.plain(title));
        }
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    /**
     * "<title> (<percent>%)" in plain text, as the players see it.
     */
    public String shown() {
        return Output.plain(title) + String.format(Locale.ROOT, " (%d%%)", Math.round(progress * 100D));
    }

    /**
     * Prints only when the rounded text changes, unlike Bukkit, which sends every progress change.
     * Progress going from 0.501 to 0.503 shows "50%" both times, so nothing prints.
     */
    private void changed(String before) {
        String now = shown();
        if (!now.equals(before)) {
            for (StandInPlayer player : players) {
                player.show("bossbar", now);
            }
        }
    }
}

// Part of the host stand-in so that DorleDex runs here: the server's scoreboards.
package standin;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * One main scoreboard every player starts with, and new private ones on request.
 */
public final class StandInScoreboardManager implements ScoreboardManager {
    private final StandInScoreboard main = new StandInScoreboard();

    public StandInScoreboardManager() {
    }

    @Override
    public Scoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }
}

// Part of the host stand-in so that DorleDex runs here: a text display entity.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

/**
 * A display entity that keeps the text it shows.
 */
public final class StandInTextDisplay extends StandInDisplay implements TextDisplay {
    private volatile String text;

    StandInTextDisplay(Location location) {
        super("text_display", location);
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }
}

// A stand-in of the server console (org.bukkit.command.ConsoleCommandSender) so that DorleDex runs here.
package standin;

import java.util.regex.Pattern;
import org.bukkit.command.ConsoleCommandSender;

/** Prints what it is sent as "console: <plain text>"; the console holds every permission. */
public final class StandInConsole implements ConsoleCommandSender {
    private static final Pattern COLOUR = Pattern.compile("[§&][0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    @Override
    public void sendMessage(String message) {
        Output.line("console: " + COLOUR.matcher(message).replaceAll(""));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}

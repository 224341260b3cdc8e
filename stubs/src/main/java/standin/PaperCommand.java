// A stand-in of Paper's registration of a BasicCommand (JavaPlugin.registerCommand) so that DorleDex runs here.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** A BasicCommand registered under a label and aliases; the plugin checks its own permissions. */
public final class PaperCommand extends Command {
    private final BasicCommand command;

    private record Source(CommandSender getSender, Location getLocation, Entity getExecutor)
            implements CommandSourceStack {}

    public PaperCommand(String label, List<String> aliases, BasicCommand command) {
        super(label, aliases);
        this.command = command;
    }

    /** A sender lacking the command's own permission (if it names one) does not have the command at all. */
    public boolean visibleTo(CommandSender sender) {
        String permission = command.permission();
        return permission == null || sender.hasPermission(permission);
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        command.execute(source(sender), args);
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.copyOf(command.suggest(source(sender), args));
    }

    /** An entity runs where it stands; the console at the spawn of the first world. */
    private static Source source(CommandSender sender) {
        if (sender instanceof Entity entity) {
            return new Source(sender, entity.getLocation(), entity);
        }
        return new Source(sender, StandInServer.spawn(Bukkit.getWorlds().get(0)), null);
    }
}

// A stand-in of io.papermc.paper.command.brigadier.CommandSourceStack so that DorleDex runs here.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** Who runs a Paper command, where, and as which entity. */
public interface CommandSourceStack {
    Location getLocation();

    CommandSender getSender();

    /** The entity the command runs as, or null for the console. */
    Entity getExecutor();
}

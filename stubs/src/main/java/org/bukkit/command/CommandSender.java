// A stand-in of org.bukkit.command.CommandSender so that DorleDex runs here.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: a player or the console. */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String name);
}

// A stand-in of org.bukkit.command.ConsoleCommandSender so that DorleDex runs here.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}

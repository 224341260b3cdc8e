// A stand-in of org.bukkit.command.CommandExecutor so that DorleDex runs here.
package org.bukkit.command;

/** Runs a plugin.yml command; false makes the server show the command's usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

// A stand-in of org.bukkit.command.TabCompleter so that DorleDex runs here.
package org.bukkit.command;

import java.util.List;

/** Suggests the next argument of a plugin.yml command; null means online player names. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}

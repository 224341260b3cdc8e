// A stand-in of org.bukkit.command.PluginCommand so that DorleDex runs here.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command declared in a plugin's plugin.yml, run by the executor the plugin sets. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private final String permission;
    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, String permission, Plugin owner) {
        super(name, aliases);
        this.usage = usage;
        this.permission = permission;
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    /**
     * The permission from plugin.yml is checked first, as the server does; without an executor, or
     * when it returns false, the sender gets the usage text.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                    + owner.getDescription().getName() + " - plugin is disabled.");
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }
        CommandExecutor target = executor;
        boolean success = target != null && target.onCommand(sender, this, label, args);
        if (!success && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter target = completer != null ? completer
                : executor instanceof TabCompleter tab ? tab : null;
        List<String> result = target == null ? null : target.onTabComplete(sender, this, alias, args);
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }
}

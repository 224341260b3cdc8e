package com.dorledex.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;

/**
 * Hands Paper's command registration to DorleDexCommand. It is loaded by name only on servers
 * that offer BasicCommand, so DorleDexPlugin still loads on Spigot.
 */
public final class PaperCommandAdapter implements BasicCommand {
    private final DorleDexCommand command;

    public PaperCommandAdapter(DorleDexCommand command) {
        this.command = command;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        command.execute(source.getSender(), "dorledex", args);
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        return command.complete(source.getSender(), "dorledex", args);
    }
}

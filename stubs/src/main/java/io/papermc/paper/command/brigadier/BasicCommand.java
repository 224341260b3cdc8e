// A stand-in of io.papermc.paper.command.brigadier.BasicCommand so that DorleDex runs here.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

/** Paper's simple command: the arguments as typed, with optional suggestions and permission. */
@FunctionalInterface
public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);

    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return List.of();
    }

    /** A sender without this permission does not see the command; null lets everyone use it. */
    default String permission() {
        return null;
    }
}

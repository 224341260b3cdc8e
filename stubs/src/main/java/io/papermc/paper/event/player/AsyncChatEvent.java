// A stand-in of io.papermc.paper.event.player.AsyncChatEvent so that DorleDex runs here.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Paper's chat event, with the message as a component; usually fired off the main thread.
 * Cancelled, nobody sees the line.
 */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.message = message;
    }

    public Component message() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

/*
 * Captures a player's next chat message as the answer to a prompt. ask stores a handler with a
 * 90-second deadline under the player's UUID; the chat listener at LOWEST priority takes that
 * entry, cancels the event and clears its recipients so the answer is not broadcast, then runs the
 * handler through the scheduler. An empty answer or "cancel"/"cancelar" in any case is passed as
 * null. Quitting drops both maps' entries for the player.
 */
package com.dorledex.menu;

import com.dorledex.scheduler.PluginScheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ChatPrompt implements Listener {
    private static final long TIMEOUT_MILLIS = 90_000L;
    private final PluginScheduler scheduler;
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Time of each player's last consumed answer, used to swallow chat that arrives within 250 ms
     * after it.
     */
    private final Map<UUID, Long> recentlyHandled = new ConcurrentHashMap<>();

    public ChatPrompt(PluginScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void ask(Player player, Consumer<String> handler) {
        // A new prompt replaces any earlier one for the player, whose handler is then never
        // called.
        pending.put(player.getUniqueId(), new Pending(handler, System.currentTimeMillis() + TIMEOUT_MILLIS));
    }

    public boolean waiting(Player player) {
        Pending entry = pending.get(player.getUniqueId());
        // A deadline equal to the current time still counts as waiting.
        return entry != null && entry.expires >= System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLegacyChat(AsyncPlayerChatEvent event) {
        // Messages not consumed pass through as normal chat.
        if (!consume(event.getPlayer(), event.getMessage())) return;

        event.setCancelled(true);
        event.getRecipients().clear();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pending.remove(event.getPlayer().getUniqueId());
        recentlyHandled.remove(event.getPlayer().getUniqueId());
    }

    private boolean consume(Player player, String message) {
        Pending entry = pending.get(player.getUniqueId());
        if (entry == null) {
            Long handled = recentlyHandled.get(player.getUniqueId());
            // With nothing pending, a message is still swallowed if it comes less than 250 ms
            // after a handled answer.
            return handled != null && System.currentTimeMillis() - handled < 250L;
        }
        // The two-argument remove succeeds only while the map still holds this exact entry;
        // otherwise the message is swallowed without calling any handler.
        if (!pending.remove(player.getUniqueId(), entry)) return true;
        // An expired entry has already been removed, so the message goes out as ordinary chat and
        // the handler is never called.
        if (entry.expires < System.currentTimeMillis()) return false;

        recentlyHandled.put(player.getUniqueId(), System.currentTimeMillis());
        String text = message == null ? "" : message.trim();
        boolean cancelled = text.isEmpty() || text.equalsIgnoreCase("cancelar") || text.equalsIgnoreCase("cancel");
        // The handler is passed to runEntity for the player instead of being called directly from
        // the chat event.
        scheduler.runEntity(player, () -> entry.handler.accept(cancelled ? null : text));
        return true;
    }

    private record Pending(Consumer<String> handler, long expires) {
    }
}

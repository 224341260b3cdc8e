/*
 * Routes Bukkit inventory and Paper chat events for menu inventories to the MenuManager, which
 * decides what each action does. A click on a menu is cancelled, then offered first to the
 * reward-item editor, then sent to either the bottom-click or the top-click handler. Drags over a
 * menu are always cancelled, closes are reported so the manager can act, and chat text is offered
 * as menu input.
 */
package com.dorledex.menu;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class MenuListener implements Listener {
    private final MenuManager menuManager;

    public MenuListener(MenuManager menuManager) {
        this.menuManager = menuManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!menuManager.isMenu(event.getView().getTopInventory())) {
            return;
        }
        // Cancelling before any handler runs stops the default item move, so handlers change items
        // only on purpose.
        event.setCancelled(true);
        // A true result means the editor consumed the click, so it is not routed again.
        if (menuManager.handleRewardItemsEditorClick(player, event.getView().getTopInventory(), event.getClickedInventory(), event.getRawSlot(), event.getSlot(), event.getClick(), event.getCurrentItem(), event.getCursor())) {
            return;
        }
        // A null clicked inventory (a click outside the window) and the player's own inventory
        // both go to the bottom handler, so it may receive null.
        if (event.getClickedInventory() == null || event.getClickedInventory() != event.getView().getTopInventory()) {
            menuManager.handleBottomClick(player, event.getClickedInventory(), event.getSlot(), event.getCurrentItem());
            return;
        }
        menuManager.handleClick(player, event.getSlot(), event.getClick(), event.getCurrentItem());
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!menuManager.isMenu(event.getView().getTopInventory())) {
            return;
        }
        // Every drag is blocked outright because one drag can touch many menu slots, and no
        // handler examines drags.
        event.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (!menuManager.isMenu(event.getInventory())) {
            return;
        }
        menuManager.close(player, event.getInventory());
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        // Formatting is dropped, so the manager sees only plain text.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        // Only messages the manager consumes are cancelled; all other chat is sent normally.
        if (menuManager.handleChatInput(event.getPlayer(), message)) {
            event.setCancelled(true);
        }
    }
}

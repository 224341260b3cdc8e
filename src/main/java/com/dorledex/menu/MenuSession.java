/*
 * Holds the state of one player's open menu: the inventory, the button id in each slot, the page,
 * the selected koth and free-form string data. MenuManager writes slots through setButton and
 * clearSlot on every render and reads buttonAt to resolve clicks.
 */
package com.dorledex.menu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class MenuSession {
    private final UUID playerId;
    private final String menuId;
    private final String previousMenuId;
    private final Inventory inventory;
    /**
     * This slot-to-button map is what clicks fall back to when an item carries no button tag.
     */
    private final Map<Integer, String> slotButtons = new HashMap<>();
    private int page;
    private String kothId;
    private final Map<String, String> data = new HashMap<>();

    public MenuSession(UUID playerId, String menuId, String previousMenuId, Inventory inventory) {
        this.playerId = playerId;
        this.menuId = menuId;
        this.previousMenuId = previousMenuId;
        this.inventory = inventory;
    }

    public UUID playerId() {
        return playerId;
    }

    public String menuId() {
        return menuId;
    }

    public String kothId() {
        return kothId;
    }

    public void kothId(String kothId) {
        this.kothId = kothId;
    }

    public String data(String key) {
        return data.get(key);
    }

    public void data(String key, String value) {
        // A null value removes the key, so data(key) then returns null, just as for a key that was
        // never set.
        if (value == null) {
            data.remove(key);
            return;
        }
        data.put(key, value);
    }

    public String previousMenuId() {
        return previousMenuId;
    }

    public Inventory inventory() {
        return inventory;
    }

    public int page() {
        return page;
    }

    public void page(int page) {
        // Negative pages become 0.
        this.page = Math.max(0, page);
    }

    public void setButton(int slot, String buttonId, ItemStack item) {
        slotButtons.put(slot, buttonId);
        ItemStack current = inventory.getItem(slot);
        // The inventory is written only when the item differs, so a periodic re-render leaves
        // unchanged slots untouched.
        if (!sameItem(current, item)) {
            inventory.setItem(slot, item);
        }
    }

    public String buttonAt(int slot) {
        return slotButtons.get(slot);
    }

    public void clearSlot(int slot) {
        slotButtons.remove(slot);
        if (inventory.getItem(slot) != null) {
            inventory.setItem(slot, null);
        }
    }

    private boolean sameItem(ItemStack first, ItemStack second) {
        if (first == null && second == null) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return first.equals(second);
    }
}

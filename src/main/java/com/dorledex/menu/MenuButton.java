package com.dorledex.menu;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * One button of a menu. A non-blank texture turns it into a player head; actions are keyed by
 * click type, such as "left-click".
 */
public record MenuButton(String id,
                         List<Integer> slots,
                         Material material,
                         String title,
                         List<String> lore,
                         int amount,
                         int customModelData,
                         boolean glow,
                         String texture,
                         String permission,
                         Map<String, List<String>> actions) {
}

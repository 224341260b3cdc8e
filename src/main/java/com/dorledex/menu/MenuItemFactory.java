/*
 * Builds the item shown for one menu button and reads the button back from a clicked item. build
 * resolves material, amount, title and lore through the text service, then tags the item's
 * persistent data with the menu id and the button id. buttonId reads the button tag back, so a
 * click can be matched to a button without relying on the slot. Model data and the glint are set
 * by reflection.
 */
package com.dorledex.menu;

import com.dorledex.language.TextService;
import com.dorledex.placeholder.PlaceholderContext;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class MenuItemFactory {
    private final Plugin plugin;
    private final TextService textService;
    /**
     * Both keys use the plugin's namespace; buttonId must read with the same key that build
     * writes, or every lookup returns null.
     */
    private final NamespacedKey menuKey;
    private final NamespacedKey buttonKey;

    public MenuItemFactory(Plugin plugin, TextService textService) {
        this.plugin = plugin;
        this.textService = textService;
        this.menuKey = new NamespacedKey(plugin, "menu_id");
        this.buttonKey = new NamespacedKey(plugin, "button_id");
    }

    public ItemStack build(Player player, String menuId, MenuButton button, PlaceholderContext context) {
        // A non-blank texture always wins over the configured material, because only a player head
        // can carry it; e.g. material DIAMOND with a texture set still gives a head.
        Material material = button.texture() != null && !button.texture().isBlank()
                ? Material.PLAYER_HEAD
                : button.material();
        // An amount of 0 or below becomes 1, and a null material becomes STONE.
        ItemStack item = new ItemStack(material == null ? Material.STONE : material, Math.max(1, button.amount()));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(textService.legacy(player, button.title(), context));
        List<String> lore = button.lore() == null ? List.of() : button.lore();
        // Lore goes through strings() as a whole list, then each returned line is rendered to
        // legacy text on its own.
        meta.setLore(textService.strings(player, lore, context).stream()
                .map(line -> TextService.legacy(textService.component(player, line, context)))
                .toList());
        // Every item flag is added, which hides attribute, enchantment and similar tooltip lines.
        meta.addItemFlags(ItemFlag.values());
        meta.getPersistentDataContainer().set(menuKey, PersistentDataType.STRING, menuId);
        meta.getPersistentDataContainer().set(buttonKey, PersistentDataType.STRING, button.id());
        applyCustomModelData(meta, button.customModelData());
        applyGlow(meta, button.glow());
        // Only a head has SkullMeta, so the texture step runs when a texture forced PLAYER_HEAD or
        // the configured material is itself a head.
        if (meta instanceof SkullMeta skullMeta) {
            TextureUtil.applyTexture(skullMeta, button.texture());
        }
        item.setItemMeta(meta);
        return item;
    }

    public String buttonId(ItemStack item) {
        // Untagged or meta-less items give null, which callers treat as no button.
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(buttonKey, PersistentDataType.STRING);
    }

    private void applyCustomModelData(ItemMeta meta, int customModelData) {
        if (customModelData <= 0) {
            return;
        }
        try {
            // Looked up by reflection, so a server API lacking this Integer setter just skips the
            // model data instead of failing. Values of zero or below mean none. The public ItemMeta
            // type is searched, because the server's implementation class is not public.
            Method method = ItemMeta.class.getMethod("setCustomModelData", Integer.class);
            method.invoke(meta, customModelData);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private void applyGlow(ItemMeta meta, boolean glow) {
        // Uses the same reflective pattern as model data: a server without the glint setter shows
        // no glow.
        if (!glow) {
            return;
        }
        try {
            Method method = ItemMeta.class.getMethod("setEnchantmentGlintOverride", Boolean.class);
            method.invoke(meta, Boolean.TRUE);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}

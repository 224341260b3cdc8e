/*
 * Loads menu layouts from the plugin's menus folder, opens them as inventories and keeps one
 * session per player that maps slots to button ids. Opening checks edit permissions, then builds
 * the inventory on the player's own scheduler, renders it and stores the session. A global timer
 * re-renders every open session on the same per-player scheduler. Clicks are resolved to a button
 * by the item's tag or the session's slot map and run through the action executor. The
 * reward-items editor also shows and edits one reward group's [ITEMSTACK] lines in rewards.yml.
 */
package com.dorledex.menu;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.language.TextService;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.reward.RewardService;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;
import com.dorledex.util.SmallCaps;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class MenuManager {
    /**
     * Matches a whole token such as "10-16" or "16 - 10", with spaces allowed around the dash.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("(\\d+)\\s*-\\s*(\\d+)");
    private static final String REWARD_ITEMS_EDITOR = "reward-items-editor";
    /**
     * Button id prefix of a shown reward item, followed by the index of its line in the group.
     */
    private static final String REWARD_ITEM = "reward-item:";

    private final Plugin plugin;
    private final ConfigManager configManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    private final MenuActionExecutor actionExecutor;
    private final MenuItemFactory itemFactory;
    /**
     * Keyed by lower-cased id, so every lookup must lower-case the requested id.
     */
    private final Map<String, MenuLayout> layouts = new ConcurrentHashMap<>();
    /**
     * Holds one entry per player with an open menu; the timer task reads its keys while per-player
     * tasks add and remove entries.
     */
    private final Map<UUID, MenuSession> sessions = new ConcurrentHashMap<>();
    /**
     * Starts as the no-op handle so cancel() can be called before any timer has been started.
     */
    private TaskHandle updateTask = TaskHandle.NOOP;

    public MenuManager(Plugin plugin,
                       ConfigManager configManager,
                       TextService textService,
                       PluginScheduler scheduler,
                       MenuActionExecutor actionExecutor) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.textService = textService;
        this.scheduler = scheduler;
        this.actionExecutor = actionExecutor;
        this.itemFactory = new MenuItemFactory(plugin, textService);
        // Registers this manager with the executor once all fields are set.
        actionExecutor.menuManager(this);
    }

    public void reload() {
        // Layouts are cleared first, so a menu whose file was deleted disappears; if the folder
        // does not exist, listFiles gives null and no menus remain.
        layouts.clear();
        File folder = new File(plugin.getDataFolder(), "menus");
        // The extension test is case-insensitive, so "Main.YML" is loaded too.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            loadFile(file);
        }
    }

    public void startUpdater() {
        updateTask.cancel();
        // The timer runs after a 20-tick delay, then every performance.menu-update-interval-ticks
        // ticks, raised to at least 1; calling this again cancels the old timer first.
        updateTask = scheduler.runGlobalTimer(() -> {
            // The keys are copied so sessions can change while the loop runs, and each refresh is
            // moved onto the player's own scheduler.
            for (UUID uuid : List.copyOf(sessions.keySet())) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    scheduler.runEntity(player, () -> refresh(player));
                }
            }
        }, 20L, Math.max(1, configManager.config().getInt("performance.menu-update-interval-ticks", 20)));
    }

    public void shutdown() {
        updateTask.cancel();
        sessions.clear();
    }

    public void open(Player player, String menuId) {
        open(player, menuId, null);
    }

    public void open(Player player, String menuId, String previousMenuId) {
        MenuSession currentSession = sessions.get(player.getUniqueId());
        // Opening a menu from another menu keeps the koth the player had selected; with no session
        // the koth is null.
        String kothId = currentSession == null ? null : currentSession.kothId();
        openKoth(player, menuId, previousMenuId, kothId);
    }

    public void openKoth(Player player, String menuId, String previousMenuId, String kothId) {
        // The difficulty editors and every menu starting with wave-mobs- need the edit permission,
        // whatever koth is selected.
        if ((menuId.equalsIgnoreCase("difficulty-editor")
                || menuId.equalsIgnoreCase("koth-difficulty-editor")
                || menuId.toLowerCase(Locale.ROOT).startsWith("wave-mobs-"))
                && !player.hasPermission("dorledex.admin.edit")) {
            textService.send(player, "lang:messages.command.no-permission", PlaceholderContext.of(player));
            return;
        }
        String normalizedMenuId = menuId.toLowerCase(Locale.ROOT);
        // Any koth- menu except the two public ones listed here counts as an admin editor; e.g.
        // "koth-rewards" needs the permission and "koth-list" does not.
        boolean adminKothMenu = normalizedMenuId.startsWith("koth-")
                && !normalizedMenuId.equals("koth-list")
                && !normalizedMenuId.equals("koth-details");
        if (adminKothMenu && !player.hasPermission("dorledex.admin.edit")) {
            textService.send(player, "lang:messages.command.no-permission", PlaceholderContext.of(player));
            return;
        }
        // Admin koth menus and wave-mobs-koth also need the executor to resolve a koth for this
        // koth id.
        if ((adminKothMenu || normalizedMenuId.equals("wave-mobs-koth"))
                && actionExecutor.context(player, menuId, kothId, 1).koth() == null) {
            textService.send(player, "lang:messages.waves.select-koth", PlaceholderContext.of(player));
            return;
        }
        MenuLayout layout = layouts.get(menuId.toLowerCase(Locale.ROOT));
        if (layout == null) {
            textService.send(player, "lang:messages.menu.unknown", PlaceholderContext.builder()
                    .player(player)
                    .value("menu", menuId)
                    .build());
            return;
        }

        // Creating, rendering and opening the inventory run as one task on the player's scheduler;
        // the checks above run on the caller's thread.
        scheduler.runEntity(player, () -> {
            MenuHolder holder = new MenuHolder(layout.id());
            Inventory inventory = Bukkit.createInventory(holder, layout.size(),
                    textService.legacy(player, layout.title(),
                            actionExecutor.context(player, menuId, kothId, 1)));
            holder.inventory(inventory);
            // close(player, inventory) compares inventories, so a close reported for an earlier
            // menu does not remove this new session.
            MenuSession session = new MenuSession(player.getUniqueId(), layout.id(), previousMenuId, inventory);
            session.kothId(kothId);
            // The inventory is filled before openInventory, so the player never sees it empty.
            render(player, session, layout);
            player.openInventory(inventory);
            sessions.put(player.getUniqueId(), session);
            playSound(player, layout.openSound());
        });
    }

    public void refresh(Player player) {
        // Does nothing when the player has no session or a reload removed the layout.
        MenuSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        MenuLayout layout = layouts.get(session.menuId());
        if (layout == null) {
            return;
        }
        render(player, session, layout);
    }

    public void close(Player player) {
        // The session is removed first, so a second close call finds nothing and plays no sound.
        MenuSession session = sessions.remove(player.getUniqueId());
        if (session == null) {
            return;
        }
        MenuLayout layout = layouts.get(session.menuId());
        if (layout != null) {
            playSound(player, layout.closeSound());
        }
    }

    public void close(Player player, Inventory inventory) {
        MenuSession session = sessions.get(player.getUniqueId());
        // Ignores closes of any inventory other than the session's own, such as a previous menu
        // being replaced.
        if (session == null || session.inventory() != inventory) {
            return;
        }
        close(player);
    }

    public void handleClick(Player player, int slot, ClickType clickType, ItemStack clickedItem) {
        MenuSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        // The persistent-data tag is tried first; the slot map covers items that have no tag.
        String buttonId = itemFactory.buttonId(clickedItem);
        if (buttonId == null) {
            buttonId = session.buttonAt(slot);
        }
        if (buttonId == null) {
            return;
        }
        MenuLayout layout = layouts.get(session.menuId());
        if (layout == null) {
            return;
        }
        String finalButtonId = buttonId;
        // Looks the button up in the executor's list for this layout and session, the same list
        // render uses; the first button with a matching id wins.
        Optional<MenuButton> buttonOptional = actionExecutor.buttons(layout, session).stream()
                .filter(option -> option.id().equals(finalButtonId))
                .findFirst();
        if (buttonOptional.isEmpty()) {
            return;
        }

        MenuButton button = buttonOptional.get();
        List<String> actions = button.actions().getOrDefault(clickKey(clickType), List.of());
        // Render already hides such buttons; this repeats the permission check at click time.
        if (button.permission() != null && !button.permission().isBlank() && !player.hasPermission(button.permission())) {
            return;
        }
        // Example: a shift-right click on a button with only left-click actions finds nothing
        // under shift-right-click and then runs the left-click list.
        if (actions.isEmpty()) {
            actions = button.actions().getOrDefault("left-click", List.of());
        }
        // Actions run in their configured order.
        for (String action : actions) {
            actionExecutor.execute(player, session, action);
        }
    }

    /**
     * Takes a click on a reward item shown in the items editor and removes that line from the
     * group. Any other click goes on to the bottom or button handlers.
     */
    public boolean handleRewardItemsEditorClick(Player player, Inventory topInventory, Inventory clickedInventory, int rawSlot,
                                                int slot, ClickType clickType, ItemStack currentItem, ItemStack cursor) {
        MenuSession session = sessions.get(player.getUniqueId());
        // Only a slot of the top menu inventory counts; a click in the player's own inventory
        // returns false here.
        String buttonId = session == null || clickedInventory != topInventory ? null : session.buttonAt(slot);
        if (buttonId == null || !buttonId.startsWith(REWARD_ITEM)) {
            return false;
        }
        // Without the rewards permission the click is still taken, silently, like the koth editors.
        if (player.hasPermission("dorledex.admin.rewards")) {
            // The index in the button id is a position in the whole action list, not among items
            // only, so removing that position removes exactly the shown item's line.
            List<String> actions = new ArrayList<>(configManager.rewards().getStringList(rewardItemsPath()));
            int index = Integer.parseInt(buttonId.substring(REWARD_ITEM.length()));
            // If the list has shrunk since the menu was drawn, the index lies beyond it and
            // nothing is removed, but the menu is still redrawn.
            if (index < actions.size()) {
                actions.remove(index);
                saveRewardItems(actions);
            }
            refresh(player);
        }
        return true;
    }

    /**
     * Only the items editor uses the player's own inventory: the clicked item is added to the group
     * as an exact copy, and the player keeps it. In every other menu the cancelled click is all.
     */
    public void handleBottomClick(Player player, Inventory clickedInventory, int slot, ItemStack clickedItem) {
        MenuSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.menuId().equals(REWARD_ITEMS_EDITOR) || clickedItem == null
                || clickedItem.getType().isAir() || !player.hasPermission("dorledex.admin.rewards")) {
            return;
        }
        List<String> actions = new ArrayList<>(configManager.rewards().getStringList(rewardItemsPath()));
        // The clone is encoded, so the stored line is a snapshot of the item at the moment of the
        // click.
        actions.add("[ITEMSTACK] " + RewardService.encodeItem(clickedItem.clone()));
        saveRewardItems(actions);
        refresh(player);
    }

    /**
     * No menu reads chat itself. Editors that ask for text go through ChatPrompt, which takes the
     * line first, so chat is never taken here.
     */
    public boolean handleChatInput(Player player, String message) {
        return false;
    }

    public boolean isMenu(Inventory inventory) {
        // A menu is recognised by its holder type, not by the session map.
        return inventory != null && inventory.getHolder() instanceof MenuHolder;
    }

    private void render(Player player, MenuSession session, MenuLayout layout) {
        // occupied marks the slots taken during this render; reward items, and then the fill item
        // or clearing, use only the slots left false.
        boolean[] occupied = new boolean[layout.size()];
        List<MenuButton> buttons = actionExecutor.buttons(layout, session);
        PlaceholderContext context = actionExecutor.context(player, session);

        for (MenuButton button : buttons) {
            // Hidden buttons leave their slots unoccupied, so those slots get the fill item or are
            // cleared.
            if (button.permission() != null && !button.permission().isBlank()
                    && !player.hasPermission(button.permission())) {
                continue;
            }
            // The item is built once per button and placed in each of its slots.
            ItemStack item = itemFactory.build(player, layout.id(), button, context);
            for (int slot : button.slots()) {
                // Slots outside the inventory are skipped; e.g. slot 30 in a 27-slot menu.
                if (slot < 0 || slot >= layout.size()) {
                    continue;
                }
                occupied[slot] = true;
                // If two buttons share a slot, the later one in the list takes it.
                session.setButton(slot, button.id(), item);
            }
        }

        // Reward items are placed before filling, so the fill item never covers them.
        if (layout.id().equals(REWARD_ITEMS_EDITOR)) {
            renderRewardItems(session, occupied);
        }

        if (layout.fillEmptySlots() && layout.fillItem() != null) {
            ItemStack fill = itemFactory.build(player, layout.id(), layout.fillItem(), context);
            for (int slot = 0; slot < layout.size(); slot++) {
                if (!occupied[slot]) {
                    session.setButton(slot, layout.fillItem().id(), fill);
                }
            }
        } else {
            for (int slot = 0; slot < layout.size(); slot++) {
                if (!occupied[slot]) {
                    // Without a fill item, slots no longer in use are emptied, which drops stale
                    // items from an earlier render.
                    session.clearSlot(slot);
                }
            }
        }
    }

    /**
     * Shows the group's [ITEMSTACK] rewards, in order, in the slots no button uses. Items that do
     * not fit stay in the group but are not shown.
     */
    private void renderRewardItems(MenuSession session, boolean[] occupied) {
        List<String> actions = configManager.rewards().getStringList(rewardItemsPath());
        int slot = 0;
        for (int index = 0; index < actions.size(); index++) {
            if (!actions.get(index).startsWith("[ITEMSTACK]")) {
                continue;
            }
            // The slot pointer only moves forward, so items fill free slots left to right; e.g.
            // with slots 0 and 1 taken, the first two item lines go to slots 2 and 3.
            while (slot < occupied.length && occupied[slot]) {
                slot++;
            }
            if (slot == occupied.length) {
                return;
            }
            occupied[slot] = true;
            // The id carries the index into the full action list, counting the non-item lines
            // skipped above; e.g. a non-item line followed by an [ITEMSTACK] line gives
            // reward-item:1.
            session.setButton(slot, REWARD_ITEM + index,
                    RewardService.decodeItem(actions.get(index).substring("[ITEMSTACK]".length())));
        }
    }

    /**
     * The group is named by "menu.reward-group" in the editor's menu file, "winner" by default.
     */
    private String rewardItemsPath() {
        // Example: reward-group "boss" gives "rewards.boss.actions"; with no setting the path is
        // "rewards.winner.actions".
        return "rewards." + configManager.get("menus/" + REWARD_ITEMS_EDITOR + ".yml")
                .getString("menu.reward-group", "winner") + ".actions";
    }

    private void saveRewardItems(List<String> actions) {
        // The whole list is written back and rewards.yml is saved on each edit.
        configManager.rewards().set(rewardItemsPath(), actions);
        configManager.save("rewards.yml");
    }

    private void loadFile(File file) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // A file with a menu-layouts section defines several menus, and any menu section in it is
        // then ignored; otherwise a single menu section is named after the file.
        ConfigurationSection layoutsSection = yaml.getConfigurationSection("menu-layouts");
        if (layoutsSection != null) {
            for (String id : layoutsSection.getKeys(false)) {
                ConfigurationSection section = layoutsSection.getConfigurationSection(id);
                if (section != null) {
                    // Ids are lower-cased as map keys; a later file with the same id replaces
                    // whichever layout was loaded earlier.
                    layouts.put(id.toLowerCase(Locale.ROOT), parseLayout(id, section));
                }
            }
            return;
        }

        ConfigurationSection menuSection = yaml.getConfigurationSection("menu");
        if (menuSection != null) {
            // Drops the 4-character ".yml" extension; e.g. "shop.yml" gives id "shop".
            String id = file.getName().substring(0, file.getName().length() - 4);
            layouts.put(id.toLowerCase(Locale.ROOT), parseLayout(id, menuSection));
        }
    }

    private MenuLayout parseLayout(String id, ConfigurationSection section) {
        MenuButton fillItem = null;
        ConfigurationSection fillSection = section.getConfigurationSection("fill-empty-slots");
        // small-caps styles the titles and lore of the options, but the fill item is parsed
        // without it.
        boolean smallCaps = section.getBoolean("small-caps", false);
        boolean fillEmptySlots = fillSection != null && fillSection.getBoolean("enabled", false);
        if (fillEmptySlots) {
            fillItem = parseButton("__fill", fillSection, false);
        }

        List<MenuButton> buttons = new ArrayList<>();
        ConfigurationSection optionsSection = section.getConfigurationSection("options");
        if (optionsSection != null) {
            for (String buttonId : optionsSection.getKeys(false)) {
                ConfigurationSection buttonSection = optionsSection.getConfigurationSection(buttonId);
                if (buttonSection != null) {
                    buttons.add(parseButton(buttonId, buttonSection, smallCaps));
                }
            }
        }

        // The title defaults to the id in gray, the size is clamped and rounded to whole rows, and
        // the id is lower-cased to match the map key.
        return new MenuLayout(
                id.toLowerCase(Locale.ROOT),
                style(section.getString("title", "<gray>" + id), smallCaps),
                normalizeSize(section.getInt("size", 54)),
                section.getInt("update-interval-ticks", 20),
                fillEmptySlots,
                fillItem,
                buttons,
                section.getString("sounds.open", ""),
                section.getString("sounds.close", "")
        );
    }

    private static String style(String value, boolean smallCaps) {
        // Values starting with lang: are left as they are, so the key text is not altered.
        return smallCaps && value != null && !value.startsWith("lang:")
                ? SmallCaps.of(value)
                : value;
    }

    private MenuButton parseButton(String id, ConfigurationSection section, boolean smallCaps) {
        // Unknown material names fall back to STONE.
        String materialName = section.getString("material", "STONE");
        Material material = Material.matchMaterial(materialName);
        // Each setting accepts a second key as fallback: title or name, amount or quantity,
        // custom-model-data or customModelData, texture or base64.
        return new MenuButton(
                id,
                parseSlots(section),
                material == null ? Material.STONE : material,
                style(section.getString("title", section.getString("name", "<white>" + id)),
                        smallCaps),
                section.getStringList("lore").stream()
                        .map(line -> style(line, smallCaps))
                        .toList(),
                Math.max(1, section.getInt("amount", section.getInt("quantity", 1))),
                section.getInt("custom-model-data", section.getInt("customModelData", 0)),
                section.getBoolean("glow", false),
                section.getString("texture", section.getString("base64", "")),
                section.getString("permission", ""),
                parseActions(section.getConfigurationSection("actions"))
        );
    }

    private Map<String, List<String>> parseActions(ConfigurationSection section) {
        Map<String, List<String>> actions = new LinkedHashMap<>();
        if (section == null) {
            return actions;
        }
        for (String key : section.getKeys(false)) {
            // Click-type keys are lower-cased to match what clickKey returns, so "Left-Click" in
            // the config works.
            actions.put(key.toLowerCase(Locale.ROOT), section.getStringList(key));
        }
        return actions;
    }

    private List<Integer> parseSlots(ConfigurationSection section) {
        List<Integer> slots = new ArrayList<>();
        // All three forms add up; e.g. slot 4, slots [10, "12-14"] and slot-range "14-15" give 4,
        // 10, 12, 13, 14, 15, with the repeated 14 removed by distinct().
        if (section.contains("slot")) {
            slots.add(section.getInt("slot"));
        }
        List<?> rawSlots = section.getList("slots", List.of());
        for (Object raw : rawSlots) {
            addSlotToken(slots, String.valueOf(raw));
        }
        String range = section.getString("slot-range", "");
        if (!range.isBlank()) {
            addSlotToken(slots, range);
        }
        // A button with no slot setting at all goes to slot 0.
        if (slots.isEmpty()) {
            slots.add(0);
        }
        return slots.stream().distinct().toList();
    }

    private void addSlotToken(List<Integer> slots, String token) {
        Matcher rangeMatcher = RANGE_PATTERN.matcher(token);
        if (rangeMatcher.matches()) {
            int first = Integer.parseInt(rangeMatcher.group(1));
            int second = Integer.parseInt(rangeMatcher.group(2));
            // Ranges may be written backwards; "16-14" adds 14, 15 and 16.
            int min = Math.min(first, second);
            int max = Math.max(first, second);
            for (int slot = min; slot <= max; slot++) {
                slots.add(slot);
            }
            return;
        }
        try {
            // Tokens that are neither a range nor an integer are dropped.
            slots.add(Integer.parseInt(token.trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    private int normalizeSize(int size) {
        // The size is clamped to 9..54 and rounded up to whole rows of 9; e.g. 20 gives 27, 100
        // gives 54 and 0 gives 9.
        int normalized = Math.max(9, Math.min(54, size));
        return normalized % 9 == 0 ? normalized : ((normalized / 9) + 1) * 9;
    }

    private String clickKey(ClickType clickType) {
        // Shift clicks are tested before isRightClick, since a shift-right click also counts as a
        // right click; middle, number-key and other clicks map to left-click.
        if (clickType == ClickType.SHIFT_LEFT) {
            return "shift-left-click";
        }
        if (clickType == ClickType.SHIFT_RIGHT) {
            return "shift-right-click";
        }
        if (clickType.isRightClick()) {
            return "right-click";
        }
        return "left-click";
    }

    private void playSound(Player player, String sound) {
        if (sound == null || sound.isBlank()) {
            return;
        }
        // Sounds are played as a [SOUND] action through the executor, with whatever session the
        // player has at that moment, possibly none.
        actionExecutor.execute(player, sessions.get(player.getUniqueId()), "[SOUND] " + sound);
    }
}

/*
 * Turns menu click strings of the form "[ACTION] value" into effects, builds the placeholder
 * context used to render menus, and generates the paged button lists for the KOTH list and the
 * wave-mob selection menus. execute splits off the bracketed action name, resolves placeholders in
 * the rest through TextService with the session's context, and then switches to a handler. Actions
 * it does not know are passed to KothEditorMenus when one is set. MenuManager and KothEditorMenus
 * are set after construction, and each setter passes the manager on to the editors, so the two
 * setters can be called in either order. Edits are stored with ConfigManager.save or
 * KothManager.save and then refresh the open menu, while player-facing effects run through the
 * entity or global scheduler.
 */
package com.dorledex.menu;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.hook.AxoMobsHook;
import com.dorledex.hook.MythicMobsHook;
import com.dorledex.koth.KothManager;
import com.dorledex.language.LanguageService;
import com.dorledex.language.TextService;
import com.dorledex.model.DifficultySettings;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.util.SoundResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class MenuActionExecutor {
    private final ConfigManager configManager;
    private final TextService textService;
    private final LanguageService languageService;
    private final PlayerDataService playerDataService;
    private final PluginScheduler scheduler;
    private final KothService kothService;
    private final KothManager kothManager;
    /**
     * Set after construction through menuManager(...). execute and most handlers use it without a
     * null check, so it must be set before any click is handled.
     */
    private MenuManager menuManager;

    private final AxoMobsHook axoMobs;
    private final MythicMobsHook mythicMobs;

    /**
     * Optional. While it is null, unknown actions are ignored and only the layouts built here are
     * dynamic.
     */
    private KothEditorMenus kothEditors;

    public MenuActionExecutor(ConfigManager configManager, TextService textService, LanguageService languageService, PlayerDataService playerDataService, PluginScheduler scheduler, KothService kothService, KothManager kothManager) {
        this.configManager = configManager;
        this.textService = textService;
        this.languageService = languageService;
        this.playerDataService = playerDataService;
        this.scheduler = scheduler;
        this.kothService = kothService;
        this.kothManager = kothManager;
        // Both hooks are used only to list extra mob ids for the wave-mob menus.
        this.axoMobs = new AxoMobsHook(configManager.logger());
        this.mythicMobs = new MythicMobsHook(configManager.logger());
    }

    /**
     * If the menu manager is already set, it is passed to the editors at once, so call order does
     * not matter.
     */
    public void kothEditors(KothEditorMenus editors) {
        this.kothEditors = editors;

        if (menuManager != null) {
            editors.menuManager(menuManager);
        }
    }

    /**
     * Also passes the manager to editors that were set earlier, which mirrors kothEditors(...).
     */
    public void menuManager(MenuManager menuManager) {
        this.menuManager = menuManager;

        if (kothEditors != null) {
            kothEditors.menuManager(menuManager);
        }
    }

    /**
     * The bracketed name is trimmed and upper-cased with Locale.ROOT, so "[open_menu] main" and
     * "[OPEN_MENU] main" both dispatch as OPEN_MENU with the value "main".
     */
    public void execute(Player player, MenuSession session, String raw) {
        if (raw == null || raw.isBlank() || !raw.startsWith("[")) return;

        int bracket = raw.indexOf(']');
        // A missing "]" gives -1, and "[]" gives 1, so both are ignored before any substring is
        // taken.
        if (bracket <= 1) return;

        String action = raw.substring(1, bracket).trim().toUpperCase(Locale.ROOT);
        // Placeholders in the value are resolved before dispatch, so a handler receives final text
        // such as a real KOTH id. A null session is accepted here.
        String value = textService.string(player, raw.substring(bracket + 1).trim(), context(player, session));

        switch (action) {
            // The current menu id is passed as the parent, which BACK later reads as
            // previousMenuId.
            case "OPEN_MENU" -> menuManager.open(player, value, session.menuId());
            case "OPEN_KOTH_MENU" -> openKothMenu(player, session, value);
            case "WAVE_MOB_TOGGLE" -> toggleWaveMob(player, session, value);
            case "KOTH_DIFFICULTY_TOGGLE", "KOTH_DIFFICULTY_INCREMENT", "KOTH_DIFFICULTY_CYCLE", "KOTH_DIFFICULTY_RESET" -> changeDifficulty(player, session, action, value);
            case "BACK" -> {
                if (session.previousMenuId() == null || session.previousMenuId().isBlank()) break;

                String previous = session.previousMenuId();

                // Only "koth-panel" gets a parent of its own (the admin KOTH list). Any other
                // previous menu is reopened with no parent.
                String parent = previous.equals("koth-panel") ? "admin-koth-list" : null;

                menuManager.openKoth(player, previous, parent, session.kothId());
            }
            case "CLOSE" -> scheduler.runEntity(player, player::closeInventory);
            case "MESSAGE" -> scheduler.runEntity(player, () -> textService.send(player, value, PlaceholderContext.of(player)));
            // A leading slash is removed, and the command runs as the player with that player's
            // permissions, on the player's scheduler.
            case "COMMAND", "PLAYER_COMMAND" -> scheduler.runEntity(player, () -> Bukkit.dispatchCommand(player, value.startsWith("/") ? value.substring(1) : value));
            // Runs as the console on the global scheduler, so it is not limited by the clicking
            // player's permissions.
            case "CONSOLE_COMMAND" -> scheduler.runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), value.startsWith("/") ? value.substring(1) : value));
            case "SOUND" -> scheduler.runEntity(player, () -> playSound(player, value));
            case "LANGUAGE" -> selectLanguage(player, value);
            case "TELEPORT" -> teleport(player, value);
            // The value is the KOTH id. Each lambda returns whether the call changed anything,
            // which picks the success or no-change message.
            case "START_KOTH" -> runKothAction(player, value, "messages.command.started", () -> kothService.start(value));
            case "STOP_KOTH" -> runKothAction(player, value, "messages.command.stopped", () -> kothService.stop(value, KothStatus.STOPPED));
            case "PAUSE_KOTH" -> runKothAction(player, value, "messages.command.paused", () -> kothService.pause(value));
            case "RESUME_KOTH" -> runKothAction(player, value, "messages.command.resumed", () -> kothService.resume(value));
            case "DELETE_KOTH" -> runKothAction(player, value, "messages.command.deleted", () -> kothManager.delete(value));
            case "TOGGLE_KOTH" -> toggleKoth(player, value);
            case "CONFIG_TOGGLE" -> toggleConfig(player, value);
            case "CONFIG_CYCLE" -> cycleConfig(player, value);
            case "CONFIG_INCREMENT" -> incrementConfig(player, value);
            case "CONFIG_SET" -> setConfig(player, value);
            case "NEXT_PAGE" -> {
                // No upper bound is checked here. buttons() clamps the page on the next render,
                // which refresh triggers.
                session.page(session.page() + 1);
                menuManager.refresh(player);
            }
            case "PREVIOUS_PAGE" -> {
                session.page(session.page() - 1);
                menuManager.refresh(player);
            }
            default -> {
                // Only this branch checks for a null session. The named actions above assume a
                // session exists.
                if (kothEditors != null && session != null) {
                    kothEditors.execute(player, session, action, value);
                }
            }
        }
    }

    /**
     * An unknown code is reported and nothing is stored. A valid code is saved first, then the
     * message, close or refresh runs on the player's scheduler. Closing takes precedence over
     * refreshing.
     */
    private void selectLanguage(Player player, String code) {
        if (!languageService.isAvailable(code)) {
            textService.send(player, "lang:messages.language.unknown", PlaceholderContext.builder().player(player).value("language", code).build());
            return;
        }

        playerDataService.setLanguage(player, code);

        scheduler.runEntity(player, () -> {
            textService.send(player, "lang:messages.language.changed", PlaceholderContext.builder().player(player).value("language", code).build());

            if (languageService.closeAfterSelection()) {
                player.closeInventory();
            } else if (languageService.refreshAfterSelection()) {
                menuManager.refresh(player);
            }

        });

    }

    public PlaceholderContext context(Player player, MenuSession session) {
        // The placeholder page is 1-based: session page 0 shows as 1. A null session gives page 1
        // with no menu or KOTH.
        return context(player, session == null ? null : session.menuId(), session == null ? null : session.kothId(), session == null ? 1 : session.page() + 1);
    }

    public PlaceholderContext context(Player player, String menuId, String kothId, int page) {
        // An id that matches no KOTH is treated the same as having no KOTH.
        Koth koth = kothId == null ? null : kothManager.find(kothId).orElse(null);

        // The global editors show the base config without any KOTH's overrides.
        // "difficulty-editor" is matched ignoring case, "wave-mobs-global" only exactly.
        boolean global = "difficulty-editor".equalsIgnoreCase(menuId) || "wave-mobs-global".equals(menuId);

        DifficultySettings settings = DifficultySettings.resolve(configManager.config().getConfigurationSection("difficulty"), koth == null || global ? Map.of() : koth.difficultyOverrides());
        PlaceholderContext.Builder builder = PlaceholderContext.builder().player(player).koth(koth).value("page", page).value("difficulty_koth", koth == null ? "-" : koth.id());
        // Each setting becomes a placeholder with dots and dashes turned to underscores, e.g.
        // "mobs.amount-per-wave" becomes "difficulty_mobs_amount_per_wave".
        settings.values().forEach((key, value) -> builder.value("difficulty_" + key.replace('.', '_').replace('-', '_'), value));
        if (kothEditors != null) {
            kothEditors.contextValues(builder, koth, menuId);
        }

        return builder.build();
    }

    /**
     * Checked in order: layouts the editors mark as dynamic, then any "wave-mobs-" layout, then
     * the admin KOTH list. Every other layout returns its configured buttons unchanged.
     */
    public List<MenuButton> buttons(MenuLayout layout, MenuSession session) {
        if (kothEditors != null && kothEditors.dynamic(layout.id())) return kothEditors.buttons(layout, session);
        if (layout.id().startsWith("wave-mobs-")) return mobButtons(layout, session);
        if (!layout.id().equals("admin-koth-list")) return layout.buttons();

        List<Koth> koths = new ArrayList<>(kothManager.all());

        // 28 entries fill four rows of seven.
        int slotsPerPage = 28;

        // Clamps the page to the last page that exists. With 30 KOTHs, the last page is (30-1)/28
        // = 1, so a stored page of 5 becomes 1. An empty list gives page 0.
        session.page(Math.min(session.page(), Math.max(0, (koths.size() - 1) / slotsPerPage)));

        // The configured "list" button is dropped because the generated KOTH entries take its
        // place. All other static buttons stay.
        List<MenuButton> buttons = new ArrayList<>(layout.buttons().stream().filter(button -> !button.id().equals("list")).toList());

        int offset = session.page() * slotsPerPage;

        for (int index = 0; index < slotsPerPage && offset + index < koths.size(); index++) {
            Koth koth = koths.get(offset + index);

            // 7 entries per row, inside the inventory border
            int slot = 10 + (index / 7) * 9 + (index % 7);

            // Clicking runs "dorledex edit <id>" as the player. The button carries the
            // dorledex.admin.edit permission.
            buttons.add(new MenuButton("koth:" + koth.id(), List.of(slot), Material.BEACON, "<gold>" + koth.id(), List.of("<gray>Editar KOTH y oleadas."), 1, 0, false, "", "dorledex.admin.edit", Map.of("left-click", List.of("[COMMAND] dorledex edit " + koth.id()))));
        }

        // The arrows sit at slots 48 and 50. "Next" appears only when entries remain beyond this
        // page.
        if (session.page() > 0) buttons.add(pageButton("previous", 48, "[PREVIOUS_PAGE]"));

        if (offset + slotsPerPage < koths.size()) buttons.add(pageButton("next", 50, "[NEXT_PAGE]"));

        return buttons;
    }

    /**
     * Candidates are eight vanilla types, the ids each hook reports, and every type already
     * selected. Adding the selected types means an entry still appears and can be deselected when
     * no hook lists it. The TreeSet removes duplicates and sorts by full id, so "axomobs:" entries
     * come before "mythicmobs:" and then "vanilla:".
     */
    private List<MenuButton> mobButtons(MenuLayout layout, MenuSession session) {
        boolean global = layout.id().equals("wave-mobs-global");
        Koth koth = session.kothId() == null ? null : kothManager.find(session.kothId()).orElse(null);
        DifficultySettings settings = DifficultySettings.resolve(configManager.config().getConfigurationSection("difficulty"), global || koth == null ? Map.of() : koth.difficultyOverrides());
        List<String> selected = settings.strings("mobs.types", List.of());

        Set<String> ids = new TreeSet<>(List.of("vanilla:ZOMBIE", "vanilla:SKELETON", "vanilla:SPIDER", "vanilla:HUSK", "vanilla:STRAY", "vanilla:WITHER_SKELETON", "vanilla:BLAZE", "vanilla:PILLAGER"));
        axoMobs.mobIds().forEach(id -> ids.add("axomobs:" + id));
        mythicMobs.mobIds().forEach(id -> ids.add("mythicmobs:" + id));
        ids.addAll(selected);

        List<String> types = List.copyOf(ids);
        int slotsPerPage = 28;

        // Uses the same page clamp as the KOTH list. For example, 40 types allow pages 0 and 1.
        session.page(Math.min(session.page(), Math.max(0, (types.size() - 1) / slotsPerPage)));

        // Unlike the KOTH list, every configured button is kept.
        List<MenuButton> buttons = new ArrayList<>(layout.buttons());
        int offset = session.page() * slotsPerPage;

        for (int index = 0; index < slotsPerPage && offset + index < types.size(); index++) {
            String type = types.get(offset + index);
            int slot = 10 + (index / 7) * 9 + (index % 7);
            // The icon follows the id prefix. Vanilla types get a zombie head.
            Material icon = type.startsWith("mythicmobs:") ? Material.WITHER_SKELETON_SKULL : type.startsWith("axomobs:") ? Material.DRAGON_HEAD : Material.ZOMBIE_HEAD;

            // The selection state sets the ✓ or ○ mark and is also passed to the button. Clicking
            // sends a WAVE_MOB_TOGGLE with the full prefixed type.
            buttons.add(new MenuButton("mob:" + type, List.of(slot), icon, (selected.contains(type) ? "<green>✓ " : "<gray>○ ") + type, List.of("lang:menu.wave-mobs.toggle"), 1, 0, selected.contains(type), "", "dorledex.admin.edit", Map.of("left-click", List.of("[WAVE_MOB_TOGGLE] " + type))));
        }

        if (session.page() > 0) buttons.add(pageButton("previous", 48, "[PREVIOUS_PAGE]"));

        if (offset + slotsPerPage < types.size()) buttons.add(pageButton("next", 50, "[NEXT_PAGE]"));

        return buttons;
    }

    /**
     * Works only from the two wave-mob menus. A KOTH menu also needs the session's KOTH to exist.
     */
    private void toggleWaveMob(Player player, MenuSession session, String type) {
        if (!player.hasPermission("dorledex.admin.edit")) return;

        boolean global = session.menuId().equals("wave-mobs-global");
        if (!global && !session.menuId().equals("wave-mobs-koth")) return;
        Koth koth = session.kothId() == null ? null : kothManager.find(session.kothId()).orElse(null);
        if (!global && koth == null) return;

        DifficultySettings settings = DifficultySettings.resolve(configManager.config().getConfigurationSection("difficulty"), global ? Map.of() : koth.difficultyOverrides());
        // The list is copied so it can be edited. remove returns false when the type is absent, so
        // one click adds or removes it.
        List<String> types = new ArrayList<>(settings.strings("mobs.types", List.of()));
        if (!types.remove(type)) types.add(type);
        if (global) {
            configManager.config().set("difficulty.mobs.types", types);
            configManager.save("config.yml");
        } else {
            // The KOTH's override becomes the whole effective list. For example, base [A] plus a
            // click on B stores [A, B] as the override, so later changes to the base list no
            // longer reach this KOTH.
            Map<String, Object> overrides = new LinkedHashMap<>(koth.difficultyOverrides());
            overrides.put("mobs.types", types);
            koth.difficultyOverrides(overrides);
            kothManager.save(koth);
        }
        menuManager.refresh(player);
    }

    private MenuButton pageButton(String id, int slot, String action) {
        return new MenuButton(id, List.of(slot), Material.ARROW, id.equals("next") ? "<yellow>→" : "<yellow>←", List.of(), 1, 0, false, "", "dorledex.admin.edit", Map.of("left-click", List.of(action)));
    }

    /**
     * The value is "menuId [kothId]". Without a second word, the session's KOTH is used. The
     * current menu becomes the parent.
     */
    private void openKothMenu(Player player, MenuSession session, String value) {
        if (!player.hasPermission("dorledex.admin.edit")) return;
        String[] parts = value.split("\\s+");
        String kothId = parts.length > 1 ? parts[1] : session.kothId();
        if (kothId == null || kothManager.find(kothId).isEmpty()) {
            textService.send(player, "lang:messages.waves.select-koth", PlaceholderContext.of(player));
            return;
        }
        menuManager.openKoth(player, parts[0], session.menuId(), kothId);
    }

    /**
     * Changes only one KOTH's overrides, never config.yml. The value formats are TOGGLE "key",
     * INCREMENT "key delta min max" and CYCLE "key option1 option2 ...". RESET clears every
     * override.
     */
    private void changeDifficulty(Player player, MenuSession session, String action, String value) {
        if (!player.hasPermission("dorledex.admin.edit") || session.kothId() == null) return;
        Koth koth = kothManager.find(session.kothId()).orElse(null);
        if (koth == null) return;

        Map<String, Object> overrides = new LinkedHashMap<>(koth.difficultyOverrides());
        if (action.equals("KOTH_DIFFICULTY_RESET")) {
            overrides.clear();
        } else {
            String[] parts = value.split("\\s+");
            String path = difficultyPath(parts[0]);
            // Resolved against the working copy of the overrides, so the current value read here
            // is the one this KOTH actually uses.
            DifficultySettings settings = DifficultySettings.resolve(configManager.config().getConfigurationSection("difficulty"), overrides);

            try {
                switch (action) {
                    case "KOTH_DIFFICULTY_TOGGLE" -> overrides.put(path, !settings.bool(path, false));
                    case "KOTH_DIFFICULTY_INCREMENT" -> {
                        if (parts.length < 4) return;

                        int min = Integer.parseInt(parts[2]), max = Integer.parseInt(parts[3]);

                        // The sum is done in long so it cannot overflow before the clamp. For
                        // example, a current value of 9 with "mobs-amount 3 1 10" gives 12, and 10
                        // is stored.
                        long next = (long) settings.integer(path, min, min, max) + Integer.parseInt(parts[1]);

                        overrides.put(path, (int) Math.max(min, Math.min(max, next)));
                    }
                    case "KOTH_DIFFICULTY_CYCLE" -> {
                        if (parts.length < 3) return;

                        String current = settings.text(path, parts[1]);

                        int next = 1;

                        // The option after the last match is chosen, wrapping to the first. For
                        // example, with "level easy normal hard", "hard" is at index 3, next is 4,
                        // which is past the end, so "easy" is stored. An unmatched value also
                        // stores "easy".
                        for (int index = 1; index < parts.length; index++) if (parts[index].equalsIgnoreCase(current)) next = index + 1;

                        overrides.put(path, parts[next >= parts.length ? 1 : next]);
                    }
                    default -> {
                        return;
                    }
                }
            } catch (NumberFormatException exception) {
                return;
            }
        }
        // Reached only after a real change. The early returns above skip the save and the refresh.
        koth.difficultyOverrides(overrides);
        kothManager.save(koth);
        menuManager.refresh(player);
    }

    /**
     * Maps menu key names to difficulty config paths. "mobs-amount" and "mobs-max" have fixed
     * targets. Other "mobs-x" and "effects-x" keys become "mobs.x" and "effects.x", and any other
     * name is used as it is.
     */
    private String difficultyPath(String menuPath) {
        return switch (menuPath) {
            case "enabled", "level" -> menuPath;
            case "mobs-amount" -> "mobs.amount-per-wave";
            case "mobs-max" -> "mobs.max-alive-mobs";
            case "effects-duration" -> "effects.duration-seconds";
            default -> menuPath.startsWith("mobs-") ? "mobs." + menuPath.substring(5) : menuPath.startsWith("effects-") ? "effects." + menuPath.substring(8) : menuPath;
        };
    }

    /**
     * A KOTH with no center, or one whose location cannot be built (its world is not loaded), gets
     * a message instead of a teleport. The teleport itself runs on the player's scheduler.
     */
    private void teleport(Player player, String id) {
        kothService.find(id).ifPresentOrElse(koth -> {
            Location location = koth.center() == null ? null : koth.center().toLocation();

            if (location == null) {
                textService.send(player, "lang:messages.command.world-not-loaded", PlaceholderContext.of(koth));
                return;
            }

            scheduler.runEntity(player, () -> player.teleport(location));
        }, () -> textService.send(player, "lang:messages.command.unknown-koth", PlaceholderContext.builder().player(player).value("koth_id", id).build()));
    }

    /**
     * Flips enabled, saves the KOTH at once, and refreshes the open menu.
     */
    private void toggleKoth(Player player, String id) {
        kothService.find(id).ifPresentOrElse(koth -> {
            koth.enabled(!koth.enabled());
            kothManager.save(koth);
            textService.send(player, "lang:messages.command.toggled", PlaceholderContext.of(koth));
            menuManager.refresh(player);
        }, () -> textService.send(player, "lang:messages.command.unknown-koth", PlaceholderContext.builder().player(player).value("koth_id", id).build()));
    }

    /**
     * The value is "file path". Only "difficulty." paths need dorledex.admin.edit here. A missing
     * value counts as false, so the first toggle stores true.
     */
    private void toggleConfig(Player player, String value) {
        String[] parts = value.split("\\s+");

        if (parts.length < 2) return;

        var config = configManager.get(parts[0]);
        String path = parts[1];

        if (path.startsWith("difficulty.") && !player.hasPermission("dorledex.admin.edit")) return;

        // Only the first two words are used, and any extra words are ignored.
        boolean next = !config.getBoolean(path, false);

        config.set(path, next);

        saveConfigChange(player, parts[0], path, next);
    }

    /**
     * The value is "file path option1 option2 ...", with the options starting at index 2. A
     * missing value counts as the first option.
     */
    private void cycleConfig(Player player, String value) {
        String[] parts = value.split("\\s+");

        if (parts.length < 3) return;

        var config = configManager.get(parts[0]);
        String path = parts[1];

        if (path.startsWith("difficulty.") && !player.hasPermission("dorledex.admin.edit")) return;

        String current = config.getString(path, parts[2]);
        int next = 0;

        for (int index = 2; index < parts.length; index++) {
            if (parts[index].equalsIgnoreCase(current)) { next = index - 1; break; }
        }

        // Steps to the next option and wraps. With "config.yml mode a b c", "b" gives 2 then 4
        // ("c"), "c" gives 3 then wraps to 2 ("a"), and an unmatched value gives 0 then 2 ("a").
        next = next + 1 >= parts.length - 1 ? 2 : next + 2;

        config.set(path, parts[next]);

        saveConfigChange(player, parts[0], path, parts[next]);
    }

    /**
     * The value is "file path delta [min] [max]". Missing bounds are unlimited, and a missing
     * value starts at 0. For example, 8 with delta 5 and max 10 stores 10.
     */
    private void incrementConfig(Player player, String value) {
        String[] parts = value.split("\\s+");

        if (parts.length < 3) return;

        try {
            var config = configManager.get(parts[0]);
            String path = parts[1];

            if (path.startsWith("difficulty.") && !player.hasPermission("dorledex.admin.edit")) return;

            int delta = Integer.parseInt(parts[2]);

            int minimum = parts.length > 3 ? Integer.parseInt(parts[3]) : Integer.MIN_VALUE, maximum = parts.length > 4 ? Integer.parseInt(parts[4]) : Integer.MAX_VALUE;

            int next = Math.max(minimum, Math.min(maximum, config.getInt(path, 0) + delta));

            config.set(path, next);

            saveConfigChange(player, parts[0], path, next);

        } catch (NumberFormatException ignored) {}
    }

    /**
     * Only the word after the path is stored, so a value with spaces keeps only its first word.
     * The permission check follows the same "difficulty." rule as the other config actions.
     */
    private void setConfig(Player player, String value) {
        String[] parts = value.split("\\s+");

        if (parts.length < 3) return;

        Object next = parseConfigValue(parts[2]);

        if (parts[1].startsWith("difficulty.") && !player.hasPermission("dorledex.admin.edit")) return;

        var config = configManager.get(parts[0]);

        config.set(parts[1], next);

        saveConfigChange(player, parts[0], parts[1], next);
    }

    /**
     * Tried in order: true or false in any case, then int, then double, then the raw string. For
     * example, "10" gives Integer 10, "1.5" gives Double 1.5, and "abc" stays text.
     */
    private Object parseConfigValue(String value) {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) return Boolean.parseBoolean(value);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) { }

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) { }

        return value;
    }

    private void saveConfigChange(Player player, String file, String path, Object value) {
        // Saves the whole file before the confirmation message. The refresh is skipped while no
        // menu manager is set.
        configManager.save(file);

        textService.send(player, "<green>Configuracion actualizada: <white><path> <gray>= <yellow><value>", PlaceholderContext.builder().player(player).value("path", path).value("value", String.valueOf(value)).build());

        if (menuManager != null) menuManager.refresh(player);
    }

    /**
     * The KOTH is looked up after the action, so after a delete the message falls back to the id
     * alone. A RuntimeException's message is shown to the player, and the menu is not refreshed in
     * that case.
     */
    private void runKothAction(Player player, String id, String successKey, Action action) {
        try {
            boolean changed = action.run();
            PlaceholderContext context = kothService.find(id).map(PlaceholderContext::of).orElseGet(() -> PlaceholderContext.builder().player(player).value("koth_id", id).build());
            textService.send(player, "lang:" + (changed ? successKey : "messages.command.no-change"), context);
            menuManager.refresh(player);
        } catch (RuntimeException exception) {
            textService.send(player, "lang:messages.command.error", PlaceholderContext.builder().player(player).value("error", exception.getMessage()).build());
        }
    }

    /**
     * The value is "sound [volume] [pitch]", and each number defaults to 1. A name that does not
     * resolve plays nothing.
     */
    private void playSound(Player player, String value) {
        String[] parts = value.split("\\s+");

        if (parts.length == 0 || parts[0].isBlank()) return;

        try {
            Sound sound = sound(parts[0]);

            if (sound == null) return;

            float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1f;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1f;

            player.playSound(player.getLocation(), sound, volume, pitch);

        } catch (IllegalArgumentException ignored) {}
    }

    private Sound sound(String value) {
        return SoundResolver.resolve(value);
    }

    private String resolve(Player player, String value) {
        // Resolves placeholders with a context that holds only the player, unlike execute, which
        // uses the session context.
        return textService.string(player, value, PlaceholderContext.of(player));
    }

    /**
     * Wraps a KOTH service call that reports whether it changed anything, so runKothAction can
     * treat start, stop, pause, resume and delete the same way.
     */
    @FunctionalInterface
    private interface Action {
        boolean run();
    }
}

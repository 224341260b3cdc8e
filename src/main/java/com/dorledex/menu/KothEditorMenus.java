/*
 * Builds the per-koth editor menus for barriers, mob spawn points and winner or participation
 * rewards, and runs the click actions for them, along with the actions for capture settings, the
 * auto-lock toggle and the survival toggle. The public entry points are dynamic, contextValues,
 * buttons and execute: buttons appends generated buttons to a layout's static ones, and execute
 * handles the action strings those buttons carry. Koth edits are saved through KothManager, and
 * reward edits go into the shared rewards configuration by group name and are written to
 * rewards.yml after each change. Messages, teleports and inventory closing run through the
 * scheduler's per-player runner, and execute and the chat prompts need menuManager(...) to have
 * been called first, because they refresh or reopen menus through it.
 */
package com.dorledex.menu;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.CaptureMode;
import com.dorledex.model.CaptureOwnerType;
import com.dorledex.model.CaptureSettings;
import com.dorledex.model.ContestedBehavior;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.LockSettings;
import com.dorledex.model.ProgressMode;
import com.dorledex.model.WorldPosition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.reward.RewardService;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.service.KothLockService;
import com.dorledex.util.SmallCaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class KothEditorMenus {

    /**
     * Menu id passed to openKoth when a chat prompt finishes and the editor is reopened.
     */
    public static final String PANEL = "koth-panel";
    private static final String BARRIERS = "koth-barriers";
    private static final String SPAWNS = "koth-mob-spawns";
    private static final String REWARDS_WINNER = "koth-rewards-winner";
    private static final String REWARDS_PARTICIPATION = "koth-rewards-participation";
    /**
     * Menus whose buttons are generated from koth data rather than coming only from the layout;
     * dynamic() tests membership here.
     */
    private static final Set<String> DYNAMIC = Set.of(BARRIERS, SPAWNS, REWARDS_WINNER, REWARDS_PARTICIPATION);
    /**
     * Checked in execute before any handled action, and attached to every generated button.
     */
    private static final String PERMISSION = "dorledex.admin.edit";

    /**
     * Three rows of seven inner slots; the length (21) is also the most rewards a group may hold,
     * enforced in add and in rewardButtons.
     */
    private static final int[] REWARD_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };
    /**
     * Fifteen slots; the length is the most barriers shown and is reported as koth_max_barriers.
     */
    private static final int[] BARRIER_SLOTS = {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
    private static final int BARRIER_DELETE_SLOT = 40;
    /**
     * Index i of this array and the next two belongs to spawn point i + 1: its display, its set
     * button and its remove button. The length 2 is reported as koth_max_mob_spawns.
     */
    private static final int[] SPAWN_SLOTS = {11, 15};
    private static final int[] SPAWN_SET_SLOTS = {20, 24};
    private static final int[] SPAWN_REMOVE_SLOTS = {29, 33};

    private final ConfigManager configManager;
    private final TextService textService;
    private final KothManager kothManager;
    private final PluginScheduler scheduler;
    private final ChatPrompt chatPrompt;
    private final KothLockService lockService;
    /**
     * Not set by the constructor; it must be supplied through menuManager(...) before any action
     * that refreshes or reopens a menu.
     */
    private MenuManager menuManager;

    public KothEditorMenus(ConfigManager configManager, TextService textService, KothManager kothManager, PluginScheduler scheduler, ChatPrompt chatPrompt, KothLockService lockService) {
        this.configManager = configManager;
        this.textService = textService;
        this.kothManager = kothManager;
        this.scheduler = scheduler;
        this.chatPrompt = chatPrompt;
        this.lockService = lockService;
    }

    public void menuManager(MenuManager menuManager) {
        this.menuManager = menuManager;
    }

    /**
     * The null check comes first because contains on a Set.of set throws on a null argument.
     */
    public boolean dynamic(String menuId) {
        return menuId != null && DYNAMIC.contains(menuId);
    }

    /**
     * Fills menu placeholders from the koth; with no koth nothing is added. The reward
     * placeholders are only added on the two reward menus.
     */
    public void contextValues(PlaceholderContext.Builder builder, Koth koth, String menuId) {
        if (koth == null) {
            return;
        }
        // The effective lock settings combine the global "lock" section with this koth's own
        // overrides, which is also the value KOTH_LOCK_TOGGLE inverts.
        LockSettings lock = LockSettings.resolve(configManager.config().getConfigurationSection("lock"), koth.lockOverrides());
        CuboidRegion region = koth.region();
        // The region is shown as X width, height and Z width plus the world name, for example
        // "5x3x5 en world", or as a fixed text when no region is set.
        builder.value("koth_barriers", koth.barriers().size())
                .value("koth_max_barriers", BARRIER_SLOTS.length)
                .value("koth_mob_spawns", koth.mobSpawns().size())
                .value("koth_max_mob_spawns", SPAWN_SLOTS.length)
                .value("lock_auto", yesNo(lock.enabled()))
                .value("koth_region", region == null
                        ? "sin definir"
                        : region.widthX() + "x" + region.height() + "x" + region.widthZ() + " en " + region.worldName())
                .value("koth_on", yesNo(koth.enabled()))
                .value("koth_survival", yesNo(koth.survivalMode()));
        CaptureSettings capture = koth.captureSettings();
        // The duration in minutes goes through trim, so 90 seconds shows "1.5" and 100 seconds
        // shows "1.67".
        builder.value("cap_mode", capture.mode() == CaptureMode.POINTS ? "puntos" : "tiempo")
                .value("cap_required_seconds", capture.requiredSeconds())
                .value("cap_required_points", capture.requiredPoints())
                .value("cap_pps", trim(capture.pointsPerSecond()))
                .value("cap_decay", trim(capture.pointsDecayPerSecond()))
                .value("cap_duration", capture.eventDurationSeconds())
                .value("cap_duration_min", trim(capture.eventDurationSeconds() / 60.0))
                .value("cap_min_players", capture.minimumPlayers())
                .value("cap_contested", capture.contestedBehavior().name())
                .value("cap_progress", capture.progressMode().name())
                .value("cap_owner", capture.ownerType().name())
                .value("cap_reset_leave", yesNo(capture.resetOnLeave()))
                .value("cap_reset_death", yesNo(capture.resetOnDeath()))
                .value("cap_reset_disconnect", yesNo(capture.resetOnDisconnect()))
                .value("cap_reset_teleport", yesNo(capture.resetOnTeleport()))
                .value("cap_award_highest", yesNo(capture.awardHighestProgressOnTimeout()));
        // group(..., false) only reads the current group name and never copies a shared group, so
        // viewing a menu writes nothing. The mode reads as random only for "RANDOM" in any case;
        // anything else, including a missing value (default "ALL"), shows as all.
        if (REWARDS_WINNER.equals(menuId) || REWARDS_PARTICIPATION.equals(menuId)) {
            String group = group(koth, REWARDS_WINNER.equals(menuId), false);
            builder.value("reward_group", group)
                    .value("reward_count", actions(group).size())
                    .value("reward_mode", "RANDOM".equalsIgnoreCase(configManager.rewards().getString(
                            "rewards." + group + ".mode", "ALL")) ? "una al azar" : "todas");
        }
    }

    private static String yesNo(boolean value) {
        return value ? "<#00eb44>sí" : "<#f36b53>no";
    }

    private static String trim(double value) {
        // Whole values print without decimals; others get two places with trailing zeros dropped,
        // and the point with them, so 2.0 becomes "2", 1.50 becomes "1.5" and 2.999 becomes "3".
        return value == Math.rint(value) ? String.valueOf((long) value)
                : String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
    }

    /**
     * Starts from a copy of the layout's static buttons, so adding to it never touches the layout.
     * With no koth id, or a koth that no longer exists, only the static buttons are returned.
     */
    public List<MenuButton> buttons(MenuLayout layout, MenuSession session) {
        List<MenuButton> buttons = new ArrayList<>(layout.buttons());
        Koth koth = session.kothId() == null ? null : kothManager.find(session.kothId()).orElse(null);
        if (koth == null) {
            return buttons;
        }
        // Any layout other than the barrier and spawn menus takes the reward branch, with the
        // winner group chosen only for REWARDS_WINNER.
        switch (layout.id()) {
            case BARRIERS -> barrierButtons(buttons, koth, session);
            case SPAWNS -> spawnButtons(buttons, koth);
            default -> rewardButtons(buttons, koth, session, layout.id().equals(REWARDS_WINNER));
        }
        return buttons;
    }

    /**
     * Fills the slots with one button per stored barrier, then gray placeholders for the rest,
     * then the delete-mode toggle. For example, with 3 barriers, slots 9 to 11 show barriers 1 to
     * 3 and slots 12 to 23 show empty barriers 4 to 15. Barriers past the fifteenth get no button.
     */
    private void barrierButtons(List<MenuButton> buttons, Koth koth, MenuSession session) {
        List<CuboidRegion> barriers = koth.barriers();
        // Delete mode is on only when the session value is exactly "true"; absent or any other
        // value means off.
        boolean deleting = "true".equals(session.data("barrier-delete"));
        for (int index = 0; index < BARRIER_SLOTS.length && index < barriers.size(); index++) {
            CuboidRegion box = barriers.get(index);
            int number = index + 1;
            // The stack amount is the barrier number, so the item count shows the position. In
            // delete mode the item turns red, stops glowing and its click removes the barrier
            // instead of teleporting to it.
            buttons.add(button("barrier:" + number, BARRIER_SLOTS[index],
                    deleting ? Material.RED_STAINED_GLASS : Material.BARRIER, number, !deleting,
                    "barrera " + number,
                    List.of("tamaño: <white>" + box.widthX() + "x" + box.height() + "x" + box.widthZ()
                            + " <gray>(<white>" + box.volume() + " <gray>bloques)",
                            "desde <white>" + box.minX() + ", " + box.minY() + ", " + box.minZ(),
                            "hasta <white>" + box.maxX() + ", " + box.maxY() + ", " + box.maxZ()),
                    deleting ? "<#f36b53>clic para borrarla" : "clic para ir a ella",
                    deleting ? "[KOTH_BARRIER_REMOVE] " + number : "[KOTH_BARRIER_TP] " + number));
        }
        // Starts after the last stored barrier, so when there are 15 or more barriers this loop
        // adds nothing.
        for (int index = barriers.size(); index < BARRIER_SLOTS.length; index++) {
            int number = index + 1;
            buttons.add(button("barrier:" + number, BARRIER_SLOTS[index], Material.GRAY_DYE, number, false,
                    "<gray>barrera " + number + " (vacía)",
                    List.of("usa la varita de barreras:", "dos clics y se guarda sola."), null, null));
        }
        // The toggle glows only while delete mode is on.
        buttons.add(button("barrier-delete-mode", BARRIER_DELETE_SLOT,
                deleting ? Material.LAVA_BUCKET : Material.BUCKET, 1, deleting,
                deleting ? "<#f36b53>modo borrar: activado" : "modo borrar: apagado",
                List.of("con el modo activado, al tocar", "una barrera se elimina."),
                deleting ? "clic para apagarlo" : "clic para activarlo", "[KOTH_BARRIER_DELETE_MODE]"));
    }

    /**
     * For each of the two points, a stored point gets a teleport button and a remove button, while
     * a missing one gets a gray placeholder.
     */
    private void spawnButtons(List<MenuButton> buttons, Koth koth) {
        List<WorldPosition> spawns = koth.mobSpawns();
        for (int index = 0; index < SPAWN_SLOTS.length; index++) {
            int number = index + 1;
            boolean set = index < spawns.size();
            if (set) {
                WorldPosition point = spawns.get(index);
                buttons.add(button("spawn:" + number, SPAWN_SLOTS[index], Material.ZOMBIE_HEAD, number, true,
                        "punto de aparición " + number,
                        List.of("mundo: <white>" + point.worldName(),
                                "posición: <white>" + (int) Math.floor(point.x()) + ", " + (int) Math.floor(point.y()) + ", " + (int) Math.floor(point.z())),
                        "clic para ir a él", "[KOTH_SPAWN_TP] " + number));
                buttons.add(button("spawn-remove:" + number, SPAWN_REMOVE_SLOTS[index], Material.RED_DYE, 1, false,
                        "<#f36b53>quitar punto " + number,
                        List.of("los mobs dejarán de salir aquí."), "clic para quitarlo", "[KOTH_SPAWN_REMOVE] " + number));
            } else {
                buttons.add(button("spawn:" + number, SPAWN_SLOTS[index], Material.GRAY_DYE, number, false,
                        "<gray>punto de aparición " + number + " (vacío)",
                        List.of("todavía no está puesto."), null, null));
            }
            // The set button appears for every stored point and for the first empty one only, so
            // points are filled in order. With one stored point, point 1 offers "move" and point 2
            // offers "put"; with none, only point 1 can be set.
            if (index <= spawns.size()) {
                buttons.add(button("spawn-set:" + number, SPAWN_SET_SLOTS[index], Material.LIME_DYE, 1, false,
                        "<#00eb44>" + (set ? "mover" : "poner") + " punto " + number + " aquí",
                        List.of("usa el sitio exacto donde estás parado."), "clic para guardarlo", "[KOTH_SPAWN_SET] " + number));
            }
        }
    }

    /**
     * The reward list comes from group(..., false), so no group is copied just by opening the
     * menu. Each button carries a click action, but reward() ignores it unless delete mode is on.
     * Button ids and actions use the zero-based list index, unlike the one-based barrier and spawn
     * numbers.
     */
    private void rewardButtons(List<MenuButton> buttons, Koth koth, MenuSession session, boolean winner) {
        List<String> actions = actions(group(koth, winner, false));
        boolean deleting = "true".equals(session.data("reward-delete"));
        for (int index = 0; index < actions.size() && index < REWARD_SLOTS.length; index++) {
            String line = actions.get(index);
            RewardView view = RewardView.of(line);
            buttons.add(button("reward:" + index, REWARD_SLOTS[index], view.material, view.amount, false,
                    "<white>" + view.title, view.lore,
                    deleting ? "<#f36b53>clic para borrarla" : "activa «modo borrar» para quitarla",
                    "[KOTH_REWARD_CLICK] " + index));
        }
        // The delete-mode toggle for rewards sits in the fixed slot 52.
        buttons.add(button("reward-delete-mode", 52,
                deleting ? Material.LAVA_BUCKET : Material.BUCKET, 1, deleting,
                deleting ? "<#f36b53>modo borrar: activado" : "modo borrar: apagado",
                List.of("con el modo activado, al tocar", "una recompensa se elimina."),
                deleting ? "clic para apagarlo" : "clic para activarlo", "[KOTH_REWARD_DELETE_MODE]"));
    }

    /**
     * Builds a styled button: the first lore line opens a box corner, each later one continues it,
     * and the last line closes it, carrying the hint when there is one. The title, lore and hint
     * each pass through SmallCaps.of. The amount is clamped to 1..64, so 0 becomes 1 and 70
     * becomes 64. A null action gives the button no click actions.
     */
    private static MenuButton button(String id, int slot, Material material, int amount, boolean glow,
                                     String title, List<String> lore, String actionHint, String action) {
        List<String> lines = new ArrayList<>();
        for (int index = 0; index < lore.size(); index++) {
            lines.add((index == 0 ? "<dark_gray>┌ " : "<dark_gray>│ ") + "<gray>" + SmallCaps.of(lore.get(index)));
        }
        lines.add(actionHint == null ? "<dark_gray>└"
                : "<dark_gray>└ <#CDB4FF>➣ <white>" + SmallCaps.of(actionHint));
        return new MenuButton(id, List.of(slot), material,
                "<white>⌜<#E054EF>❖<white>⌟ <#F5A3D9><b>" + SmallCaps.of(title), lines,
                Math.max(1, Math.min(64, amount)), 0, glow, "", PERMISSION,
                action == null ? Map.of() : Map.of("left-click", List.of(action)));
    }

    /**
     * Returns false only for action names this class does not own, so other handlers can try them.
     * Once an action is recognised it returns true even when nothing happens because of a missing
     * permission, session, koth id or koth.
     */
    public boolean execute(Player player, MenuSession session, String action, String argument) {
        if (!action.startsWith("KOTH_BARRIER_") && !action.startsWith("KOTH_SPAWN_") && !action.startsWith("KOTH_REWARD_")
                && !action.equals("KOTH_LOCK_TOGGLE") && !action.equals("KOTH_CAPTURE")
                && !action.equals("KOTH_SURVIVAL_TOGGLE")) {
            return false;
        }
        if (!player.hasPermission(PERMISSION) || session == null || session.kothId() == null) {
            return true;
        }
        Koth koth = kothManager.find(session.kothId()).orElse(null);
        if (koth == null) {
            return true;
        }
        // Barrier and spawn actions read this as a one-based number, and reward clicks as a
        // zero-based index; a missing or non-numeric argument gives -1, which every branch treats
        // as out of range.
        int number = parseInt(argument, -1);
        switch (action) {
            case "KOTH_BARRIER_TP" -> {
                List<CuboidRegion> barriers = koth.barriers();
                // The range check guards against the -1 fallback and against numbers that point
                // past the end of the list.
                if (number >= 1 && number <= barriers.size()) {
                    teleport(player, barriers.get(number - 1).center());
                }
            }
            case "KOTH_BARRIER_DELETE_MODE" -> {
                // Flips the session value between "true" and null, and buttons() reads the new
                // value on refresh.
                session.data("barrier-delete", "true".equals(session.data("barrier-delete")) ? null : "true");
                menuManager.refresh(player);
            }
            case "KOTH_BARRIER_REMOVE" -> {
                // Saving, refreshing the lock service and the message only happen when
                // removeBarrier returns a value; the menu is refreshed either way.
                if (koth.removeBarrier(number - 1) != null) {
                    kothManager.save(koth);
                    lockService.refresh(koth);
                    say(player, "<#FFC453><b>!</b> <gray>barrera <white>" + number + " <gray>de <white>" + koth.id() + " <gray>eliminada.");
                }
                menuManager.refresh(player);
            }
            case "KOTH_LOCK_TOGGLE" -> {
                // The inverse of the effective value is written into the koth's own overrides, so
                // the toggle works even when the current value comes from the global section. The
                // overrides are edited as a copy and then set back on the koth.
                LockSettings lock = LockSettings.resolve(configManager.config().getConfigurationSection("lock"), koth.lockOverrides());
                Map<String, Object> overrides = new LinkedHashMap<>(koth.lockOverrides());
                overrides.put("enabled", !lock.enabled());
                koth.lockOverrides(overrides);
                kothManager.save(koth);
                menuManager.refresh(player);
            }
            case "KOTH_SPAWN_SET" -> {
                // The point is taken from the player's current location. Saving and the message
                // depend on setMobSpawn returning true.
                if (koth.setMobSpawn(number - 1, WorldPosition.from(player.getLocation()))) {
                    kothManager.save(koth);
                    say(player, "<#00eb44><b>✔</b> <gray>punto de aparición <white>" + number + " <gray>de <white>" + koth.id() + " <gray>guardado donde estás.");
                }
                menuManager.refresh(player);
            }
            case "KOTH_SPAWN_REMOVE" -> {
                if (koth.removeMobSpawn(number - 1) != null) {
                    kothManager.save(koth);
                    say(player, "<#FFC453><b>!</b> <gray>punto de aparición <white>" + number + " <gray>eliminado.");
                }
                menuManager.refresh(player);
            }
            case "KOTH_SPAWN_TP" -> {
                List<WorldPosition> spawns = koth.mobSpawns();
                if (number >= 1 && number <= spawns.size()) {
                    teleport(player, spawns.get(number - 1));
                }
            }
            // The capture action receives the whole raw argument, not the parsed number.
            case "KOTH_CAPTURE" -> capture(player, koth, argument);
            // The toggle is always saved. The warning is only sent when survival ends up on while
            // capture is not in points mode, and it does not undo the change.
            case "KOTH_SURVIVAL_TOGGLE" -> {
                koth.survivalMode(!koth.survivalMode());
                kothManager.save(koth);
                if (koth.survivalMode() && koth.captureSettings().mode() != CaptureMode.POINTS) {
                    say(player, "<#f36b53><b>✖</b> <gray>el modo supervivencia necesita la captura por puntos: cámbiala en el menú de captura.");
                }
                menuManager.refresh(player);
            }
            // Every remaining owned action falls here, including unknown KOTH_BARRIER_ and
            // KOTH_SPAWN_ names, which reward() ignores.
            default -> reward(player, session, koth, action, number);
        }
        return true;
    }

    /**
     * A null position, or one whose toLocation returns null, only produces a message. Otherwise
     * the inventory is closed and the teleport runs on the player's scheduler.
     */
    private void teleport(Player player, WorldPosition position) {
        Location location = position == null ? null : position.toLocation();
        if (location == null) {
            say(player, "<#f36b53><b>✖</b> <gray>ese mundo no está cargado.");
            return;
        }
        scheduler.runEntity(player, () -> {
            player.closeInventory();
            player.teleport(location);
        });
    }

    /**
     * The field names each capture operation accepts; any other field is ignored and nothing is
     * saved.
     */
    private static final Set<String> CAPTURE_TOGGLES = Set.of(
            "reset-on-leave", "reset-on-death", "reset-on-disconnect", "reset-on-teleport",
            "allow-same-team-inside", "award-highest-progress-on-timeout");
    private static final Set<String> CAPTURE_INTEGERS = Set.of(
            "required-seconds", "required-points", "event-duration-seconds", "minimum-players");
    private static final Set<String> CAPTURE_DECIMALS = Set.of("points-per-second", "points-decay-per-second");

    /**
     * Expects "<operation> <field> ...". The current settings are written into a scratch YAML
     * section, one key is changed, and new settings are built from that section with the current
     * ones as fallback. Input that is too short, uses an unknown field or operation, or has a bad
     * number returns before anything is saved.
     */
    private void capture(Player player, Koth koth, String argument) {
        String[] parts = argument.trim().split("\\s+");
        if (parts.length < 2) {
            return;
        }
        String field = parts[1].toLowerCase(Locale.ROOT);
        YamlConfiguration values = new YamlConfiguration();
        koth.captureSettings().write(values);
        try {
            switch (parts[0].toLowerCase(Locale.ROOT)) {
                case "toggle" -> {
                    if (!CAPTURE_TOGGLES.contains(field)) {
                        return;
                    }
                    // A key missing from the written section reads as false, so the first toggle
                    // sets it to true.
                    values.set(field, !values.getBoolean(field));
                }
                case "add" -> {
                    // add <field> <step> <min> <max>
                    if (parts.length < 5) {
                        return;
                    }
                    // The step is added and the result is clamped to [min, max]. For example, "add
                    // required-seconds 30 10 600" with a current value of 590 gives 620, which is
                    // clamped to 600. The value is computed before the field is checked, but it is
                    // only stored for a field in one of the two numeric sets.
                    double next = Math.max(Double.parseDouble(parts[3]), Math.min(Double.parseDouble(parts[4]),
                            values.getDouble(field) + Double.parseDouble(parts[2])));
                    if (CAPTURE_INTEGERS.contains(field)) {
                        values.set(field, (int) Math.round(next));
                    } else if (CAPTURE_DECIMALS.contains(field)) {
                        // Decimal fields keep two places, so 0.1 + 0.2 is stored as 0.3.
                        values.set(field, Math.round(next * 100.0) / 100.0);
                    } else {
                        return;
                    }
                }
                case "cycle" -> {
                    List<String> options = switch (field) {
                        case "mode" -> names(CaptureMode.values());
                        case "contested-behavior" -> names(ContestedBehavior.values());
                        case "progress-mode" -> names(ProgressMode.values());
                        case "owner-type" -> names(CaptureOwnerType.values());
                        default -> List.<String>of();
                    };
                    if (options.isEmpty()) {
                        return;
                    }
                    // String.valueOf turns a missing value into "null", which is not an option, so
                    // the index is -1 and the next value is the first option. The last option
                    // wraps around to the first through the modulo.
                    int current = options.indexOf(String.valueOf(values.getString(field)).toUpperCase(Locale.ROOT));
                    values.set(field, options.get((current + 1) % options.size()));
                }
                default -> {
                    return;
                }
            }
        } catch (NumberFormatException ignored) {
            return;
        }
        koth.captureSettings(CaptureSettings.fromSection(values, koth.captureSettings()));
        kothManager.save(koth);
        menuManager.refresh(player);
    }

    private static List<String> names(Enum<?>[] values) {
        return Arrays.stream(values).map(Enum::name).toList();
    }

    /**
     * Runs only while the session is on one of the two reward menus, and the menu decides whether
     * the winner or participation group is edited.
     */
    private void reward(Player player, MenuSession session, Koth koth, String action, int number) {
        boolean winner = REWARDS_WINNER.equals(session.menuId());
        if (!winner && !REWARDS_PARTICIPATION.equals(session.menuId())) {
            return;
        }
        String menuId = session.menuId();
        switch (action) {
            case "KOTH_REWARD_DELETE_MODE" -> {
                session.data("reward-delete", "true".equals(session.data("reward-delete")) ? null : "true");
                menuManager.refresh(player);
            }
            case "KOTH_REWARD_CLICK" -> {
                // Clicking a reward does nothing outside delete mode.
                if (!"true".equals(session.data("reward-delete"))) {
                    return;
                }
                // group(..., true) first moves the koth onto a group of its own, so removing an
                // entry never changes the shared fallback group.
                String group = group(koth, winner, true);
                List<String> actions = new ArrayList<>(actions(group));
                if (number >= 0 && number < actions.size()) {
                    actions.remove(number);
                    saveActions(group, actions);
                }
                menuManager.refresh(player);
            }
            // Switches between "ALL" and "RANDOM"; any value other than "RANDOM" counts as "ALL",
            // so the first toggle from an odd value sets "RANDOM".
            case "KOTH_REWARD_MODE" -> {
                String group = group(koth, winner, true);
                String path = "rewards." + group + ".mode";
                boolean random = "RANDOM".equalsIgnoreCase(configManager.rewards().getString(path, "ALL"));
                configManager.rewards().set(path, random ? "ALL" : "RANDOM");
                configManager.save("rewards.yml");
                menuManager.refresh(player);
            }
            case "KOTH_REWARD_ADD_HAND" -> {
                ItemStack hand = player.getInventory().getItemInMainHand();
                if (hand.getType().isAir()) {
                    say(player, "<#f36b53><b>✖</b> <gray>sostén en la mano el objeto que quieres dar como recompensa y vuelve a pulsar.");
                    return;
                }
                // A clone of the held item is encoded, and the player's own stack is left in
                // place.
                if (add(player, koth, winner, "[ITEMSTACK] " + RewardService.encodeItem(hand.clone()))) {
                    say(player, "<#00eb44><b>✔</b> <gray>objeto añadido a las recompensas (<white>" + hand.getAmount() + "x<gray>). el tuyo no se gasta.");
                }
                menuManager.refresh(player);
            }
            case "KOTH_REWARD_ADD_COMMAND" -> prompt(player, koth, menuId,
                    "<#CDB4FF><b>»</b> <gray>escribe en el chat el comando de consola (sin <white>/<gray>). usa <white>%player% <gray>para el nombre del jugador. escribe <white>cancelar <gray>para salir.",
                    text -> {
                        // The leading slash is stripped and the rest trimmed; input without a
                        // slash is used as typed, and blank input is rejected.
                        String command = text.startsWith("/") ? text.substring(1).trim() : text;
                        return command.isBlank() ? null : "[CONSOLE] " + command;
                    });
            case "KOTH_REWARD_ADD_MONEY" -> prompt(player, koth, menuId,
                    "<#CDB4FF><b>»</b> <gray>escribe en el chat la cantidad de dinero (solo el número). <white>cancelar <gray>para salir.",
                    text -> {
                        // parseDouble returns -1 for unreadable or infinite input, which the
                        // positivity check below rejects.
                        double amount = parseDouble(text);
                        String money = trim(amount);
                        // Accepts a comma as the decimal separator, so "2,5" becomes "[VAULT]
                        // 2.5". Zero, negative, NaN and infinite amounts are rejected, and so is
                        // an amount that is zero at two decimal places.
                        return amount > 0 && !money.equals("0") ? "[VAULT] " + money : null;
                    });
            case "KOTH_REWARD_ADD_XP" -> prompt(player, koth, menuId,
                    "<#CDB4FF><b>»</b> <gray>escribe en el chat los puntos de experiencia (solo el número). <white>cancelar <gray>para salir.",
                    text -> {
                        // Non-numeric input gives -1, and zero is rejected too, so only positive
                        // whole numbers are accepted.
                        int amount = parseInt(text, -1);
                        return amount > 0 ? "[XP] " + amount : null;
                    });
            default -> { }
        }
    }

    /**
     * The koth id and the winner flag are captured now because the callback runs later, when the
     * player answers in chat. The koth is looked up again then, so if it was deleted in the
     * meantime the answer is dropped and no menu is reopened. A null answer counts as a
     * cancellation, and every other answer ends with the editor reopened.
     */
    private void prompt(Player player, Koth koth, String menuId, String instructions, Function<String, String> toAction) {
        boolean winner = REWARDS_WINNER.equals(menuId);
        String kothId = koth.id();
        scheduler.runEntity(player, player::closeInventory);
        say(player, instructions);
        chatPrompt.ask(player, text -> {
            Koth current = kothManager.find(kothId).orElse(null);
            if (current == null) {
                return;
            }
            if (text == null) {
                say(player, "<#FFC453><b>!</b> <gray>cancelado.");
            } else {
                String line = toAction.apply(text);
                if (line == null) {
                    // The echoed input has "<" replaced so it is not read as a formatting tag.
                    say(player, "<#f36b53><b>✖</b> <gray>valor no válido: <white>" + text.replace("<", "‹"));
                } else if (add(player, current, winner, line)) {
                    say(player, "<#00eb44><b>✔</b> <gray>recompensa añadida.");
                }
            }
            menuManager.openKoth(player, menuId, PANEL, kothId);
        });
    }

    /**
     * Moves the koth onto its own group first, then appends the line, refusing once the group
     * holds as many entries as there are reward slots (21). Returns whether the line was added, so
     * callers send a success message only then.
     */
    private boolean add(Player player, Koth koth, boolean winner, String line) {
        String group = group(koth, winner, true);
        List<String> actions = new ArrayList<>(actions(group));
        if (actions.size() >= REWARD_SLOTS.length) {
            say(player, "<#f36b53><b>✖</b> <gray>este grupo ya tiene el máximo de <white>" + REWARD_SLOTS.length + " <gray>recompensas.");
            return false;
        }
        actions.add(line);
        saveActions(group, actions);
        return true;
    }

    /**
     * getStringList gives an empty list when the path is missing, so a new group starts empty.
     */
    private List<String> actions(String group) {
        return configManager.rewards().getStringList("rewards." + group + ".actions");
    }

    /**
     * The mode is written as "ALL" only when none is set, so an existing "RANDOM" is kept. The
     * file is saved after every call.
     */
    private void saveActions(String group, List<String> actions) {
        FileConfiguration rewards = configManager.rewards();
        rewards.set("rewards." + group + ".actions", actions);
        if (!rewards.contains("rewards." + group + ".mode")) {
            rewards.set("rewards." + group + ".mode", "ALL");
        }
        configManager.save("rewards.yml");
    }

    /**
     * The group is the first configured name, or the fallback "winner" or "participation" when the
     * list is empty or its first entry is null or blank. When own is set and the fallback is in
     * use, the koth is switched to "<id>_ganador" or "<id>_participacion", seeded with the
     * fallback's mode and actions. For example, koth "castle" with no winner groups ends up using
     * "castle_ganador".
     */
    private String group(Koth koth, boolean winner, boolean own) {
        List<String> groups = winner ? koth.rewardGroups() : koth.participationRewardGroups();
        String fallback = winner ? "winner" : "participation";
        String group = groups.isEmpty() || groups.get(0) == null || groups.get(0).isBlank() ? fallback : groups.get(0);
        if (!own || !group.equals(fallback)) {
            return group;
        }
        // Copy the shared group into one owned by this koth before editing it
        String created = koth.id() + (winner ? "_ganador" : "_participacion");
        FileConfiguration rewards = configManager.rewards();
        // An owned group that already has actions is left as it is, so earlier edits are not
        // overwritten by a fresh copy.
        if (!rewards.contains("rewards." + created + ".actions")) {
            rewards.set("rewards." + created + ".mode", rewards.getString("rewards." + group + ".mode", "ALL"));
            rewards.set("rewards." + created + ".actions", new ArrayList<>(actions(group)));
            configManager.save("rewards.yml");
        }
        if (winner) {
            koth.rewardGroup(created);
        } else {
            koth.participationRewardGroup(created);
        }
        // The koth is saved every time this branch runs, even when the owned group already
        // existed.
        kothManager.save(koth);
        return created;
    }

    /**
     * Prepends the language prefix, turns the result into a legacy string and sends it on the
     * player's scheduler.
     */
    private void say(Player player, String text) {
        scheduler.runEntity(player, () -> player.sendMessage(TextService.legacy(
                textService.component(player, "lang:prefix").append(textService.component(player, SmallCaps.of(text))))));
    }

    /**
     * Catching RuntimeException also covers a null value, whose trim throws a
     * NullPointerException, so null gives the fallback too.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A comma is read as the decimal point, so "2,5" gives 2.5; unreadable, null or non-finite
     * input gives -1.
     */
    private static double parseDouble(String value) {
        try {
            double parsed = Double.parseDouble(value.trim().replace(",", "."));
            return Double.isFinite(parsed) ? parsed : -1;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Turns one reward action line into an icon, amount, title and lore. A leading "[KEY]" chooses
     * the kind and the rest is the argument; for example, "[XP] 50" gives key XP with argument
     * "50". A line without a bracketed key is shown as a console command.
     */
    private record RewardView(Material material, int amount, String title, List<String> lore) {
        static RewardView of(String line) {
            String key = "CONSOLE";
            String argument = line == null ? "" : line.trim();
            if (argument.startsWith("[")) {
                int end = argument.indexOf(']');
                // At least one character must sit between the brackets, so a line starting "[]"
                // keeps the CONSOLE key and its whole text.
                if (end > 1) {
                    key = argument.substring(1, end).trim().toUpperCase(Locale.ROOT);
                    argument = argument.substring(end + 1).trim();
                }
            }
            // Angle brackets are replaced so text from the rewards file is not read as formatting
            // tags.
            String shown = safe(argument);
            return switch (key) {
                case "ITEMSTACK" -> {
                    ItemStack item = RewardService.decodeItem(argument);
                    // An item that cannot be decoded is shown as a barrier instead of failing the
                    // whole menu.
                    if (item == null) {
                        yield new RewardView(Material.BARRIER, 1, "objeto ilegible", List.of("no se pudo leer este objeto."));
                    }
                    String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                            ? item.getItemMeta().getDisplayName() : item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
                    yield new RewardView(item.getType(), item.getAmount(), item.getAmount() + "x " + safe(name),
                            List.of("objeto exacto (con nombre,", "encantamientos y datos)."));
                }
                case "ITEM" -> {
                    String[] parts = argument.split("\\s+");
                    // "diamond 5" shows 5 diamonds titled "5x diamond". An unknown or non-item
                    // material shows a chest, and an unreadable amount counts as 1.
                    Material material = parts.length == 0 ? null : Material.matchMaterial(parts[0]);
                    int amount = parts.length > 1 ? parseInt(parts[1], 1) : 1;
                    yield new RewardView(material != null && material.isItem() ? material : Material.CHEST, amount,
                            amount + "x " + shown.split("\\s+")[0].toLowerCase(Locale.ROOT), List.of("objeto simple."));
                }
                case "VAULT" -> new RewardView(Material.GOLD_INGOT, 1, "dinero: $" + shown, List.of("se deposita al jugador."));
                case "XP" -> new RewardView(Material.EXPERIENCE_BOTTLE, 1, "experiencia: " + shown, List.of("puntos de experiencia."));
                case "MESSAGE", "TITLE" -> new RewardView(Material.OAK_SIGN, 1, "mensaje", List.of(cut(shown)));
                case "SOUND" -> new RewardView(Material.NOTE_BLOCK, 1, "sonido", List.of(cut(shown)));
                // PLAYER and PLAYER_COMMAND are labelled as player commands; every other key,
                // including unknown ones, is shown as a console command.
                default -> new RewardView(Material.PAPER, 1,
                        key.equals("PLAYER") || key.equals("PLAYER_COMMAND") ? "comando del jugador" : "comando de consola",
                        List.of("/" + cut(shown)));
            };
        }
        private static String safe(String text) { return text.replace('<', '‹').replace('>', '›'); }
        /**
         * Text longer than 42 characters is cut to 42 and followed by an ellipsis.
         */
        private static String cut(String text) { return text.length() > 42 ? text.substring(0, 42) + "…" : text; }
    }
}

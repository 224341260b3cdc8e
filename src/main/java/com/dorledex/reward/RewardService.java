/*
 * Runs named reward actions for a player who completed a KOTH, using a registry of action lambdas
 * keyed by uppercase tag. give fires a cancellable KothRewardEvent, reads the group's action lines
 * and mode from the rewards config, and passes each chosen line to execute. execute parses "[KEY]
 * argument", treating an untagged line as CONSOLE, and looks up the action. Built-in actions hand
 * their work to PluginScheduler: console and Vault work goes to the global scheduler,
 * player-facing work to the player's entity scheduler. Most of them first pass the argument
 * through resolve. encodeItem and decodeItem convert items to and from Base64 for the ITEMSTACK
 * action.
 */
package com.dorledex.reward;

import com.dorledex.api.event.KothRewardEvent;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.util.SoundResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Executes configured reward action strings.
 */
public final class RewardService {

    private final ConfigManager configManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    /**
     * A concurrent map, so register can run while other threads look up actions. Keys are always
     * uppercase, matching what parse produces.
     */
    private final Map<String, RewardAction> actions = new ConcurrentHashMap<>();

    public RewardService(ConfigManager configManager, TextService textService, PluginScheduler scheduler) {
        this.configManager = configManager;
        this.textService = textService;
        this.scheduler = scheduler;
        registerBuiltIns();
    }

    /**
     * Registers or replaces an action. Keys are normalized to uppercase.
     *
     * @param key action key without brackets
     * @param action implementation
     */
    public void register(String key, RewardAction action) {
        // Registering under an existing tag, in any case, replaces it; "console" overrides the
        // built-in CONSOLE.
        if (key == null || key.isBlank() || action == null) {
            throw new IllegalArgumentException("Reward action key and action are required.");
        }
        actions.put(key.toUpperCase(Locale.ROOT), action);
    }

    /**
     * Executes all configured reward actions in a reward group.
     *
     * @param player rewarded player
     * @param koth completed KOTH
     * @param rewardGroup configured reward group name
     */
    public void give(Player player, Koth koth, String rewardGroup) {
        // A missing player, KOTH or group name gives nothing, and no event is fired.
        if (player == null || koth == null || rewardGroup == null) {
            return;
        }
        // Listeners can cancel the reward group before any action runs.
        KothRewardEvent event = new KothRewardEvent(koth, player.getUniqueId(), rewardGroup);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }

        String path = "rewards." + rewardGroup;
        // Lines come from rewards.<group>.actions. An absent or empty list ends here, after the
        // event has already been fired.
        List<String> configuredActions = configManager.rewards().getStringList(path + ".actions");
        if (configuredActions.isEmpty()) {
            return;
        }

        // Mode is case-insensitive. RANDOM runs exactly one line chosen uniformly; ALL or any
        // other value runs every line in list order. The earlier empty check keeps the nextInt
        // bound above zero.
        String mode = configManager.rewards().getString(path + ".mode", "ALL").toUpperCase(Locale.ROOT);
        List<String> selected = new ArrayList<>();
        if ("RANDOM".equals(mode)) {
            selected.add(configuredActions.get(ThreadLocalRandom.current().nextInt(configuredActions.size())));
        } else {
            selected.addAll(configuredActions);
        }
        for (String actionLine : selected) {
            // Each line is guarded on its own, so an exception from one line is logged and the
            // remaining lines still run.
            try {
                execute(player, koth, actionLine);
            } catch (RuntimeException exception) {
                configManager.logger().log(
                        Level.WARNING,
                        "Reward action failed for group " + rewardGroup,
                        exception
                );
            }
        }
    }

    /**
     * Executes one reward line, defaulting to a global console command.
     *
     * @param player rewarded player
     * @param koth completed KOTH
     * @param actionLine reward action line
     */
    public void execute(Player player, Koth koth, String actionLine) {
        // No KothRewardEvent is fired here, so callers that use execute directly run the line
        // unconditionally.
        ParsedAction parsed = parse(actionLine);
        if (parsed == null) {
            configManager.logger().warning("Invalid reward action line: " + actionLine);
            return;
        }
        // An unknown tag is only logged; it is not treated as a console command.
        RewardAction action = actions.get(parsed.key());
        if (action != null) {
            action.execute(player, koth, parsed.argument());
        } else {
            configManager.logger().warning(
                    "Unknown reward action type [" + parsed.key() + "] in line: " + actionLine
            );
        }
    }

    private void registerBuiltIns() {
        // CONSOLE and CONSOLE_COMMAND are aliases, as are the PLAYER, CE and CONDITIONALEVENTS
        // pairs below; the argument is resolved inside the scheduled task.
        register("CONSOLE", (player, koth, argument) -> scheduler.runGlobal(() ->
                dispatchConsoleCommand(resolve(player, koth, argument))));
        register("CONSOLE_COMMAND", (player, koth, argument) -> scheduler.runGlobal(() ->
                dispatchConsoleCommand(resolve(player, koth, argument))));
        // The command runs on the player's entity scheduler with the player as sender, so the
        // player's own permissions apply.
        register("PLAYER", (player, koth, argument) -> scheduler.runEntity(player, () ->
                dispatchPlayerCommand(player, resolve(player, koth, argument))));
        register("PLAYER_COMMAND", (player, koth, argument) -> scheduler.runEntity(player, () ->
                dispatchPlayerCommand(player, resolve(player, koth, argument))));
        register("CE", (player, koth, argument) -> scheduler.runGlobal(() ->
                dispatchConsoleCommand(conditionalEventsCommand(resolve(player, koth, argument)))));
        register("CONDITIONALEVENTS", (player, koth, argument) -> scheduler.runGlobal(() ->
                dispatchConsoleCommand(conditionalEventsCommand(resolve(player, koth, argument)))));
        // MESSAGE passes the raw argument and the placeholder context straight to TextService.send
        // without calling resolve.
        register("MESSAGE", (player, koth, argument) -> scheduler.runEntity(player, () ->
                textService.send(player, argument, context(player, koth))));
        register("SOUND", (player, koth, argument) -> scheduler.runEntity(player, () ->
                playSound(player, resolve(player, koth, argument))));
        register("TITLE", (player, koth, argument) -> scheduler.runEntity(player, () -> {
            // Splits on the first pipe only: "&aWinner|&7gg|x" gives title "&aWinner" and subtitle
            // "&7gg|x". With no pipe, the subtitle is empty. The title fades in for 10 ticks,
            // stays 60 and fades out over 10.
            String[] parts = resolve(player, koth, argument).split("\\|", 2);
            player.sendTitle(
                    textService.legacy(player, parts[0], context(player, koth)),
                    textService.legacy(player, parts.length > 1 ? parts[1] : "", context(player, koth)),
                    10, 60, 10
            );
        }));
        register("XP", (player, koth, argument) -> scheduler.runEntity(player, () -> {
            try {
                // A non-integer amount such as "5.5" is ignored without a warning.
                player.giveExp(Integer.parseInt(resolve(player, koth, argument).trim()));
            } catch (NumberFormatException ignored) {
            }
        }));
        register("ITEM", (player, koth, argument) -> scheduler.runEntity(player, () ->
                giveItem(player, resolve(player, koth, argument))));
        register("VAULT", (player, koth, argument) -> scheduler.runGlobal(() ->
                depositVault(player, resolve(player, koth, argument))));
        register("ITEMSTACK", (player, koth, argument) -> scheduler.runEntity(player, () -> {
            // The argument is decoded without placeholder resolution; an undecodable value is
            // logged and gives nothing.
            ItemStack item = decodeItem(argument);
            if (item == null) {
                configManager.logger().warning("Invalid [ITEMSTACK] reward.");
                return;
            }
            // addItem returns the stacks that did not fit, and each of them is dropped at the
            // player's location.
            player.getInventory().addItem(item).values().forEach(rest ->
                    player.getWorld().dropItemNaturally(player.getLocation(), rest));
        }));
    }

    /**
     * Serializes an item with Bukkit object serialization and encodes it as Base64.
     *
     * @param item item to serialize
     * @return encoded item
     */
    public static String encodeItem(ItemStack item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream is closed before toByteArray, so all serialized data has been flushed
            // into bytes.
            try (BukkitObjectOutputStream output = new BukkitObjectOutputStream(bytes)) {
                output.writeObject(item);
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException exception) {
            // The checked IOException is rethrown as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException("Could not serialize reward item", exception);
        }
    }

    /**
     * Deserializes an encoded reward item.
     *
     * @param encoded reward item value
     * @return item or null when invalid
     */
    public static ItemStack decodeItem(String encoded) {
        try {
            // Malformed Base64 or a null argument throws a RuntimeException, which the outer catch
            // turns into null.
            byte[] bytes = Base64.getDecoder().decode(encoded.trim());
            try {
                // Looks up a static deserializeBytes(byte[]) on ItemStack by reflection. A missing
                // method, a linkage problem or an exception thrown by the method all lead to the
                // object-stream path.
                Object paperItem = ItemStack.class
                        .getMethod("deserializeBytes", byte[].class)
                        .invoke(null, (Object) bytes);
                if (paperItem instanceof ItemStack item) {
                    return item;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Falls back to Bukkit object serialization below.
            }
            try (BukkitObjectInputStream input = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
                Object value = input.readObject();
                // A decoded object that is not an ItemStack gives null.
                return value instanceof ItemStack item ? item : null;
            }
        } catch (RuntimeException | IOException | ClassNotFoundException exception) {
            return null;
        }
    }

    private String resolve(Player player, Koth koth, String argument) {
        // Legacy percent placeholders are first rewritten to tag form, so "give %player% diamond"
        // becomes "give <player> diamond". TextService then fills the tags from the player and
        // KOTH context.
        String normalized = normalizeLegacyPlaceholders(argument);
        return textService.string(player, normalized, context(player, koth));
    }

    private void dispatchConsoleCommand(String command) {
        String normalized = normalizeCommand(command);
        if (normalized.isBlank()) {
            return;
        }
        try {
            // dispatchCommand returns false when no command handled the line. That case and any
            // runtime exception are logged rather than thrown out of the scheduled task.
            boolean handled = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), normalized);
            if (!handled) {
                configManager.logger().warning("Reward console command was not handled: " + normalized);
            }
        } catch (RuntimeException exception) {
            configManager.logger().log(Level.WARNING, "Reward console command failed: " + normalized, exception);
        }
    }

    private void dispatchPlayerCommand(Player player, String command) {
        String normalized = normalizeCommand(command);
        // A command that is empty after normalizing is skipped without dispatching.
        if (normalized.isBlank()) {
            return;
        }
        try {
            boolean handled = Bukkit.dispatchCommand(player, normalized);
            if (!handled) {
                configManager.logger().warning("Reward player command was not handled for "
                        + player.getName() + ": " + normalized);
            }
        } catch (RuntimeException exception) {
            configManager.logger().log(Level.WARNING,
                    "Reward player command failed for " + player.getName() + ": " + normalized, exception);
        }
    }

    private String conditionalEventsCommand(String argument) {
        String normalized = normalizeCommand(argument);
        String lower = normalized.toLowerCase(Locale.ROOT);
        // Lines that already start with "ce " or "conditionalevents ", in any case, pass through
        // unchanged; otherwise "/reward1" becomes "ce call reward1".
        if (lower.startsWith("ce ") || lower.startsWith("conditionalevents ")) {
            return normalized;
        }
        return "ce call " + normalized;
    }

    private String normalizeCommand(String command) {
        // Null becomes empty. Leading slashes are stripped repeatedly, trimming after each, so " /
        // /say hi" becomes "say hi".
        String normalized = command == null ? "" : command.trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized;
    }

    private PlaceholderContext context(Player player, Koth koth) {
        return PlaceholderContext.builder().player(player).koth(koth).build();
    }

    private void playSound(Player player, String argument) {
        // Expects "NAME [volume] [pitch]", for example "ENTITY_PLAYER_LEVELUP 1 2"; volume and
        // pitch default to 1.
        String[] parts = argument.split("\\s+");
        if (parts.length == 0 || parts[0].isBlank()) {
            return;
        }
        try {
            Sound sound = sound(parts[0]);
            if (sound == null) {
                return;
            }
            // A bad number throws NumberFormatException, a subclass of IllegalArgumentException,
            // so the catch below absorbs it and no sound plays.
            float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1.0f;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1.0f;
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            // Invalid sound names or numbers are ignored.
        }
    }

    private Sound sound(String configured) {
        return SoundResolver.resolve(configured);
    }

    private void giveItem(Player player, String argument) {
        // Expects "MATERIAL [amount]", for example "diamond 5". A blank argument splits to one
        // empty part, which matchMaterial rejects, so nothing is given.
        String[] parts = argument.split("\\s+");
        if (parts.length == 0) {
            return;
        }
        Material material = Material.matchMaterial(parts[0]);
        if (material == null) {
            return;
        }
        int amount = 1;
        if (parts.length > 1) {
            try {
                // Zero, negative or non-numeric amounts become 1.
                amount = Math.max(1, Integer.parseInt(parts[1]));
            } catch (NumberFormatException ignored) {
                amount = 1;
            }
        }
        Map<Integer, ItemStack> remaining =
                player.getInventory().addItem(new ItemStack(material, amount));
        for (ItemStack item : remaining.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    private void depositVault(Player player, String argument) {
        // Vault is reached only through reflection, so nothing here needs Vault classes unless the
        // Vault plugin is present and an economy provider is registered.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return;
        }
        try {
            // A non-numeric amount throws NumberFormatException, and the deposit is skipped
            // without logging.
            double amount = Double.parseDouble(argument.trim());
            Class<?> economyType = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration =
                    Bukkit.getServicesManager().getRegistration(economyType);
            if (registration == null) {
                return;
            }
            Object economy = registration.getProvider();
            // depositPlayer(OfflinePlayer, double) is invoked on the registered provider;
            // exceptions it throws arrive wrapped as a reflective exception and are ignored.
            Method deposit = economyType.getMethod("depositPlayer", OfflinePlayer.class, double.class);
            deposit.invoke(economy, player, amount);
        } catch (ReflectiveOperationException | NumberFormatException ignored) {
            // Vault rewards are optional at runtime.
        }
    }

    private ParsedAction parse(String actionLine) {
        if (actionLine == null || actionLine.isBlank()) {
            return null;
        }
        // A line without a leading bracket becomes a console command, for example "give <player>
        // diamond 1".
        if (!actionLine.startsWith("[")) {
            // An untagged reward line is treated as a console command.
            return new ParsedAction("CONSOLE", actionLine.trim());
        }
        int end = actionLine.indexOf(']');
        // A missing closing bracket (end is -1) or an empty tag "[]" (end is 1) makes the line
        // invalid.
        if (end <= 1) {
            return null;
        }
        // The tag is trimmed and uppercased, so "[ title ] Hi" gives key TITLE and argument "Hi".
        String key = actionLine.substring(1, end).trim().toUpperCase(Locale.ROOT);
        String argument = actionLine.substring(end + 1).trim();
        return new ParsedAction(key, argument);
    }

    private String normalizeLegacyPlaceholders(String argument) {
        if (argument == null || argument.isBlank()) {
            return "";
        }
        // Both %player% and %player_name% map to <player>, and both %koth% and %koth_name% map to
        // <koth_name>.
        return argument
                .replace("%player%", "<player>")
                .replace("%player_name%", "<player>")
                .replace("%player_uuid%", "<player_uuid>")
                .replace("%koth%", "<koth_name>")
                .replace("%koth_name%", "<koth_name>")
                .replace("%koth_id%", "<koth_id>");
    }

    /**
     * Holds the uppercase tag and the trimmed text after the closing bracket.
     */
    private record ParsedAction(String key, String argument) {
    }
}

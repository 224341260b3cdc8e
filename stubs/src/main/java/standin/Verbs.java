// The lines the run of the host stand-in understands (console commands and @ verbs), so that DorleDex runs here.
package standin;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * One input line of the run. A plain line is a console command; a line starting with "@" is what
 * a player's client (or the host) does, done through the stand-in's own methods with the events a
 * server fires for it, in the server's order. Lines run on the main thread between ticks, except
 * {@code @wait} (which waits for ticks) and {@code @chat} (whose events a server fires off the
 * main thread).
 */
final class Verbs {
    private final StandInServer server;
    /** The first tick at which the next line may run. */
    private long nextTick;

    /** A line that cannot run: its message is printed as it is. */
    private static final class Problem extends RuntimeException {
        private Problem(String message) {
            super(message);
        }
    }

    Verbs(StandInServer server) {
        this.server = server;
    }

    /**
     * Runs one line (blank lines and # comments are skipped) and returns false when the server is
     * to stop.
     */
    boolean run(String input) {
        String line = input.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        String[] words = line.split("\\s+");
        String echo = "> " + line;
        waitUntil(nextTick);
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "@stop" -> {
                    Output.line(echo);
                    return false;
                }
                case "@wait" -> {
                    Output.line(echo);
                    need(words, 2, "@wait <ticks>");
                    waitUntil(server.getScheduler().currentTick() + integer(words[1]));
                }
                case "@chat" -> {
                    server.runOnMain(() -> Output.line(echo));
                    chat(line, words);
                }
                // A trailing space asks for the next word, so the line keeps it.
                case "@tab" -> server.runOnMain(() -> {
                    Output.line(echo);
                    tab(input.stripLeading(), words);
                });
                default -> server.runOnMain(() -> {
                    Output.line(echo);
                    onMain(line, words);
                });
            }
        } catch (Problem problem) {
            Output.line(problem.getMessage());
        } catch (RuntimeException exception) {
            Output.line("error: " + exception);
        }
        // Two ticks on, what this line scheduled for the next tick (a menu opening, a reply) has
        // run, so the next line meets it, as a client acts on what the server showed it.
        nextTick = server.getScheduler().currentTick() + 2;
        return true;
    }

    /** Waits on the calling (not the main) thread until the clock has reached that tick. */
    private void waitUntil(long tick) {
        while (server.getScheduler().currentTick() < tick) {
            try {
                TimeUnit.MILLISECONDS.sleep(5);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void onMain(String line, String[] words) {
        if (!words[0].startsWith("@")) {
            server.dispatch(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
            return;
        }
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "@join" -> join(words);
            case "@quit" -> server.quit(player(words, 1, "@quit <name>"));
            case "@perm" -> {
                need(words, 3, "@perm <name> <node> [true|false]");
                player(words, 1, "").grant(words[2], words.length <= 3 || Boolean.parseBoolean(words[3]));
            }
            case "@as" -> {
                StandInPlayer player = player(words, 2, "@as <name> <command line>");
                String command = line.split("\\s+", 3)[2];
                server.playerCommand(player, command.startsWith("/") ? command.substring(1) : command);
            }
            case "@move" -> move(words);
            case "@ride" -> ride(words);
            case "@fly" -> {
                StandInPlayer player = player(words, 1, "@fly <name> [on|off]");
                PlayerToggleFlightEvent event = new PlayerToggleFlightEvent(player, toggle(words, player.isFlying(), "@fly"));
                call(event);
                if (!event.isCancelled()) {
                    player.setFlying(event.isFlying());
                }
                Output.line(player.getName() + " flying: " + player.isFlying());
            }
            case "@glide" -> {
                StandInPlayer player = player(words, 1, "@glide <name> [on|off]");
                EntityToggleGlideEvent event = new EntityToggleGlideEvent(player, toggle(words, player.isGliding(), "@glide"));
                call(event);
                if (!event.isCancelled()) {
                    player.setGliding(event.isGliding());
                }
                Output.line(player.getName() + " gliding: " + player.isGliding());
            }
            case "@tp" -> teleport(words);
            case "@hold" -> hold(words);
            case "@interact" -> interact(words);
            case "@click" -> click(words);
            case "@close" -> close(words);
            case "@break" -> breakBlock(words);
            case "@place" -> place(words);
            case "@hit" -> hit(words);
            case "@kill" -> kill(words);
            case "@respawn" -> {
                StandInPlayer player = player(words, 1, "@respawn <name>");
                if (!player.isDead()) {
                    throw new Problem(player.getName() + " is not dead");
                }
                player.respawn();
                position(player);
            }
            case "@gamemode" -> {
                StandInPlayer player = player(words, 2, "@gamemode <name> <survival|creative|adventure|spectator>");
                player.setGameMode(named(GameMode.class, words[2], "game mode"));
            }
            case "@look" -> look(player(words, 1, "@look <name>"));
            case "@block" -> {
                need(words, 4, "@block <x> <y> <z> [world]");
                World world = words.length > 4 ? world(words[4]) : server.getWorld("world");
                Block block = world.getBlockAt(integer(words[1]), integer(words[2]), integer(words[3]));
                Output.line("block " + world.getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ()
                        + " " + block.getType());
            }
            case "@entities" -> entities();
            case "@world" -> {
                need(words, 2, "@world <name>");
                if (server.getWorld(words[1]) != null) {
                    throw new Problem("world " + words[1] + " is already loaded");
                }
                server.createWorld(words[1]);
            }
            default -> throw new Problem("unknown verb " + words[0]);
        }
    }

    private void join(String[] words) {
        need(words, 2, "@join <name> [op] [locale]");
        if (server.player(words[1]) != null) {
            throw new Problem(words[1] + " is already online");
        }
        boolean op = words.length > 2 && words[2].equalsIgnoreCase("op");
        int locale = op ? 3 : 2;
        server.join(words[1], op, words.length > locale ? words[locale].toLowerCase(Locale.ROOT) : StandInPlayer.CLIENT_LOCALE);
    }

    /**
     * Off the main thread, as a server does: AsyncPlayerChatEvent, then Paper's AsyncChatEvent
     * (cancelled already when the first was), then the line goes to the recipients left.
     */
    private void chat(String line, String[] words) {
        StandInPlayer player = player(words, 2, "@chat <name> <text>");
        String text = line.split("\\s+", 3)[2];
        Set<Player> online = new LinkedHashSet<>(server.getOnlinePlayers());
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, text, online);
        call(legacy);
        AsyncChatEvent chat = new AsyncChatEvent(true, player, Component.text(text));
        chat.setCancelled(legacy.isCancelled());
        call(chat);
        if (chat.isCancelled()) {
            return;
        }
        String shown = "<" + player.getName() + "> " + text;
        server.getLogger().info(shown);
        for (Player recipient : legacy.getRecipients()) {
            recipient.sendMessage(shown);
        }
    }

    /**
     * PlayerMoveEvent, while the player already stands at the new place as the client put it
     * there (DorleDexListener.onMove reads the player's location to refresh capture membership);
     * then the player ends at the event's getTo(), or back where it was when cancelled.
     */
    private void move(String[] words) {
        StandInPlayer player = player(words, 4, "@move <name> <x> <y> <z> [world]");
        if (player.isDead()) {
            throw new Problem(player.getName() + " is dead");
        }
        Location from = player.getLocation();
        World world = words.length > 5 ? world(words[5]) : from.getWorld();
        Location to = new Location(world, decimal(words[2]), decimal(words[3]), decimal(words[4]),
                from.getYaw(), from.getPitch());
        StandInVehicle vehicle = vehicle(player);
        if (vehicle != null) {
            // The client steers the vehicle: it moves with its riders, then VehicleMoveEvent, which
            // cannot be cancelled.
            Location before = vehicle.getLocation();
            vehicle.place(to);
            call(new VehicleMoveEvent(vehicle, before, vehicle.getLocation()));
            position(player);
            return;
        }
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        player.place(to);
        call(event);
        player.place(from);
        if (!event.isCancelled() && event.getTo() != null) {
            player.moveTo(event.getTo());
        }
        position(player);
    }

    /**
     * With a place: a boat there, then VehicleEnterEvent and EntityMountEvent; unless one is
     * cancelled the player sits in it. Without: the player gets off where the boat is.
     */
    private void ride(String[] words) {
        StandInPlayer player = player(words, 1, "@ride <name> [<x> <y> <z>]");
        StandInVehicle riding = vehicle(player);
        if (words.length < 5) {
            if (riding == null) {
                throw new Problem(player.getName() + " rides nothing");
            }
            riding.removePassenger(player);
        } else if (riding != null) {
            throw new Problem(player.getName() + " already rides");
        } else {
            Vehicle vehicle = player.getWorld().spawn(new Location(player.getWorld(), decimal(words[2]),
                    decimal(words[3]), decimal(words[4])), Vehicle.class, null);
            VehicleEnterEvent enter = new VehicleEnterEvent(vehicle, player);
            call(enter);
            EntityMountEvent mount = new EntityMountEvent(player, vehicle);
            if (!enter.isCancelled()) {
                call(mount);
            }
            if (!enter.isCancelled() && !mount.isCancelled()) {
                vehicle.addPassenger(player);
                player.place(vehicle.getLocation());
            }
        }
        riding = vehicle(player);
        Output.line(player.getName() + " riding: " + (riding == null ? "nothing" : riding));
    }

    /** The vehicle in the player's world that the player rides, or null. */
    private static StandInVehicle vehicle(StandInPlayer player) {
        for (Entity entity : player.getWorld().getEntities()) {
            if (entity instanceof StandInVehicle vehicle && vehicle.getPassengers().contains(player)) {
                return vehicle;
            }
        }
        return null;
    }

    /** The state named by words[2] (on or off), or the other one than now. */
    private static boolean toggle(String[] words, boolean now, String verb) {
        if (words.length < 3) {
            return !now;
        }
        return switch (words[2].toLowerCase(Locale.ROOT)) {
            case "on" -> true;
            case "off" -> false;
            default -> throw new Problem("usage: " + verb + " <name> [on|off]");
        };
    }

    /** The completions the plugin offers for a partial command line, as the player or the console sees them. */
    private void tab(String line, String[] words) {
        need(words, 3, "@tab <name|console> <command line>");
        CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(words, 2, "");
        String partial = line.split("\\s+", 3)[2];
        List<String> offered = server.tabComplete(sender, partial.startsWith("/") ? partial.substring(1) : partial);
        String shown = offered.isEmpty() ? "(none)" : String.join(" ", offered);
        if (sender instanceof StandInPlayer player) {
            player.show("completions", shown);
        } else {
            Output.line("console completions: " + shown);
        }
    }

    /** The fifth word is a world when one has that name, else a teleport cause (default COMMAND). */
    private void teleport(String[] words) {
        StandInPlayer player = player(words, 4, "@tp <name> <x> <y> <z> [world] [cause]");
        Location from = player.getLocation();
        World world = from.getWorld();
        PlayerTeleportEvent.TeleportCause cause = PlayerTeleportEvent.TeleportCause.COMMAND;
        int next = 5;
        if (words.length > next && server.getWorld(words[next]) != null) {
            world = server.getWorld(words[next++]);
        }
        if (words.length > next) {
            cause = named(PlayerTeleportEvent.TeleportCause.class, words[next], "world or teleport cause");
        }
        player.teleport(new Location(world, decimal(words[2]), decimal(words[3]), decimal(words[4]),
                from.getYaw(), from.getPitch()), cause);
        position(player);
    }

    private void hold(String[] words) {
        StandInPlayer player = player(words, 2, "@hold <name> <material> [amount]");
        Material material = material(words[2]);
        int amount = words.length > 3 ? integer(words[3]) : 1;
        player.getInventory().setItemInMainHand(material.isAir() ? null : new ItemStack(material, amount));
    }

    /** PlayerInteractEvent at a block with the item in the main hand (null when the hand is empty). */
    private void interact(String[] words) {
        StandInPlayer player = player(words, 5, "@interact <name> <left|right> <x> <y> <z>");
        Action action = switch (words[2].toLowerCase(Locale.ROOT)) {
            case "left" -> Action.LEFT_CLICK_BLOCK;
            case "right" -> Action.RIGHT_CLICK_BLOCK;
            default -> throw new Problem("usage: @interact <name> <left|right> <x> <y> <z>");
        };
        ItemStack held = player.getInventory().getItemInMainHand();
        Block block = player.getWorld().getBlockAt(integer(words[3]), integer(words[4]), integer(words[5]));
        call(new PlayerInteractEvent(player, action, held.getType().isAir() ? null : held, block));
    }

    /**
     * InventoryClickEvent on the open view; unless cancelled (or the window closed meanwhile) the
     * plain move follows: a shift-click sends the stack to the other inventory, any other click
     * swaps the slot with the cursor, or adds the cursor to a like stack.
     */
    private void click(String[] words) {
        StandInPlayer player = player(words, 2, "@click <name> <raw slot> [left|right|shift-left|shift-right]");
        ClickType type = words.length > 3
                ? named(ClickType.class, words[3].replace('-', '_'), "click") : ClickType.LEFT;
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new Problem(player.getName() + " has no open inventory");
        }
        int raw = integer(words[2]);
        Inventory clicked = view.getInventory(raw);
        if (clicked == null) {
            throw new Problem("no raw slot " + raw + " in " + player.getName() + "'s open inventory");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        call(event);
        if (event.isCancelled() || player.getOpenInventory() != view) {
            return;
        }
        int slot = view.convertSlot(raw);
        ItemStack current = clicked.getItem(slot);
        if (type == ClickType.SHIFT_LEFT || type == ClickType.SHIFT_RIGHT) {
            if (current != null) {
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                clicked.setItem(slot, other.addItem(current).values().stream().findFirst().orElse(null));
            }
            return;
        }
        ItemStack cursor = view.getCursor();
        if (current != null && !cursor.getType().isAir() && current.isSimilar(cursor)) {
            int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
            ItemStack grown = current.clone();
            grown.setAmount(current.getAmount() + moved);
            clicked.setItem(slot, grown);
            cursor = cursor.clone();
            cursor.setAmount(cursor.getAmount() - moved);
            current = cursor.getAmount() > 0 ? cursor : null;
        } else {
            clicked.setItem(slot, cursor.getType().isAir() ? null : cursor);
        }
        view.setCursor(current);
        player.show("cursor", StandInInventory.describe(current));
    }

    /** A cursor stack goes back to the player's inventory, then the window closes. */
    private void close(String[] words) {
        StandInPlayer player = player(words, 1, "@close <name>");
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new Problem(player.getName() + " has no open inventory");
        }
        ItemStack cursor = view.getCursor();
        if (!cursor.getType().isAir()) {
            view.setCursor(null);
            player.getInventory().addItem(cursor);
        }
        player.closeInventory();
    }

    private void breakBlock(String[] words) {
        StandInPlayer player = player(words, 4, "@break <name> <x> <y> <z>");
        Block block = player.getWorld().getBlockAt(integer(words[2]), integer(words[3]), integer(words[4]));
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        call(event);
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
    }

    /** The block is set first, as on a server; a cancelled place puts the old one back. */
    private void place(String[] words) {
        StandInPlayer player = player(words, 5, "@place <name> <x> <y> <z> <material>");
        Material material = material(words[5]);
        if (!material.isBlock()) {
            throw new Problem(material + " is not a block");
        }
        Block block = player.getWorld().getBlockAt(integer(words[2]), integer(words[3]), integer(words[4]));
        BlockData previous = block.getBlockData();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        call(event);
        if (event.isCancelled()) {
            block.setBlockData(previous);
        }
    }

    /** EntityDamageByEntityEvent; unless cancelled the victim loses the damage (1 by default). */
    private void hit(String[] words) {
        need(words, 3, "@hit <attacker> <victim> [damage]");
        Entity attacker = entity(words[1]);
        StandInLivingEntity victim = living(words[2]);
        double damage = words.length > 3 ? decimal(words[3]) : 1D;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim, damage);
        call(event);
        if (!event.isCancelled()) {
            victim.hurt(damage, attacker);
        }
        health(victim);
    }

    /** Takes all health at once, with the killer (if named) as the last damager. */
    private void kill(String[] words) {
        need(words, 2, "@kill <name> [killer]");
        StandInLivingEntity victim = living(words[1]);
        Entity killer = words.length > 2 ? entity(words[2]) : null;
        victim.hurt(victim.getHealth(), killer);
        health(victim);
    }

    /** Prints the player's state; the lines are the host's view and are not what the player saw. */
    private void look(StandInPlayer player) {
        String name = player.getName() + " look: ";
        Output.line(name + "at " + Output.position(player.getLocation()) + ", " + player.getGameMode()
                + ", health " + String.format(Locale.ROOT, "%.1f", player.getHealth()));
        Inventory own = player.getInventory();
        for (int slot = 0; slot < own.getSize(); slot++) {
            if (own.getItem(slot) != null) {
                Output.line(name + "own " + slot + " " + own.getItem(slot));
            }
        }
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            Output.line(name + "inventory none");
        } else {
            Inventory top = view.getTopInventory();
            Output.line(name + "inventory " + Output.plain(view.getTitle()) + " (" + top.getSize() + " slots)");
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (top.getItem(slot) != null) {
                    Output.line(name + "item " + slot + " " + top.getItem(slot));
                }
            }
            if (!view.getCursor().getType().isAir()) {
                Output.line(name + "cursor " + view.getCursor());
            }
        }
        List<String> sidebar = ((StandInScoreboard) player.getScoreboard()).sidebar();
        if (sidebar.isEmpty()) {
            Output.line(name + "sidebar none");
        }
        for (String line : sidebar) {
            Output.line(name + "sidebar " + line);
        }
        for (BossBar bar : player.bossBars()) {
            Output.line(name + "bossbar " + ((StandInBossBar) bar).shown());
        }
    }

    private void entities() {
        int count = 0;
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                StandInEntity standIn = (StandInEntity) entity;
                Output.line("entity " + standIn.kind() + " " + Output.shortId(entity.getUniqueId()) + " "
                        + Output.position(entity.getLocation())
                        + (entity instanceof StandInPlayer player ? " " + player.getName() : ""));
                count++;
            }
        }
        if (count == 0) {
            Output.line("entity none");
        }
    }

    private void position(StandInPlayer player) {
        Output.line(player.getName() + " position: " + Output.position(player.getLocation()));
    }

    private void health(StandInLivingEntity victim) {
        String health = String.format(Locale.ROOT, "%.1f", victim.getHealth());
        Output.line(victim instanceof StandInPlayer player ? player.getName() + " health: " + health
                : "entity " + victim.kind() + " " + Output.shortId(victim.getUniqueId()) + " health " + health);
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new Problem("usage: " + usage);
        }
    }

    /** The online player named by words[1], once the line has more than minimum words. */
    private StandInPlayer player(String[] words, int minimum, String usage) {
        need(words, minimum + 1, usage);
        StandInPlayer player = server.player(words[1]);
        if (player == null) {
            throw new Problem("unknown player " + words[1]);
        }
        return player;
    }

    /** An online player by name, or any entity by the start of its id as printed. */
    private Entity entity(String name) {
        StandInPlayer player = server.player(name);
        if (player != null) {
            return player;
        }
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().toString().startsWith(name.toLowerCase(Locale.ROOT))) {
                    return entity;
                }
            }
        }
        throw new Problem("unknown player or entity " + name);
    }

    private StandInLivingEntity living(String name) {
        if (!(entity(name) instanceof StandInLivingEntity living)) {
            throw new Problem(name + " is not a living entity");
        }
        if (living.isDead()) {
            throw new Problem(name + " is dead");
        }
        return living;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new Problem("unknown world " + name);
        }
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new Problem("unknown material " + name);
        }
        return material;
    }

    private static <E extends Enum<E>> E named(Class<E> type, String name, String what) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new Problem("unknown " + what + " " + name);
        }
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException exception) {
            throw new Problem("not a whole number: " + text);
        }
    }

    private static double decimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException exception) {
            throw new Problem("not a number: " + text);
        }
    }
}

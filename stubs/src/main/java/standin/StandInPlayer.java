// Part of the host stand-in so that DorleDex runs here: a connected player.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player that keeps its state in memory and records every line its client would show, as
 * "<kind>: <plain text>", each also printed through Output with the name in front.
 */
public final class StandInPlayer extends StandInLivingEntity implements Player {
    /** The locale a client reports unless a run names another: Spanish, DorleDex's default language. */
    public static final String CLIENT_LOCALE = "es_es";
    private final String name;
    private final Location spawn;
    private final StandInPlayerInventory inventory;
    private final List<String> received = new ArrayList<>();
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private final Set<BossBar> bossBars = ConcurrentHashMap.newKeySet();
    private final Map<String, BlockData> sentBlocks = new ConcurrentHashMap<>();
    private final Map<String, ItemStack> sentEquipment = new ConcurrentHashMap<>();
    private final AtomicInteger experience = new AtomicInteger();
    private final AtomicLong particles = new AtomicLong();
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            show(position == ChatMessageType.ACTION_BAR ? "actionbar" : "chat", BaseComponent.toPlainText(components));
        }
    };
    private volatile boolean online = true;
    private volatile boolean op;
    private volatile String locale = CLIENT_LOCALE;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean flying;
    private volatile StandInScoreboard scoreboard;
    private volatile StandInInventoryView openView;

    /**
     * @param spawn where the player stands now and respawns after death
     */
    public StandInPlayer(String name, UUID id, Location spawn) {
        super(id, "player", spawn, 0.6D, 1.8D);
        this.name = name;
        this.spawn = spawn.clone();
        this.inventory = new StandInPlayerInventory(this);
        world().enter(this);
        world().loadAround(spawn);
    }

    /**
     * Every line this player saw so far, oldest first.
     */
    public List<String> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    /**
     * Records and prints what the client shows, a text of several lines as one line each; an
     * offline player sees nothing.
     */
    void show(String kind, String text) {
        if (!online) {
            return;
        }
        for (String part : Output.plain(text).split("\\R", -1)) {
            String line = kind + ": " + part;
            synchronized (received) {
                received.add(line);
            }
            Output.line(name + " " + line);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /**
     * Leaves the server: the open inventory closes, the player leaves its world and sees nothing more.
     */
    public void disconnect() {
        closeInventory();
        online = false;
        world().leave(this);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * A per-player permission, which wins over op and the plugin.yml defaults.
     */
    public void grant(String node, boolean value) {
        grants.put(node, value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean granted = grants.get(node);
        return granted != null ? granted : Permissions.defaultValue(node, op);
    }

    @Override
    public void sendMessage(String message) {
        show("chat", message);
    }

    @Override
    public void sendMessage(Component message) {
        show("chat", PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("actionbar", PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title", title == null ? "" : title);
        if (subtitle != null && !subtitle.isEmpty()) {
            show("subtitle", subtitle);
        }
    }

    @Override
    public void giveExp(int amount) {
        int total = experience.addAndGet(amount);
        show("exp", "+" + amount + " (" + total + ")");
    }

    @Override
    public int getTotalExperience() {
        return experience.get();
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound", sound + " " + volume + " " + pitch);
    }

    @Override
    public void sendBlockChange(Location location, BlockData data) {
        String key = blockKey(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        sentBlocks.put(key, data);
        show("blockchange", key + " " + data.getAsString());
    }

    /**
     * What sendBlockChange last showed this player at that block, or null.
     */
    public BlockData sentBlock(World world, int x, int y, int z) {
        return sentBlocks.get(blockKey(world, x, y, z));
    }

    private static String blockKey(World world, int x, int y, int z) {
        return world.getName() + " " + x + " " + y + " " + z;
    }

    @Override
    public void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item) {
        sentEquipment.put(entity.getUniqueId() + " " + slot, item == null ? new ItemStack(org.bukkit.Material.AIR) : item.clone());
        String who = entity instanceof HumanEntity human ? human.getName() : Output.shortId(entity.getUniqueId());
        show("equipment", who + " " + slot + " " + StandInInventory.describe(item));
    }

    /**
     * What sendEquipmentChange last showed this player on that entity's slot, or null.
     */
    public ItemStack sentEquipment(LivingEntity entity, EquipmentSlot slot) {
        return sentEquipment.get(entity.getUniqueId() + " " + slot);
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        particles.addAndGet(count);
    }

    /**
     * How many particles this player was sent.
     */
    public long particles() {
        return particles.get();
    }

    /**
     * The main scoreboard until another is set.
     */
    @Override
    public Scoreboard getScoreboard() {
        if (scoreboard == null) {
            scoreboard = (StandInScoreboard) Bukkit.getScoreboardManager().getMainScoreboard();
            scoreboard.addViewer(this, false);
        }
        return scoreboard;
    }

    /**
     * Shows the new scoreboard's sidebar in full.
     */
    @Override
    public void setScoreboard(Scoreboard board) {
        StandInScoreboard next = (StandInScoreboard) board;
        StandInScoreboard previous = scoreboard;
        if (previous == next) {
            return;
        }
        if (previous != null) {
            previous.removeViewer(this);
        }
        scoreboard = next;
        next.addViewer(this, true);
    }

    void bossBarShown(BossBar bar) {
        bossBars.add(bar);
    }

    void bossBarHidden(BossBar bar) {
        bossBars.remove(bar);
    }

    /**
     * The boss bars this player sees.
     */
    public List<BossBar> bossBars() {
        return List.copyOf(bossBars);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Prints the title and every item of the inventory it opens.
     */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        StandInInventoryView view = new StandInInventoryView(this, top);
        openView = view;
        if (top instanceof StandInInventory standIn) {
            standIn.opened(this);
        }
        show("inventory", "open " + view.getTitle() + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                show("item", slot + " " + item);
            }
        }
        return view;
    }

    /**
     * The view is gone before InventoryCloseEvent runs, so a handler may open the next one.
     */
    @Override
    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == null) {
            return;
        }
        openView = null;
        if (view.getTopInventory() instanceof StandInInventory standIn) {
            standIn.closed(this);
        }
        show("inventory", "close " + view.getTitle());
        StandInWorld.call(new InventoryCloseEvent(view));
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    /**
     * Fires PlayerTeleportEvent and moves to its destination unless a handler cancels it.
     */
    @Override
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (!online) {
            return false;
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), target.clone(), cause);
        StandInWorld.call(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        moveTo(event.getTo());
        return true;
    }

    /**
     * Moves without firing a move or teleport event (whoever moves the player fires those);
     * fires PlayerChangedWorldEvent when the world changes.
     */
    public void moveTo(Location target) {
        StandInWorld from = world();
        place(target);
        if (from != world()) {
            StandInWorld.call(new PlayerChangedWorldEvent(this, from));
        }
    }

    @Override
    void arrived(StandInWorld from) {
        if (from != world()) {
            from.leave(this);
            world().enter(this);
        }
        world().loadAround(getLocation());
    }

    /**
     * A dead player stays until respawn.
     */
    @Override
    protected void died() {
        StandInWorld.call(new PlayerDeathEvent(this));
        closeInventory();
    }

    /**
     * Brings a dead player back: fires PlayerRespawnEvent, then puts the player at its respawn location.
     */
    public void respawn() {
        if (!isDead()) {
            return;
        }
        revive();
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, spawn.clone());
        StandInWorld.call(event);
        moveTo(event.getRespawnLocation());
    }

    /**
     * Players leave by quitting, never by removal.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("A player cannot be removed; it quits");
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}

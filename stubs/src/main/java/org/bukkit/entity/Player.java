// A stand-in of org.bukkit.entity.Player so that DorleDex runs here.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A connected player: what the client shows (chat, titles, sounds, fake blocks, scoreboards)
 * goes through here.
 */
public interface Player extends HumanEntity, OfflinePlayer {

    /**
     * The client's language, such as "en_us".
     */
    String getLocale();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void giveExp(int amount);

    int getTotalExperience();

    boolean isFlying();

    void setFlying(boolean flying);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /**
     * Shows a block to this player only; the world keeps its own.
     */
    void sendBlockChange(Location location, BlockData data);

    /**
     * Shows another entity's equipment to this player only.
     */
    void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);

    Spigot spigot();

    /**
     * The BungeeCord chat side of a player.
     */
    class Spigot {

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not a connected player");
        }
    }
}

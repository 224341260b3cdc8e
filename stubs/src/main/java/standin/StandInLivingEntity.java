// Part of the host stand-in so that DorleDex runs here: a living entity with health and effects.
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Health, the last player who hurt it, potion effects and the flags the plugin reads.
 */
public abstract class StandInLivingEntity extends StandInEntity implements LivingEntity {
    static final double MAX_HEALTH = 20D;

    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private volatile double health = MAX_HEALTH;
    private volatile Entity lastDamager;
    private volatile boolean invisible;
    private volatile boolean gliding;

    protected StandInLivingEntity(UUID id, String kind, Location location, double width, double height) {
        super(id, kind, location, width, height);
    }

    @Override
    public double getHealth() {
        return health;
    }

    /**
     * At zero or less the entity dies.
     */
    @Override
    public void setHealth(double health) {
        boolean wasAlive = this.health > 0D;
        this.health = Math.max(0D, Math.min(MAX_HEALTH, health));
        if (wasAlive && this.health <= 0D) {
            died();
        }
    }

    /**
     * A mob that dies leaves its world.
     */
    protected void died() {
        remove();
    }

    /**
     * Takes damage from an attacker (null for none); a player who deals the killing blow becomes
     * the killer. Fires nothing: whoever lands the hit fires the damage event first.
     */
    public void hurt(double amount, Entity damager) {
        lastDamager = damager;
        setHealth(health - amount);
    }

    void revive() {
        health = MAX_HEALTH;
        lastDamager = null;
    }

    @Override
    public Player getKiller() {
        return health <= 0D && lastDamager instanceof Player player ? player : null;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0D;
    }
}

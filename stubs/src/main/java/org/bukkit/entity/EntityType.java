// A stand-in of org.bukkit.entity.EntityType so that DorleDex runs here.
package org.bukkit.entity;

/**
 * The entity types the plugin and its configuration files name; every mob spawns as a Mob.
 */
public enum EntityType {
    BLAZE(Mob.class),
    BOGGED(Mob.class),
    BREEZE(Mob.class),
    CAVE_SPIDER(Mob.class),
    CREEPER(Mob.class),
    DROWNED(Mob.class),
    ENDERMAN(Mob.class),
    ENDERMITE(Mob.class),
    EVOKER(Mob.class),
    GUARDIAN(Mob.class),
    HOGLIN(Mob.class),
    HUSK(Mob.class),
    IRON_GOLEM(Mob.class),
    MAGMA_CUBE(Mob.class),
    PHANTOM(Mob.class),
    PIGLIN(Mob.class),
    PIGLIN_BRUTE(Mob.class),
    PILLAGER(Mob.class),
    RAVAGER(Mob.class),
    SILVERFISH(Mob.class),
    SKELETON(Mob.class),
    SLIME(Mob.class),
    SPIDER(Mob.class),
    STRAY(Mob.class),
    VEX(Mob.class),
    VINDICATOR(Mob.class),
    WITCH(Mob.class),
    WITHER(Mob.class),
    WITHER_SKELETON(Mob.class),
    WOLF(Mob.class),
    ZOGLIN(Mob.class),
    ZOMBIE(Mob.class),
    ZOMBIE_VILLAGER(Mob.class),
    ZOMBIFIED_PIGLIN(Mob.class),
    BLOCK_DISPLAY(BlockDisplay.class),
    ITEM(Item.class),
    PLAYER(Player.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public boolean isAlive() {
        return LivingEntity.class.isAssignableFrom(entityClass);
    }

    /**
     * Players join; they are never spawned.
     */
    public boolean isSpawnable() {
        return this != PLAYER;
    }
}

// A stand-in of org.bukkit.potion.PotionEffectType so that DorleDex runs here.
package org.bukkit.potion;

import java.util.List;
import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * The kinds of potion effect, found by name (old names too) or by key.
 */
public final class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness", "SLOW");
    public static final PotionEffectType HASTE = new PotionEffectType("haste", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("mining_fatigue", "SLOW_DIGGING");
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength", "INCREASE_DAMAGE");
    public static final PotionEffectType INSTANT_HEALTH = new PotionEffectType("instant_health", "HEAL");
    public static final PotionEffectType INSTANT_DAMAGE = new PotionEffectType("instant_damage", "HARM");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost", "JUMP");
    public static final PotionEffectType NAUSEA = new PotionEffectType("nausea", "CONFUSION");
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance", "DAMAGE_RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = new PotionEffectType("water_breathing");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");
    public static final PotionEffectType HUNGER = new PotionEffectType("hunger");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness");
    public static final PotionEffectType POISON = new PotionEffectType("poison");
    public static final PotionEffectType WITHER = new PotionEffectType("wither");
    public static final PotionEffectType HEALTH_BOOST = new PotionEffectType("health_boost");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("absorption");
    public static final PotionEffectType GLOWING = new PotionEffectType("glowing");
    public static final PotionEffectType LEVITATION = new PotionEffectType("levitation");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling");
    public static final PotionEffectType DARKNESS = new PotionEffectType("darkness");

    /**
     * Only these 26 types are known, so getByName and getByKey return null here for types Bukkit
     * has, such as SATURATION or LUCK.
     */
    private static final List<PotionEffectType> VALUES = List.of(SPEED, SLOWNESS, HASTE, MINING_FATIGUE, STRENGTH,
            INSTANT_HEALTH, INSTANT_DAMAGE, JUMP_BOOST, NAUSEA, REGENERATION, RESISTANCE, FIRE_RESISTANCE,
            WATER_BREATHING, INVISIBILITY, BLINDNESS, NIGHT_VISION, HUNGER, WEAKNESS, POISON, WITHER, HEALTH_BOOST,
            ABSORPTION, GLOWING, LEVITATION, SLOW_FALLING, DARKNESS);

    private final NamespacedKey key;
    private final String legacyName;

    private PotionEffectType(String key) {
        this(key, null);
    }

    private PotionEffectType(String key, String legacyName) {
        this.key = NamespacedKey.minecraft(key);
        this.legacyName = legacyName;
    }

    /**
     * Case-insensitive; accepts the current name ("SLOWNESS") and the old one ("SLOW").
     */
    public static PotionEffectType getByName(String name) {
        // A null name fails here with a NullPointerException; Bukkit refuses it with an
        // IllegalArgumentException.
        String upper = name.toUpperCase(Locale.ROOT);
        for (PotionEffectType type : VALUES) {
            if (type.getName().equals(upper) || upper.equals(type.legacyName)) {
                return type;
            }
        }
        return null;
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        // A null key just gives null here, while Bukkit refuses a null key.
        for (PotionEffectType type : VALUES) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getName();
    }
}

package com.dorledex.util;

import java.util.Locale;

import org.bukkit.Sound;

/**
 * Finds a sound by its configured name. Sound is an enum on older servers and an interface with
 * constant fields on newer ones; both expose the sounds as public static fields, so the lookup
 * goes through the field and works on either.
 */
public final class SoundResolver {

    private SoundResolver() {}

    /**
     * Accepts "ENTITY_PLAYER_LEVELUP" in any case and the key form "minecraft:entity.player.levelup".
     * Returns null for a blank or unknown name and never throws.
     */
    public static Sound resolve(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String field = name.trim().toUpperCase(Locale.ROOT);
        if (field.startsWith("MINECRAFT:")) {
            field = field.substring("MINECRAFT:".length());
        }
        field = field.replace('.', '_').replace('-', '_');
        try {
            return Sound.class.getField(field).get(null) instanceof Sound sound ? sound : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}

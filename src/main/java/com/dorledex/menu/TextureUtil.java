package com.dorledex.menu;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Gives menu heads a custom skin from a base64 texture value, as found on head databases.
 */
public final class TextureUtil {

    private TextureUtil() {}

    /**
     * A blank texture leaves the head as it is. The profile id is derived from the texture, so the
     * same texture always gets the same id and clients can cache the skin.
     */
    public static void applyTexture(SkullMeta meta, String base64Texture) {
        if (base64Texture == null || base64Texture.isBlank()) {
            return;
        }
        PlayerProfile profile = Bukkit.createProfile(UUID.nameUUIDFromBytes(base64Texture.getBytes(StandardCharsets.UTF_8)));
        profile.setProperty(new ProfileProperty("textures", base64Texture));
        meta.setPlayerProfile(profile);
    }
}

// Part of the host stand-in so that DorleDex runs here: the meta of a head.
package standin;

import java.util.Objects;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.inventory.meta.SkullMeta;

/**
 * Item meta with the player profile whose skin the head shows.
 */
final class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
    private PlayerProfile profile;

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && profile == null;
    }

    @Override
    public String describe() {
        return super.describe() + (profile == null ? "" : " profile=" + Output.shortId(profile.getId()));
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(profile, ((StandInSkullMeta) other).profile);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(profile);
    }
}

// A stand-in of com.destroystokyo.paper.profile.PlayerProfile so that DorleDex runs here.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

/**
 * A player's game profile; its "textures" property carries a skin.
 */
public interface PlayerProfile {

    UUID getId();

    Set<ProfileProperty> getProperties();

    /**
     * Replaces a property of the same name.
     */
    void setProperty(ProfileProperty property);
}

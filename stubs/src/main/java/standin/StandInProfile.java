// Part of the host stand-in so that DorleDex runs here: a player profile.
package standin;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

/**
 * An id with properties by name; serializable so that heads keep their skin in object streams.
 */
public final class StandInProfile implements PlayerProfile, Serializable {
    private final UUID id;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public StandInProfile(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public synchronized Set<ProfileProperty> getProperties() {
        return Set.copyOf(properties.values());
    }

    @Override
    public synchronized void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInProfile that && id.equals(that.id)
                && getProperties().equals(that.getProperties());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

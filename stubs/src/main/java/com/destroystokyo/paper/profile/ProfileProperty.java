// A stand-in of com.destroystokyo.paper.profile.ProfileProperty so that DorleDex runs here.
package com.destroystokyo.paper.profile;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named value of a profile, such as the base64 "textures".
 */
public final class ProfileProperty implements Serializable {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProfileProperty that && name.equals(that.name) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + value.hashCode();
    }
}

package com.dorledex.placeholder;

import com.dorledex.model.Koth;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * What a text is resolved for: an optional player, an optional KOTH and named values. A context is
 * immutable once built, so one context can be shared by tasks on several threads.
 */
public final class PlaceholderContext {
    private static final PlaceholderContext EMPTY = new PlaceholderContext(null, null, Map.of());

    private final Player player;
    private final Koth koth;
    private final Map<String, String> values;

    private PlaceholderContext(Player player, Koth koth, Map<String, String> values) {
        this.player = player;
        this.koth = koth;
        this.values = values;
    }

    public static PlaceholderContext empty() {
        return EMPTY;
    }

    public static PlaceholderContext of(Player player) {
        return builder().player(player).build();
    }

    public static PlaceholderContext of(Koth koth) {
        return builder().koth(koth).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Player player() {
        return player;
    }

    public Koth koth() {
        return koth;
    }

    /**
     * Named values, which take precedence over registered placeholders of the same name.
     */
    public Map<String, String> values() {
        return values;
    }

    public static final class Builder {
        private Player player;
        private Koth koth;
        private final Map<String, String> values = new LinkedHashMap<>();

        private Builder() {}

        public Builder player(Player player) {
            this.player = player;
            return this;
        }

        public Builder koth(Koth koth) {
            this.koth = koth;
            return this;
        }

        /**
         * Values are stored as text; a null value, such as a missing exception message, becomes
         * an empty string.
         */
        public Builder value(String key, Object value) {
            values.put(key, value == null ? "" : String.valueOf(value));
            return this;
        }

        public PlaceholderContext build() {
            return new PlaceholderContext(player, koth, Map.copyOf(values));
        }
    }
}

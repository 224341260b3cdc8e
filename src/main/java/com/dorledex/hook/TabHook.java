/*
 * Lets the plugin pause and resume another plugin's per-player scoreboard without depending on it
 * at compile time. `setup` checks once whether a plugin registered as "TAB" is present and
 * enabled, and records the result. `pauseScoreboard` and `resumeScoreboard` reach that plugin's
 * API by reflection only while that flag is set.
 */
package com.dorledex.hook;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class TabHook {
    private final Plugin plugin;
    private boolean enabled;

    public TabHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Must run before pause or resume can have any effect, because `enabled` starts false. Calling
     * it again re-checks the plugin and can turn the hook off.
     */
    public void setup() {
        Plugin tabPlugin = Bukkit.getPluginManager().getPlugin("TAB");
        if (tabPlugin != null && tabPlugin.isEnabled()) {
            this.enabled = true;
            plugin.getLogger().info("Successfully hooked into TAB (NEZNAMY TAB) for scoreboard compatibility.");
        } else {
            this.enabled = false;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void pauseScoreboard(Player player) {
        if (!enabled || player == null) return;
        invokeTabScoreboardMethod(player, "pauseScoreboard");
    }

    public void resumeScoreboard(Player player) {
        if (!enabled || player == null) return;
        invokeTabScoreboardMethod(player, "resumeScoreboard");
    }

    /**
     * Walks the chain API instance, then scoreboard manager, then the player's handle from that
     * API, and stops silently if any link is null. The target method is matched by name and a
     * single parameter, because its parameter type belongs to the other plugin and cannot be named
     * here; the first match is invoked. Any throwable, including a missing class, is swallowed, so
     * a failure is a no-op.
     */
    private void invokeTabScoreboardMethod(Player player, String methodName) {
        try {
            Class<?> tabApiClass = Class.forName("me.neznamy.tab.api.TabAPI");
            Method getInstance = tabApiClass.getMethod("getInstance");
            Object api = getInstance.invoke(null);
            if (api == null) return;

            Method getScoreboardManager = api.getClass().getMethod("getScoreboardManager");
            Object sbManager = getScoreboardManager.invoke(api);
            if (sbManager == null) return;

            Method getPlayer = api.getClass().getMethod("getPlayer", UUID.class);
            Object tabPlayer = getPlayer.invoke(api, player.getUniqueId());
            if (tabPlayer == null) return;

            for (Method method : sbManager.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
                    method.invoke(sbManager, tabPlayer);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }
}

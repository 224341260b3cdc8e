package com.dorledex.reward;

import com.dorledex.model.Koth;

import org.bukkit.entity.Player;

/**
 * One kind of reward line, such as {@code [CONSOLE]}. Other plugins can add their own through the
 * reward service.
 */
@FunctionalInterface
public interface RewardAction {
    /**
     * @param argument the text after the action tag
     */
    void execute(Player player, Koth koth, String argument);
}

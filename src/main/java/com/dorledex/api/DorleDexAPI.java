package com.dorledex.api;

import com.dorledex.koth.KothManager;
import com.dorledex.placeholder.PlaceholderService;
import com.dorledex.reward.RewardService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.team.TeamRegistry;

/**
 * Entry point for other plugins, published through DorleDexProvider and Bukkit's services
 * manager once every service is built and wired.
 */
public interface DorleDexAPI {
    /**
     * KOTH definitions: lookup, creation and saving.
     */
    KothManager kothManager();

    /**
     * Running KOTHs: start, stop, pause and state.
     */
    KothService kothService();

    /**
     * Cached player statistics and leaderboards.
     */
    PlayerDataService playerDataService();

    /**
     * Team resolution; other plugins can register their own team provider.
     */
    TeamRegistry teamRegistry();

    /**
     * Reward groups; other plugins can register their own reward actions.
     */
    RewardService rewardService();

    /**
     * The plugin's own placeholders, including the registry to add more.
     */
    PlaceholderService placeholderService();
}

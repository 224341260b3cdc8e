/*
 * Implements DorleDexAPI by holding six service references given to the constructor and returning
 * them unchanged from its accessors. The fields are final and assigned once, so each accessor
 * returns the same object for the life of this instance.
 */
package com.dorledex.api;

import com.dorledex.koth.KothManager;
import com.dorledex.placeholder.PlaceholderService;
import com.dorledex.reward.RewardService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.team.TeamRegistry;

/**
 * Hands out the plugin's live services, so API callers see the same state as the plugin itself.
 */
public final class DefaultDorleDexAPI implements DorleDexAPI {
    private final KothManager kothManager;
    private final KothService kothService;
    private final PlayerDataService playerDataService;
    private final TeamRegistry teamRegistry;
    private final RewardService rewardService;
    private final PlaceholderService placeholderService;

    /**
     * The arguments are stored without null checks, so a null passed here is later returned as
     * null by the matching accessor.
     */
    public DefaultDorleDexAPI(
            KothManager kothManager,
            KothService kothService,
            PlayerDataService playerDataService,
            TeamRegistry teamRegistry,
            RewardService rewardService,
            PlaceholderService placeholderService) {
        this.kothManager = kothManager;
        this.kothService = kothService;
        this.playerDataService = playerDataService;
        this.teamRegistry = teamRegistry;
        this.rewardService = rewardService;
        this.placeholderService = placeholderService;
    }

    /**
     * Each accessor returns the stored reference itself rather than a copy or wrapper, so a caller
     * acts directly on the shared service state.
     */
    @Override
    public KothManager kothManager() {
        return kothManager;
    }

    @Override
    public KothService kothService() {
        return kothService;
    }

    @Override
    public PlayerDataService playerDataService() {
        return playerDataService;
    }

    @Override
    public TeamRegistry teamRegistry() {
        return teamRegistry;
    }

    @Override
    public RewardService rewardService() {
        return rewardService;
    }

    @Override
    public PlaceholderService placeholderService() {
        return placeholderService;
    }
}
